package com.ibm.jsse2;

import java.util.Arrays;

/**
 * One record being built: up to 2^14 bytes of payload, sealed by finish() under the write side of its
 * cipher spec.
 */
class RecordBuffer {
    final byte contentType;
    ProtocolVersion version;
    CipherSpec cipherSpec;
    private final byte[] payload = new byte[16384];
    int count;
    // the last record finish() sealed: header, then the protected fragment
    byte[] sealed;

    RecordBuffer(byte contentType) {
        this.contentType = contentType;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    // The header carries the legacy version until setVersion is called again.
    void setLegacyVersion(ProtocolVersion legacyVersion) {
        this.version = legacyVersion;
    }

    void setCipherSpec(CipherSpec cipherSpec) {
        this.cipherSpec = cipherSpec;
    }

    int remaining() {
        return payload.length - count;
    }

    void write(int b) {
        payload[count++] = (byte) b;
    }

    void write(byte[] b, int off, int len) {
        System.arraycopy(b, off, payload, count, len);
        count += len;
    }

    /**
     * Seals the payload: MAC, then encryption, behind the 5-byte header. The buffer is left empty.
     */
    void finish() {
        byte[] mac = cipherSpec.writeMac == null ? new byte[0]
                : cipherSpec.writeMac.compute(contentType, version.value, payload, 0, count);
        byte[] fragment = Arrays.copyOf(payload, count + mac.length);
        System.arraycopy(mac, 0, fragment, count, mac.length);
        if (cipherSpec.writeCipher != null) {
            fragment = cipherSpec.writeCipher.encrypt(fragment);
        }
        sealed = new byte[5 + fragment.length];
        sealed[0] = contentType;
        sealed[1] = (byte) (version.value >> 8);
        sealed[2] = (byte) version.value;
        sealed[3] = (byte) (fragment.length >> 8);
        sealed[4] = (byte) fragment.length;
        System.arraycopy(fragment, 0, sealed, 5, fragment.length);
        count = 0;
    }
}
