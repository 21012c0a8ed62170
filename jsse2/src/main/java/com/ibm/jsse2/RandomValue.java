/*
 * Holds 32 bytes for a hello: fresh from a shared SecureRandom, or the array a peer sent, kept
 * uncopied.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * The 32 random bytes of a hello.
 */
class RandomValue {
    private static final SecureRandom random = new SecureRandom();

    final byte[] bytes;

    RandomValue() {
        bytes = new byte[32];
        random.nextBytes(bytes);
    }

    RandomValue(byte[] received) {
        bytes = received;
    }
}
