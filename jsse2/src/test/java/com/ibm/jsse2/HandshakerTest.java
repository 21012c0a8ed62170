/*
 * Runs a client and a server handshaker against each other in memory through Example and checks
 * the hello exchange, the choice of version and suite, key derivation, Finished, renegotiation,
 * delegated tasks and the read and write status. Hello errors are checked at both ends: one side
 * throws and sends a fatal alert, and the other side reads it. Most tests start from
 * RecordLayerTest.connected, which has already run a full handshake. The helpers bytes and send
 * feed a handshaker raw handshake bytes or any message, whatever state it is in.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.RecordLayerTest.AES;
import static com.ibm.jsse2.RecordLayerTest.DES40;
import static com.ibm.jsse2.RecordLayerTest.RC4_128;
import static com.ibm.jsse2.RecordLayerTest.RC4_40;
import static com.ibm.jsse2.RecordLayerTest.connected;
import static com.ibm.jsse2.RecordLayerTest.suites;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.junit.Test;

public class HandshakerTest {

    /**
     * Wraps raw handshake bytes so they go straight to readRecords, with no record layer in
     * between.
     */
    static InputBuffer bytes(byte[] b) {
        InputBuffer buffer = new InputBuffer();
        buffer.append(b);
        return buffer;
    }

    /**
     * Writes through the handshaker's own output and flushes one handshake record, so a test can
     * put a message the handshaker would never send in front of its peer.
     */
    static void send(Handshaker from, HandshakeMessage message) throws IOException {
        message.write(from.output);
        from.output.flush();
    }

    // The receiver throws on what it reads, and its peer reads the fatal alert.
    static void assertFatal(int alert, Transport receiver, Transport peer) throws IOException {
        // receive reads the offending record and ends in fatalAlert, which sends the alert only
        // while the receiver is open, then throws.
        assertThrows(SSLException.class, () -> receiver.receive(new InputBuffer()));
        // A nonzero alert description goes to Transport.fail, which stores the "Received alert N"
        // failure and closes the peer.
        peer.receive(new InputBuffer());
        assertEquals("Received alert " + alert, peer.failure.getMessage());
    }

    @Test
    public void startHandshakeSendsClientHelloAndTheServerAnswers() throws IOException {
        // The first version is the client's and the second is the server's; the suite filter is
        // shared by both.
        Example e = new Example(ProtocolVersion.TLS10, ProtocolVersion.TLS10, suites(AES));
        e.clientHandshaker.startHandshake();
        assertEquals(1, e.clientHandshaker.state);
        // hello delivers the ClientHello and the server's answer, after which both sides hold the
        // same suite and each other's random.
        e.hello();
        assertEquals(2, e.serverHandshaker.state);
        assertSame(AES, e.clientHandshaker.cipherSuite);
        assertSame(AES, e.serverHandshaker.cipherSuite);
        assertArrayEquals(e.clientHandshaker.clientRandom.bytes, e.serverHandshaker.clientRandom.bytes);
        assertArrayEquals(e.serverHandshaker.serverRandom.bytes, e.clientHandshaker.serverRandom.bytes);
    }

    @Test
    public void readRecordsTakesSeveralMessagesAndWaitsForAnIncompleteOne() throws IOException {
        Example e = connected(ProtocolVersion.TLS10, RC4_128);
        Handshaker client = e.clientHandshaker;
        // A header of type 20 with a 3-byte length of 2 is followed by only one body byte, so
        // readRecords keeps it and reports BUFFER_UNDERFLOW.
        InputBuffer buffer = bytes(new byte[] {20, 0, 0, 2, 7});
        client.readRecords(buffer);
        assertTrue(client.isIncomplete());
        assertEquals(SSLEngineResult.Status.BUFFER_UNDERFLOW, client.readStatus());
        // the rest of the Finished, then a HelloRequest
        buffer.append(new byte[] {8, 0, 0, 0, 0});
        // The byte 8 completes the Finished body 7, 8, and the four-byte HelloRequest after it is
        // read in the same call.
        client.readRecords(buffer);
        assertFalse(client.isIncomplete());
        assertArrayEquals(new byte[] {7, 8}, e.client.getServerVerifyData());
        // After a finished handshake the HelloRequest restarts it: state is back to 1, as after
        // startHandshake, and a new hello is on its way to the server.
        assertEquals(1, client.state);
        assertTrue(e.toServer.available() > 0);
    }

    @Test
    public void theLowerVersionAndAValidSuiteAreAgreed() throws IOException {
        // The client offers TLS10 and the server only SSL30, so both settle on SSL30. AES is
        // enabled but not valid at SSL30, which leaves RC4_128.
        Example e = new Example(ProtocolVersion.TLS10, ProtocolVersion.SSL30, suites(RC4_128, AES));
        e.clientHandshaker.startHandshake();
        e.hello();
        assertSame(ProtocolVersion.SSL30, e.clientHandshaker.protocolVersion);
        assertSame(ProtocolVersion.SSL30, e.serverHandshaker.protocolVersion);
        assertSame(RC4_128, e.clientHandshaker.cipherSuite);
        assertTrue(e.serverHandshaker.isSuiteAllowed(AES));
        assertFalse(e.serverHandshaker.isSuiteValid(AES, ProtocolVersion.SSL30));
        assertTrue(e.serverHandshaker.isSuiteValid(AES, ProtocolVersion.TLS10));
        assertFalse(e.serverHandshaker.isSuiteAllowed(DES40));
    }

    @Test
    public void helloErrorsEndInFatalAlerts() throws IOException {
        KeyInfo none = new KeyInfo(new byte[0]);
        // AES is not valid at the server's SSLv3: no suite in common
        Example e = new Example(ProtocolVersion.TLS10, ProtocolVersion.SSL30, suites(AES));
        e.clientHandshaker.startHandshake();
        assertFatal(40, e.server, e.client);

        e = new Example(ProtocolVersion.TLS10, ProtocolVersion.TLS10, suites(AES));
        // A ClientHello with version 0x0200 draws alert 70 from the server.
        send(e.clientHandshaker, new HandshakeMessage.ClientHello(ProtocolVersion.valueOf(0x0200), new RandomValue(),
                Arrays.asList(AES), none));
        assertFatal(70, e.server, e.client);

        e = new Example(ProtocolVersion.SSL30, ProtocolVersion.TLS10, suites(RC4_128));
        // A ServerHello at TLS10 sent to a client limited to SSL30 draws alert 70.
        send(e.serverHandshaker, new HandshakeMessage.ServerHello(ProtocolVersion.TLS10, new RandomValue(), RC4_128, none));
        assertFatal(70, e.client, e.server);

        e = new Example(ProtocolVersion.TLS10, ProtocolVersion.TLS10, suites(RC4_128));
        // DES40 is not enabled in the client's filter, so the client answers with alert 40.
        send(e.serverHandshaker, new HandshakeMessage.ServerHello(ProtocolVersion.TLS10, new RandomValue(), DES40, none));
        assertFatal(40, e.client, e.server);

        e = new Example(ProtocolVersion.TLS10, ProtocolVersion.TLS10, suites(RC4_128));
        // A ClientHello that arrives at the client draws alert 10.
        send(e.serverHandshaker, new HandshakeMessage.ClientHello(ProtocolVersion.TLS10, new RandomValue(),
                Arrays.asList(RC4_128), none));
        assertFatal(10, e.client, e.server);
    }

    @Test
    public void bothSidesDeriveTheSameKeysOnEachBranch() throws IOException {
        // Data passes both ways only if each side's write keys match the other side's read keys.
        Object[][] branches = {{ProtocolVersion.SSL30, RC4_128}, {ProtocolVersion.SSL30, DES40},
            {ProtocolVersion.TLS10, AES}, {ProtocolVersion.TLS10, RC4_40}};
        for (Object[] branch : branches) {
            Example e = connected((ProtocolVersion) branch[0], (CipherSuite) branch[1]);
            assertEquals("ping", Example.send(e.client, e.server, "ping"));
            assertEquals("pong", Example.send(e.server, e.client, "pong"));
        }
    }

    @Test
    public void masterSecretsAreTheKnownOnes() {
        // These are the fixed expected master secrets for the fixed inputs below: SSL30 first,
        // then TLS10.
        String[] expected = {
            "f8bd2b8450495b364fee2584142f284a31c59a918c7769c1d7fba4697d2ec156cf52c48839c049fc042a91423ad018e8",
            "90d291fc0dc0493c909ddbb4058ba2a19de928984beaf6363927130868f50c22141d348cab3a1d674a45da8cba49fc11"};
        ProtocolVersion[] versions = {ProtocolVersion.SSL30, ProtocolVersion.TLS10};
        for (int i = 0; i < versions.length; i++) {
            Transport transport = RecordLayerTest.transportTo(new ByteArrayOutputStream());
            Handshaker h = new HandshakerImpl(transport, new HandshakeParams(versions[i], versions[i]), suites(RC4_128), true);
            h.setCipherSuite(RC4_128);
            byte[] premaster = new byte[48];
            Arrays.fill(premaster, (byte) 3);
            byte[] random = new byte[32];
            Arrays.fill(random, (byte) 1);
            // The clone is needed because RandomValue keeps the array it is given, and the next
            // fill would otherwise turn the client random into 2s too.
            h.clientRandom = new RandomValue(random.clone());
            Arrays.fill(random, (byte) 2);
            h.serverRandom = new RandomValue(random);
            h.deriveKeys(premaster);
            assertEquals(expected[i], HexFormat.of().formatHex(h.getKeyBlock().masterSecret));
        }
    }

    @Test
    public void finishedSwitchesKeysAndDataThenFlowsProtected() throws IOException {
        Example e = connected(ProtocolVersion.TLS10, AES);
        assertArrayEquals(e.client.getClientVerifyData(), e.server.getClientVerifyData());
        assertArrayEquals(e.server.getServerVerifyData(), e.client.getServerVerifyData());
        AppDataOutputStream out = new AppDataOutputStream(e.client);
        out.write("attack at dawn".getBytes(StandardCharsets.US_ASCII));
        // The record is the 5-byte header plus the sealed fragment.
        byte[] record = out.buffer.sealed;
        // 14 bytes, a 20-byte MAC, padded to 48
        assertEquals(5 + 48, record.length);
        assertFalse(new String(record, StandardCharsets.ISO_8859_1).contains("attack"));
        byte[] read = new byte[14];
        new PipeInputStream(e.server).read(read, 0, 14);
        assertEquals("attack at dawn", new String(read, StandardCharsets.US_ASCII));

        // The next record, changed on the way, fails its MAC.
        out.write(read);
        record = out.buffer.sealed;
        // Flipping the first fragment byte, just after the header, changes the decrypted data, so
        // the MAC check in receive fails and receive throws.
        record[5] ^= 1;
        Transport tampered = new Transport(new ByteArrayInputStream(record), new ByteArrayOutputStream());
        // The server handshaker supplies the server's current read cipher and MAC.
        tampered.handshaker = e.serverHandshaker;
        assertThrows(SSLException.class, () -> tampered.receive(new InputBuffer()));
    }

    @Test
    public void renegotiationPassesWithTheLastVerifyData() throws IOException {
        Example e = connected(ProtocolVersion.SSL30, RC4_128);
        // Four zero bytes are a HelloRequest, which makes the connected client start a new
        // handshake; that handshake passes only if each side's renegotiation info matches the
        // verify data it stored.
        e.clientHandshaker.readRecords(bytes(new byte[] {0, 0, 0, 0}));
        e.hello();
        e.finish();
        assertTrue(e.clientHandshaker.isHandshakeDone());
        assertEquals("again", Example.send(e.client, e.server, "again"));
    }

    @Test
    public void renegotiationInfoMismatchEndsInAlert40() throws IOException {
        Example e = connected(ProtocolVersion.TLS10, RC4_128);
        byte[] clientData = e.client.getClientVerifyData().clone();
        // both is the real client verify data followed by zeros up to 24 bytes.
        byte[] both = Arrays.copyOf(clientData, 24);
        // The altered stored data makes the client's renegotiation info differ from the server's
        // copy, so the server sends alert 40.
        e.client.clientVerifyData[0] ^= 1;
        e.clientHandshaker.readRecords(bytes(new byte[] {0, 0, 0, 0}));
        assertFatal(40, e.server, e.client);

        Handshaker server = e.serverHandshaker;
        HandshakeMessage.ClientHello missing = new HandshakeMessage.ClientHello(ProtocolVersion.TLS10, new RandomValue(),
                new ArrayList(), new KeyInfo(clientData));
        // With its extensions cleared, the hello carries no renegotiation info, which is rejected
        // on a renegotiation.
        missing.extensions.clear();
        assertThrows(SSLException.class, () -> server.checkRenegotiationInfo(missing));
        assertThrows(SSLException.class, () -> server.checkRenegotiationInfo(new HandshakeMessage.ClientHello(ProtocolVersion.TLS10,
                new RandomValue(), new ArrayList(), new KeyInfo(Arrays.copyOf(clientData, 11)))));
        // the client half matches, the server half does not
        e.client.clientVerifyData = clientData;
        assertThrows(SSLException.class, () -> e.clientHandshaker.checkRenegotiationInfo(new HandshakeMessage.ServerHello(
                ProtocolVersion.TLS10, new RandomValue(), RC4_128, new KeyInfo(both))));
    }

    @Test
    public void delegatedKeyBlockTask() throws Exception {
        Example e = new Example(ProtocolVersion.TLS10, ProtocolVersion.TLS10, suites(RC4_128));
        e.clientHandshaker.startHandshake();
        e.hello();
        Handshaker h = e.clientHandshaker;
        // After hello no task is pending yet.
        assertNull(h.nextDelegatedTask());
        // The task over a 48-byte all-zero premaster is registered by hand under "keys".
        Handshaker.DeferredWriteTask task = h.new DeferredWriteTask(new byte[48]);
        h.delegatedTasks.put("keys", task);
        assertFalse(h.isTaskDone("keys"));
        assertSame(task, h.nextDelegatedTask());
        // Running the task marks it done and takes it off the pending list, and the write MAC can
        // then be built.
        task.run();
        assertTrue(h.isTaskDone("keys"));
        assertNull(h.nextDelegatedTask());
        assertNotNull(h.createWriteMac());

        // With status 2, isTaskDone rethrows the stored exception, and it throws an IOException
        // even when none is stored.
        task.status = 2;
        task.exception = new IOException("failed");
        assertSame(task.exception, assertThrows(IOException.class, () -> h.isTaskDone("keys")));
        task.exception = null;
        assertThrows(IOException.class, () -> h.isTaskDone("keys"));
    }

    @Test
    public void fatalAlertTellsThePeerClosesAndThrows() throws IOException {
        Example e = connected(ProtocolVersion.TLS10, AES);
        SSLException thrown = assertThrows(SSLException.class, () -> e.serverHandshaker.fatalAlert((byte) 40, "bad"));
        assertEquals("bad", thrown.getMessage());
        assertTrue(e.server.isClosed());
        e.client.receive(new InputBuffer());
        assertEquals("Received alert 40", e.client.failure.getMessage());
        assertTrue(e.client.isClosed());
    }

    @Test
    public void handshakeStateFollowsTheMessages() throws IOException {
        Example e = new Example(ProtocolVersion.TLS10, ProtocolVersion.TLS10, suites(RC4_128));
        Handshaker client = e.clientHandshaker;
        assertFalse(client.isStarted());
        // The write fails in Transport.startWrite because the handshake is not done.
        assertThrows(SSLException.class, () -> new AppDataOutputStream(e.client).write(1));
        client.startHandshake();
        // a HelloRequest during a handshake is ignored
        client.readRecords(bytes(new byte[] {0, 0, 0, 0}));
        assertEquals(1, client.state);
        e.hello();
        assertTrue(client.isStarted());
        assertFalse(client.isHandshakeDone());
        e.finish();
        assertTrue(client.isHandshakeDone());
        assertEquals(SSLEngineResult.Status.OK, client.readStatus());
        assertEquals(SSLEngineResult.Status.OK, client.writeStatus());
        // shutdown sends the alert with level 1 and description 0 while open, then closes the
        // client.
        e.client.shutdown();
        assertEquals(SSLEngineResult.Status.CLOSED, client.readStatus());
        assertEquals(SSLEngineResult.Status.CLOSED, client.writeStatus());
    }
}
