/*
 * Labels are ASCII bytes. compute joins label, seed1 and seed2 into one seed, expands the two
 * halves of the secret with MD5 and SHA-1 via expand, and xors them into out. hmac builds HMAC by
 * hand over a caller's MessageDigest. Each hmac call finishes with digest(), which leaves the
 * digest reset for the next call, so the digests passed in must hold no pending data.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * TLS 1.0's PRF: P_MD5 over the first half of the secret xor P_SHA1 over the second, each an HMAC
 * built on the digest handed in.
 */
class Prf {
    static final byte[] MASTER_SECRET = "master secret".getBytes(StandardCharsets.US_ASCII);
    static final byte[] KEY_EXPANSION = "key expansion".getBytes(StandardCharsets.US_ASCII);
    static final byte[] CLIENT_WRITE_KEY = "client write key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] SERVER_WRITE_KEY = "server write key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] IV_BLOCK = "IV block".getBytes(StandardCharsets.US_ASCII);

    static void compute(MessageDigest md5, MessageDigest sha1, byte[] secret, byte[] label, byte[] seed1,
            byte[] seed2, byte[] out) {
        // A null secret is treated as empty; both halves are then empty keys.
        if (secret == null) {
            secret = new byte[0];
        }
        // The halves overlap by one byte when the secret's length is odd.
        int half = (secret.length + 1) / 2;
        byte[] seed = new byte[label.length + seed1.length + seed2.length];
        System.arraycopy(label, 0, seed, 0, label.length);
        System.arraycopy(seed1, 0, seed, label.length, seed1.length);
        System.arraycopy(seed2, 0, seed, label.length + seed1.length, seed2.length);
        byte[] md5Part = expand(md5, Arrays.copyOfRange(secret, 0, half), seed, out.length);
        // out.length bytes come from each half. For 48 bytes, MD5 yields 3 blocks of 16 and SHA-1
        // yields 3 blocks of 20, truncated to 48.
        byte[] sha1Part = expand(sha1, Arrays.copyOfRange(secret, secret.length - half, secret.length), seed, out.length);
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (md5Part[i] ^ sha1Part[i]);
        }
    }

    // P_hash: HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ..., A(i) = HMAC(secret, A(i-1)), A(0) = seed
    private static byte[] expand(MessageDigest digest, byte[] secret, byte[] seed, int length) {
        byte[] out = new byte[length];
        byte[] a = seed;
        for (int done = 0; done < length; ) {
            a = hmac(digest, secret, a, new byte[0]);
            byte[] block = hmac(digest, secret, a, seed);
            // The last block is cut to what is still needed; done may overshoot length, which only
            // ends the loop.
            System.arraycopy(block, 0, out, done, Math.min(block.length, length - done));
            done += block.length;
        }
        return out;
    }

    private static byte[] hmac(MessageDigest digest, byte[] secret, byte[] text1, byte[] text2) {
        // 64 is the block size of MD5 and SHA-1. Longer keys are hashed first, shorter ones
        // zero-padded.
        byte[] key = Arrays.copyOf(secret.length > 64 ? digest.digest(secret) : secret, 64);
        for (int i = 0; i < 64; i++) {
            key[i] ^= 0x36;
        }
        digest.update(key);
        digest.update(text1);
        byte[] inner = digest.digest(text2);
        for (int i = 0; i < 64; i++) {
            // Xoring with 0x36 ^ 0x5c turns the inner pad 0x36 into the outer pad 0x5c in place.
            key[i] ^= 0x36 ^ 0x5c;
        }
        digest.update(key);
        return digest.digest(inner);
    }
}
