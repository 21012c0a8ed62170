package com.ibm.jsse2;

/**
 * The body of a renegotiation_info extension: the verify data of the last handshake.
 */
class KeyInfo {
    final byte[] data;
    final int length;

    KeyInfo(byte[] data) {
        this.data = data;
        this.length = data.length;
    }
}
