/*
 * Builds handshake records of content type 22 with a fixed version, legacy version and cipher
 * spec, and sends the RecordBuffer through the Transport on each flush. Callers write raw bytes or
 * use the helpers, which encode big-endian integers and vectors with 1-, 2- or 3-byte length
 * prefixes. Before writing an integer, each helper flushes if the integer would not fit, so the
 * integer's bytes are never split across records. A failed send marks the transport failed and
 * rethrows.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

class SimpleHandshakeOutputStream extends OutputStream {
    private Transport transport;
    RecordBuffer buffer;

    SimpleHandshakeOutputStream(ProtocolVersion version, ProtocolVersion legacyVersion, CipherSpec cipherSpec, Transport transport) {
        // content type 22: handshake
        buffer = new RecordBuffer((byte) 22);
        buffer.setVersion(version);
        buffer.setLegacyVersion(legacyVersion);
        buffer.setCipherSpec(cipherSpec);
        this.transport = transport;
    }
    
    /**
     * Only finishes the buffer; this method sends nothing.
     */
    void finishBuffer() {
        buffer.finish();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // A zero-length write does nothing. Otherwise the bytes that fit are copied, the full
        // buffer is flushed, and the rest follows.
        while (len > 0) {
            int fragment = Math.min(len, buffer.remaining());
            if (fragment == 0) {
                flush();
                continue;
            }
            buffer.write(b, off, fragment);
            off += fragment;
            len -= fragment;
        }
    }

    public void write(int b) throws IOException {
        if (buffer.remaining() < 1) {
            flush();
        }
        buffer.write(b);
    }
    public void flush() throws IOException {
        try {
            // Sends the current buffer contents; the write methods also call this whenever the
            // buffer is full.
            transport.send(buffer);
        } catch (IOException e) {
            // The failure is recorded on the transport before the same exception is rethrown.
            transport.markFailed(true);
            throw e;
        }
    }

    void writeByte(int v) throws IOException {
        write(v);
            
    }
    
    void writeShort(int v) throws IOException {
        if (buffer.remaining() < 2) {
            flush();
        }            
        buffer.write(v >> 8);
        buffer.write(v);
    }

    void writeMedium(int v) throws IOException {
        if (buffer.remaining() < 3) {
            flush();
        }
        buffer.write(v >> 16);
        buffer.write(v >> 8);
        buffer.write(v);
    }

    void writeInt(int v) throws IOException {
        if (buffer.remaining() < 4) {
            flush();
        }
        // E.g. 0x01020304 goes out as 01, 02, 03, 04.
        buffer.write(v >> 24);
        buffer.write(v >> 16);
        buffer.write(v >> 8);
        buffer.write(v);
    }

    void writeVector8(byte[] v) throws IOException {
        // A null array writes only a zero length, the same as an empty array.
        if (v == null) {
            writeByte(0);
            return;
        }
        writeByte(v.length);
        write(v, 0, v.length);
    }

    void writeVector16(byte[] v) throws IOException {
        if (v == null) {
            writeShort(0);
            return;
        }
        writeShort(v.length);
        write(v, 0, v.length);
    }

    void writeVector24(byte[] v) throws IOException {
        // The three-byte length allows bodies longer than the 16-bit vectors can describe; null
        // writes 00 00 00.
        if (v == null) {
            writeMedium(0);
            return;
        }
        writeMedium(v.length);
        write(v, 0, v.length);
    }

}
