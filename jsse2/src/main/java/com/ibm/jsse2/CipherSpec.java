package com.ibm.jsse2;

/**
 * The keys records are protected under, read side and write side; none (null) until the first
 * change_cipher_spec.
 */
class CipherSpec {
    BulkCipher readCipher;
    MacAlgorithm readMac;
    BulkCipher writeCipher;
    MacAlgorithm writeMac;

    CipherSpec(boolean keepDebugTrackingOn) {
    }
}
