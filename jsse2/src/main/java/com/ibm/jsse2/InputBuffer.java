/*
 * Keeps received plaintext in one array with a read position; mark and reset let a caller rewind
 * to an earlier position.
 */
package com.ibm.jsse2;

import java.util.Arrays;

/**
 * Received plaintext, read oldest first.
 */
class InputBuffer {
    private byte[] data = new byte[0];
    private int position;
    private int mark;

    boolean hasData() {
        return position < data.length;
    }

    int available() {
        return data.length - position;
    }

    int read(byte[] b, int off, int len) {
        // len is not checked against available, so the caller must do that first.
        System.arraycopy(data, position, b, off, len);
        position += len;
        return len;
    }

    // What was read before is dropped.
    void append(byte[] b) {
        // Unread bytes are moved to the front. For example, 10 bytes with 4 read plus 3 new make a
        // 9-byte array with the new bytes at 6..8.
        byte[] next = Arrays.copyOfRange(data, position, data.length + b.length);
        System.arraycopy(b, 0, next, data.length - position, b.length);
        data = next;
        position = 0;
    }

    void mark() {
        mark = position;
    }

    void reset() {
        position = mark;
    }
}
