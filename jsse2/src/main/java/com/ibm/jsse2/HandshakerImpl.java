/*
 * Drives one side's hellos. The client offers every suite isSuiteValid accepts. The server answers
 * with the lower of the two versions and the first acceptable suite in the client's order.
 * Finished messages are swapped last: sendFinished records this side's verify data and
 * processMessage records the peer's, both on the shared Transport. createHandshakeMessage reads
 * that verify data back from the same Transport to fill renegotiation_info for the next handshake.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLEngineResult;

/**
 * The handshaker of either side: the hellos, the renegotiation_info check and Finished. The key
 * exchange and the verify data of Finished are the caller's: it hands deriveKeys its premaster
 * secret and sendFinished its Finished.
 */
class HandshakerImpl extends Handshaker {

    /**
     * The handshaker installs itself on the transport, so records received there come to this
     * instance.
     */
    HandshakerImpl(Transport connection, HandshakeParams params, SuiteFilter suiteFilter, boolean isClient) {
        super(connection, null, params, false, isClient);
        this.suiteFilter = suiteFilter;
        this.keyBlock = new KeyBlock();
        connection.handshaker = this;
    }

    HandshakeMessage createHandshakeMessage() {
        byte[] clientData = connection.getClientVerifyData();
        // On a first handshake there is no verify data yet, so renegotiation_info goes out empty.
        byte[] info = clientData == null ? new byte[0] : clientData;
        if (isClient) {
            clientRandom = new RandomValue();
            List suites = new ArrayList();
            // The offer follows the order of CipherSuite.ALL, filtered by isSuiteValid at this
            // side's version.
            for (int i = 0; i < CipherSuite.ALL.length; i++) {
                if (isSuiteValid(CipherSuite.ALL[i], protocolVersion)) {
                    suites.add(CipherSuite.ALL[i]);
                }
            }
            return new HandshakeMessage.ClientHello(protocolVersion, clientRandom, suites, new KeyInfo(info));
        }
        // When renegotiating, the server echoes client then server verify data. That is 12 + 12 =
        // 24 bytes under TLS, and 36 + 36 = 72 under SSLv3.
        if (clientData != null) {
            byte[] serverData = connection.getServerVerifyData();
            info = Arrays.copyOf(clientData, clientData.length + serverData.length);
            System.arraycopy(serverData, 0, info, clientData.length, serverData.length);
        }
        serverRandom = new RandomValue();
        return new HandshakeMessage.ServerHello(protocolVersion, serverRandom, cipherSuite, new KeyInfo(info));
    }

    /**
     * The record length is not used; the message is parsed from input by type alone.
     */
    void processRecord(byte type, int length) throws IOException {
        processMessage(type);
    }

    void processMessage(byte type) throws IOException {
        if (type == 0) {
            // HelloRequest: a client whose handshake is done begins again.
            if (isClient && isHandshakeDone()) {
                // Resetting state to -1 before startHandshake lets the client begin a new
                // handshake from its done state.
                state = -1;
                startHandshake();
            }
            return;
        }
        // state is set to the type code of the message just received, so callers can wait for,
        // say, 2 or 20.
        previousState = state;
        state = type;
        if (type == 1 && !isClient) {
            HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(input);
            clientRandom = hello.random;
            // The negotiated version is the lower of the client's and this side's. For example, a
            // TLSv1 client and an SSLv3 server give SSLv3.
            ProtocolVersion version = hello.version.value < protocolVersion.value ? hello.version : protocolVersion;
            // Alert 70 is protocol_version.
            if (version.value < ProtocolVersion.SSL30.value) {
                fatalAlert((byte) 70, "Unsupported version " + version.name);
            }
            setVersion(version);
            CipherSuite suite = null;
            // The loop stops at the first offered suite that isSuiteValid accepts for the
            // negotiated version, so the client's order decides.
            for (Iterator i = hello.suites.iterator(); suite == null && i.hasNext(); ) {
                CipherSuite offered = (CipherSuite) i.next();
                if (isSuiteValid(offered, version)) {
                    suite = offered;
                }
            }
            if (suite == null) {
                // Alert 40 is handshake_failure.
                fatalAlert((byte) 40, "No cipher suite in common");
            }
            setCipherSuite(suite);
            if (connection.getClientVerifyData() != null) {
                checkRenegotiationInfo(hello);
            }
            // Answered even when renegotiating.
            state = -1;
            startHandshake();
        } else if (type == 2 && isClient) {
            HandshakeMessage.ServerHello hello = new HandshakeMessage.ServerHello(input);
            serverRandom = hello.random;
            // The client rejects a version above its own or below SSLv3.
            if (hello.version.value > protocolVersion.value || hello.version.value < ProtocolVersion.SSL30.value) {
                fatalAlert((byte) 70, "Unsupported version " + hello.version.name);
            }
            // A suite the client doesn't know parses as null, and that is the value checked here.
            if (!isSuiteValid(hello.suite, hello.version)) {
                fatalAlert((byte) 40, "Cipher suite not offered");
            }
            setVersion(hello.version);
            setCipherSuite(hello.suite);
            if (connection.getClientVerifyData() != null) {
                checkRenegotiationInfo(hello);
            }
        } else if (type == 20) {
            // The rest of the message is the peer's verify data. Stored on the transport, it
            // becomes part of the next handshake's renegotiation_info.
            byte[] verifyData = input.getBytes(input.remaining());
            if (isClient) {
                connection.serverVerifyData = verifyData;
            } else {
                connection.clientVerifyData = verifyData;
            }
        } else {
            // Alert 10 is unexpected_message. It also covers a ClientHello reaching a client and a
            // ServerHello reaching a server.
            fatalAlert((byte) 10, "Unexpected handshake message " + type);
        }
    }

    /**
     * Stores this side's own verify data, so that after both Finished messages the transport holds
     * both halves for the next renegotiation_info.
     */
    void sendFinished(HandshakeMessage.Finished finished) throws IOException {
        super.sendFinished(finished);
        if (isClient) {
            connection.clientVerifyData = finished.verifyData;
        } else {
            connection.serverVerifyData = finished.verifyData;
        }
    }

    /**
     * A partly received record reads as BUFFER_UNDERFLOW; otherwise the status is the same as for
     * writing.
     */
    SSLEngineResult.Status readStatus() {
        if (isIncomplete()) {
            return SSLEngineResult.Status.BUFFER_UNDERFLOW;
        }
        return writeStatus();
    }

    SSLEngineResult.Status writeStatus() {
        return connection.isClosed() ? SSLEngineResult.Status.CLOSED : SSLEngineResult.Status.OK;
    }
}
