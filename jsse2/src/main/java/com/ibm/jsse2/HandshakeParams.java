package com.ibm.jsse2;

/**
 * What a handshaker starts from: the newest version this side speaks, and the record version of its
 * hello.
 */
class HandshakeParams {
    ProtocolVersion protocolVersion;
    ProtocolVersion helloVersion;

    HandshakeParams(ProtocolVersion protocolVersion, ProtocolVersion helloVersion) {
        this.protocolVersion = protocolVersion;
        this.helloVersion = helloVersion;
    }
}
