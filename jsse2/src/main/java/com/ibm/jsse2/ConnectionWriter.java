package com.ibm.jsse2;

/**
 * Where handshake records go when they are queued rather than written to a transport.
 */
interface ConnectionWriter {
    void writeHandshake(HandshakeRecordBuffer buffer);
}
