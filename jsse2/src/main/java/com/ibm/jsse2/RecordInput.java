package com.ibm.jsse2;

/**
 * Reads handshake bytes, big-endian, from an input buffer. mark(n) begins a region of n bytes.
 */
class RecordInput {
    private CipherSpec spec;
    private InputBuffer input;
    // what is available at the end of the region
    private int regionEnd;

    RecordInput(CipherSpec spec) {
        this.spec = spec;
    }

    void setInput(InputBuffer input) {
        this.input = input;
    }

    int available() {
        return input.available();
    }

    void mark(int n) {
        input.mark();
        regionEnd = input.available() - n;
    }

    void reset() {
        input.reset();
    }

    // what is left of the region
    int remaining() {
        return input.available() - regionEnd;
    }

    void ignoreRemaining() {
        skipBytes(remaining());
    }

    void skipBytes(int n) {
        getBytes(n);
    }

    byte[] getBytes(int n) {
        byte[] b = new byte[n];
        input.read(b, 0, n);
        return b;
    }

    int getInt8() {
        return getInt(1);
    }

    int getInt16() {
        return getInt(2);
    }

    int getInt24() {
        return getInt(3);
    }

    private int getInt(int n) {
        int value = 0;
        byte[] b = getBytes(n);
        for (int i = 0; i < n; i++) {
            value = value << 8 | (b[i] & 0xff);
        }
        return value;
    }
}
