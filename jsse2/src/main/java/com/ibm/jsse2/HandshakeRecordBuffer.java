package com.ibm.jsse2;

/**
 * A handshake record that goes to a ConnectionWriter.
 */
class HandshakeRecordBuffer extends RecordBuffer {
    private ConnectionWriter writer;

    HandshakeRecordBuffer(byte contentType, ConnectionWriter writer) {
        super(contentType);
        this.writer = writer;
    }

    void flushRecord() {
        if (count > 0) {
            writer.writeHandshake(this);
        }
    }
}
