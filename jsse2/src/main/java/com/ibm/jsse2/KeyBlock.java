package com.ibm.jsse2;

/**
 * The secrets of a session.
 */
class KeyBlock {
    byte[] masterSecret;

    void setMasterSecret(byte[] masterSecret) {
        this.masterSecret = masterSecret;
    }
}
