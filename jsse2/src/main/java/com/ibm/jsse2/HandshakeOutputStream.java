/*
 * Builds handshake records (content type 22) and flushes them through either a RecordWriter or a
 * ConnectionWriter, whichever constructor was used. The helper methods write big-endian integers
 * of 1 to 4 bytes and vectors with 1-, 2- or 3-byte length prefixes. Before writing an integer,
 * each helper flushes if the integer would not fit. This keeps an integer's bytes in one record.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

class HandshakeOutputStream extends OutputStream {
    private RecordWriter writer;
    private ConnectionWriter connectionWriter;
    RecordBuffer buffer;
    
    
    /**
     * Writer mode: connectionWriter stays null, so flush goes to writer.writeRecord.
     */
    HandshakeOutputStream(ProtocolVersion version, ProtocolVersion legacyVersion, CipherSpec cipherSpec, RecordWriter writer) {
        // content type 22: handshake
        buffer = new RecordBuffer((byte) 22);
        buffer.setVersion(version);
        buffer.setLegacyVersion(legacyVersion);
        buffer.setCipherSpec(cipherSpec);
        this.writer = writer;
    }

    /**
     * Connection mode: writer stays null, so flush and finishRecord use the HandshakeRecordBuffer
     * built here.
     */
    HandshakeOutputStream(ProtocolVersion version, ProtocolVersion legacyVersion, CipherSpec cipherSpec, ConnectionWriter connectionWriter) {
        this.connectionWriter = connectionWriter;
        // content type 22: handshake
        buffer = new HandshakeRecordBuffer((byte) 22, connectionWriter);
        configure(version, legacyVersion, cipherSpec);
    }    
    
    private void configure(ProtocolVersion version, ProtocolVersion legacyVersion, CipherSpec cipherSpec) {
        buffer.setVersion(version);
        buffer.setLegacyVersion(legacyVersion);
        buffer.setCipherSpec(cipherSpec);
    }
    
    void finishBuffer() {
        buffer.finish();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int fragment = Math.min(len, buffer.remaining());
            // A full buffer is flushed, and the same bytes are retried without advancing off.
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
        if (writer != null) {
            try {
                writer.writeRecord(buffer);
            } catch (IOException e) {
                // Marks the writer failed before rethrowing, so the caller still gets the original
                // exception.
                writer.markFailed(true);
                throw e;
            }
        } else {
            connectionWriter.writeHandshake((HandshakeRecordBuffer)buffer);
        } 
    }

    void finishRecord() {
        // Only valid in connection mode; in writer mode the buffer is a plain RecordBuffer and the
        // cast fails.
        assert(writer == null);
        ((HandshakeRecordBuffer)buffer).flushRecord();
    }
    
    void writeByte(int v) throws IOException {
        write(v);
            
    }
    
    void writeShort(int v) throws IOException {
        // Flushing when fewer than 2 bytes are free keeps both bytes of the value in one record.
        if (buffer.remaining() < 2) {
            flush();
        }            
        // Writes the high byte first, so 0x1234 goes out as 0x12, 0x34.
        buffer.write(v >> 8);
        buffer.write(v);
    }

    void writeMedium(int v) throws IOException {
        if (buffer.remaining() < 3) {
            flush();
        }
        // Writes the low 24 bits high byte first, so 0x0A0B0C goes out as 0x0A, 0x0B, 0x0C.
        buffer.write(v >> 16);
        buffer.write(v >> 8);
        buffer.write(v);
    }

    void writeInt(int v) throws IOException {
        if (buffer.remaining() < 4) {
            flush();
        }
        buffer.write(v >> 24);
        buffer.write(v >> 16);
        buffer.write(v >> 8);
        buffer.write(v);
    }

    void writeVector8(byte[] v) throws IOException {
        // A null array is written as an empty vector: a single zero length byte and no data.
        if (v == null) {
            writeByte(0);
            return;
        }
        writeByte(v.length);
        write(v, 0, v.length);
    }

    void writeVector16(byte[] v) throws IOException {
        // Same as writeVector8, but with a two-byte length, so a null array becomes 0x00 0x00.
        if (v == null) {
            writeShort(0);
            return;
        }
        writeShort(v.length);
        write(v, 0, v.length);
    }

    void writeVector24(byte[] v) throws IOException {
        if (v == null) {
            writeMedium(0);
            return;
        }
        writeMedium(v.length);
        write(v, 0, v.length);
    }
}
