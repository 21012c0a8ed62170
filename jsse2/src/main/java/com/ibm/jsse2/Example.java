package com.ibm.jsse2;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * A client and a server over in-memory pipes: the hellos, keys from one premaster secret, Finished
 * both ways, then a line each way. Arguments: the version (SSLv3 or TLSv1) and the suite.
 */
class Example {
    private static final SecureRandom random = new SecureRandom();

    final PipedInputStream toServer = new PipedInputStream(1 << 16);
    final PipedInputStream toClient = new PipedInputStream(1 << 16);
    final Transport client;
    final Transport server;
    final Handshaker clientHandshaker;
    final Handshaker serverHandshaker;

    Example(ProtocolVersion clientVersion, ProtocolVersion serverVersion, SuiteFilter suites) throws IOException {
        client = new Transport(toClient, new PipedOutputStream(toServer));
        server = new Transport(toServer, new PipedOutputStream(toClient));
        clientHandshaker = new HandshakerImpl(client, new HandshakeParams(clientVersion, ProtocolVersion.SSL30), suites, true);
        serverHandshaker = new HandshakerImpl(server, new HandshakeParams(serverVersion, ProtocolVersion.SSL30), suites, false);
    }

    public static void main(String[] args) throws Exception {
        ProtocolVersion version = args[0].equals(ProtocolVersion.SSL30.name) ? ProtocolVersion.SSL30 : ProtocolVersion.TLS10;
        CipherSuite suite = null;
        for (int i = 0; i < CipherSuite.ALL.length; i++) {
            if (CipherSuite.ALL[i].toString().equals(args[1])) {
                suite = CipherSuite.ALL[i];
            }
        }
        Example example = new Example(version, version, new SuiteFilter(new CipherSuite[] {suite}));
        example.clientHandshaker.startHandshake();
        example.hello();
        System.out.println("agreed " + example.clientHandshaker.protocolVersion.name + " " + example.clientHandshaker.cipherSuite);
        example.finish();
        System.out.println("server received: " + send(example.client, example.server, "hello from the client"));
        System.out.println("client received: " + send(example.server, example.client, "hello from the server"));
    }

    /**
     * Reads records until the server has answered the client's hello and the client has read the answer.
     */
    void hello() throws IOException {
        receiveUntil(server, serverHandshaker, 2);
        receiveUntil(client, clientHandshaker, 2);
    }

    /**
     * The key exchange is not this code's: both sides derive their keys from one premaster secret
     * made here, then send Finished with verify data made here.
     */
    void finish() throws IOException {
        byte[] premaster = new byte[48];
        random.nextBytes(premaster);
        clientHandshaker.deriveKeys(premaster);
        serverHandshaker.deriveKeys(premaster);
        clientHandshaker.sendFinished(new HandshakeMessage.Finished(verifyData()));
        receiveUntil(server, serverHandshaker, 20);
        serverHandshaker.sendFinished(new HandshakeMessage.Finished(verifyData()));
        receiveUntil(client, clientHandshaker, 20);
    }

    private byte[] verifyData() {
        byte[] data = new byte[clientHandshaker.protocolVersion.value == ProtocolVersion.SSL30.value ? 36 : 12];
        random.nextBytes(data);
        return data;
    }

    private static void receiveUntil(Transport transport, Handshaker handshaker, int state) throws IOException {
        while (handshaker.state != state && !transport.isClosed()) {
            transport.receive(new InputBuffer());
        }
    }

    static String send(Transport from, Transport to, String line) throws IOException {
        new AppDataOutputStream(from).write(line.getBytes(StandardCharsets.UTF_8));
        byte[] received = new byte[256];
        int n = new PipeInputStream(to).read(received, 0, received.length);
        return new String(received, 0, n, StandardCharsets.UTF_8);
    }
}
