package com.ibm.jsse2;

import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Protects one record's fragment: a stream cipher as it is, a block cipher padded as TLS 1.0 pads,
 * its IV chained across records.
 */
class BulkCipher {
    private Cipher cipher;
    private int blockSize;

    BulkCipher(Cipher cipher, int blockSize) {
        this.cipher = cipher;
        this.blockSize = blockSize;
    }

    byte[] encrypt(byte[] fragment) {
        if (blockSize > 0) {
            int pad = blockSize - 1 - fragment.length % blockSize;
            int length = fragment.length;
            fragment = Arrays.copyOf(fragment, length + pad + 1);
            Arrays.fill(fragment, length, fragment.length, (byte) pad);
        }
        return cipher.update(fragment);
    }

    byte[] decrypt(byte[] fragment) {
        byte[] plain = cipher.update(fragment);
        if (blockSize > 0) {
            plain = Arrays.copyOf(plain, plain.length - 1 - (plain[plain.length - 1] & 0xff));
        }
        return plain;
    }
}
