/*
 * Returns a fresh MD5 or SHA-1 MessageDigest on each call. A missing algorithm is rethrown as an
 * unchecked IllegalStateException, so callers need no throws clause.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digests of the handshake; every JRE has both.
 */
class Digests {
    static MessageDigest newMD5() {
        return get("MD5");
    }

    static MessageDigest newSHA() {
        return get("SHA-1");
    }

    private static MessageDigest get(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
