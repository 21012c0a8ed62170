/*
 * Lists the known suites in ALL and finds one by its wire id through valueOf. isAvailable probes
 * whether the JCA can build a suite's cipher, and isSupported gates a suite by the protocol
 * version it first appeared in. Each suite carries a CipherFactory and a MacFactory. For one
 * direction, these turn key material into a BulkCipher and a MacAlgorithm, or into null for the
 * null suite.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher suites this side knows, with the sizes of their keys and the factories of their ciphers
 * and MACs.
 */
class CipherSuite {
    /**
     * How the premaster secret is exchanged; NULL is the exchange of NULL_SUITE.
     */
    enum Kind { NULL, RSA, RSA_EXPORT }

    /**
     * Null transformation and null digest make both factories return null, so records under this
     * suite go unencrypted and unauthenticated.
     */
    static final CipherSuite NULL_SUITE = new CipherSuite(0x0000, "NULL_WITH_NULL_NULL", Kind.NULL, false,
            new CipherFactory(null, 0, 0, 0), new MacFactory(null, 0), ProtocolVersion.SSL30);

    /**
     * The order here is the order a client offers suites in. Sizes are in bytes. keySize is the
     * secret key material, expandedKeySize the key the cipher gets, and ivSize doubles as the
     * block size. For example, DES40 takes 5 bytes of key material, gets an 8-byte DES key and
     * pads to 8-byte blocks.
     */
    static final CipherSuite[] ALL = new CipherSuite[] {
        NULL_SUITE,
        new CipherSuite(0x0004, "RSA_WITH_RC4_128_MD5", Kind.RSA, false,
                new CipherFactory("RC4", 16, 16, 0), new MacFactory("MD5", 16), ProtocolVersion.SSL30),
        new CipherSuite(0x0003, "RSA_EXPORT_WITH_RC4_40_MD5", Kind.RSA_EXPORT, true,
                new CipherFactory("RC4", 5, 16, 0), new MacFactory("MD5", 16), ProtocolVersion.SSL30),
        new CipherSuite(0x0008, "RSA_EXPORT_WITH_DES40_CBC_SHA", Kind.RSA_EXPORT, true,
                new CipherFactory("DES/CBC/NoPadding", 5, 8, 8), new MacFactory("SHA1", 20), ProtocolVersion.SSL30),
        new CipherSuite(0x002F, "RSA_WITH_AES_128_CBC_SHA", Kind.RSA, false,
                new CipherFactory("AES/CBC/NoPadding", 16, 16, 16), new MacFactory("SHA1", 20), ProtocolVersion.TLS10),
    };

    final int id;
    private final String name;
    final Kind kind;
    final boolean exportable;
    final CipherFactory cipherFactory;
    final MacFactory macFactory;
    private final ProtocolVersion since;

    private CipherSuite(int id, String name, Kind kind, boolean exportable, CipherFactory cipherFactory,
            MacFactory macFactory, ProtocolVersion since) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.exportable = exportable;
        this.cipherFactory = cipherFactory;
        this.macFactory = macFactory;
        this.since = since;
    }

    /**
     * The suite with this id, or null for one this side doesn't know.
     */
    static CipherSuite valueOf(int id) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].id == id) {
                return ALL[i];
            }
        }
        return null;
    }

    /**
     * Only the cipher is probed; a suite with no transformation counts as available, and the MAC
     * algorithm is not checked here.
     */
    boolean isAvailable() {
        try {
            if (cipherFactory.transformation != null) {
                Cipher.getInstance(cipherFactory.transformation);
            }
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Compares raw version values. For example, the AES suite (since 0x0301) is refused for SSLv3
     * (0x0300).
     */
    boolean isSupported(ProtocolVersion version) {
        return version.value >= since.value;
    }

    public String toString() {
        return name;
    }

    /**
     * Makes the bulk cipher of one direction; null for none.
     */
    static class CipherFactory {
        final String transformation;
        final int keySize;
        final int expandedKeySize;
        final int ivSize;

        CipherFactory(String transformation, int keySize, int expandedKeySize, int ivSize) {
            this.transformation = transformation;
            this.keySize = keySize;
            this.expandedKeySize = expandedKeySize;
            this.ivSize = ivSize;
        }

        BulkCipher newCipher(ProtocolVersion version, byte[] key, byte[] iv, boolean encrypt)
                throws NoSuchAlgorithmException {
            if (transformation == null) {
                return null;
            }
            try {
                Cipher cipher = Cipher.getInstance(transformation);
                int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                // The key's algorithm is the transformation's first segment: "AES/CBC/NoPadding"
                // gives "AES", and "RC4" stays "RC4".
                SecretKeySpec secret = new SecretKeySpec(key, transformation.split("/")[0]);
                // Stream suites have ivSize 0 and are initialised without an IV.
                if (ivSize == 0) {
                    cipher.init(mode, secret);
                } else {
                    cipher.init(mode, secret, new IvParameterSpec(iv));
                }
                // ivSize is handed over as the block size, so a 0 here makes BulkCipher skip
                // padding.
                return new BulkCipher(cipher, ivSize);
            } catch (GeneralSecurityException e) {
                // Any failure, including a key of the wrong length, surfaces as
                // NoSuchAlgorithmException naming the transformation, with the cause attached.
                throw new NoSuchAlgorithmException(transformation, e);
            }
        }
    }

    /**
     * Makes the MAC of one direction: SSLv3's for SSLv3, HMAC from TLS 1.0 on; null for none.
     */
    static class MacFactory {
        private final String digest;
        final int size;

        MacFactory(String digest, int size) {
            this.digest = digest;
            this.size = size;
        }

        MacAlgorithm newMac(ProtocolVersion version, byte[] secret) throws NoSuchAlgorithmException {
            if (digest == null) {
                return null;
            }
            // Only an exact SSLv3 match selects the SSLv3 MAC; TLSv1 and any other version get
            // HMAC.
            boolean ssl3 = version.value == ProtocolVersion.SSL30.value;
            // For example, SHA1 under TLS gives "HmacSHA1" and MD5 under SSLv3 gives "SslMacMD5",
            // which must be supplied by an installed provider.
            String algorithm = (ssl3 ? "SslMac" : "Hmac") + digest;
            try {
                Mac mac = Mac.getInstance(algorithm);
                mac.init(new SecretKeySpec(secret, algorithm));
                return new MacAlgorithm(mac, ssl3);
            } catch (GeneralSecurityException e) {
                throw new NoSuchAlgorithmException(algorithm, e);
            }
        }
    }
}
