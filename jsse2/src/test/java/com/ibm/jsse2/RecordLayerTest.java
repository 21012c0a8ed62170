/*
 * Exercises the layer below the handshake: application data streams that cut data into records,
 * the handshake output streams with their big-endian encoding and record splitting, failure when
 * the underlying stream breaks, and a queue that hands out whole records. connected runs a
 * complete handshake at one version with one suite and is shared with HandshakerTest. transportTo
 * gives an empty-input transport for tests that only write.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

import org.junit.Test;

public class RecordLayerTest {
    static final CipherSuite RC4_128 = CipherSuite.valueOf(0x0004);
    static final CipherSuite RC4_40 = CipherSuite.valueOf(0x0003);
    static final CipherSuite DES40 = CipherSuite.valueOf(0x0008);
    static final CipherSuite AES = CipherSuite.valueOf(0x002F);

    static SuiteFilter suites(CipherSuite... enabled) {
        return new SuiteFilter(enabled);
    }

    /**
     * Both sides get the same version and a filter holding only that suite, so the handshake can
     * agree on nothing else.
     */
    static Example connected(ProtocolVersion version, CipherSuite suite) throws IOException {
        Example example = new Example(version, version, suites(suite));
        example.clientHandshaker.startHandshake();
        example.hello();
        example.finish();
        return example;
    }

    static Transport transportTo(OutputStream out) {
        return new Transport(new ByteArrayInputStream(new byte[0]), out);
    }

    @Test
    public void appDataOutputStreamSendsOneRecordPerBufferFull() throws IOException {
        Example e = connected(ProtocolVersion.TLS10, AES);
        AppDataOutputStream out = new AppDataOutputStream(e.client);
        InputBuffer in = new InputBuffer();
        // 16484 bytes exceed a record's 16384-byte payload, so two records go out: 16384 bytes,
        // then 100.
        out.write(new byte[16384 + 100]);
        e.server.receive(in);
        assertEquals(16384, in.available());
        e.server.receive(in);
        assertEquals(16484, in.available());
        // Writing zero bytes still sends a record, and the server reads it without gaining data.
        out.write(new byte[0]);
        assertTrue(e.toServer.available() > 0);
        e.server.receive(in);
        assertEquals(0, e.toServer.available());
        assertEquals(16484, in.available());
        out.close();
        e.server.receive(in);
        assertTrue(e.server.isClosed());
    }

    @Test
    public void appDataOutputStreamHandsFailuresToTheTransport() throws IOException {
        Example e = connected(ProtocolVersion.TLS10, RC4_128);
        AppDataOutputStream out = new AppDataOutputStream(e.client);
        // After this, the write keeps the IOException as the transport's failure and closes the
        // transport instead of throwing, so the next write throws SSLException.
        e.toServer.close();
        out.write(1);
        assertTrue(e.client.failure instanceof IOException);
        assertTrue(e.client.isClosed());
        assertThrows(SSLException.class, () -> out.write(1));
    }

    @Test
    public void pipeInputStreamReadsUntilThePeerCloses() throws IOException {
        Example e = connected(ProtocolVersion.SSL30, RC4_40);
        new AppDataOutputStream(e.client).write(new byte[] {(byte) 0xFF, 1, 2, 3, 4, 5});
        PipeInputStream in = new PipeInputStream(e.server);
        // No record has been pulled in yet, so available is 0 until the first read.
        assertEquals(0, in.available());
        assertEquals(0xFF, in.read());
        assertEquals(5, in.available());
        // After the first byte, 5 remain; skipping 2 leaves 3, which a read of up to 10 returns
        // with byte 3 first.
        assertEquals(2, in.skip(2));
        byte[] b = new byte[10];
        assertEquals(3, in.read(b, 0, 10));
        assertEquals(3, b[0]);
        new PipeInputStream(e.client).close();
        assertEquals(-1, in.read());
        assertTrue(e.server.isClosed());
    }

    @Test
    public void simpleHandshakeOutputStreamEncodesBigEndianAndFlushesWhenFull() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        SimpleHandshakeOutputStream out = new SimpleHandshakeOutputStream(ProtocolVersion.TLS10, ProtocolVersion.SSL30,
                new CipherSpec(false), transportTo(wire));
        out.writeByte(1);
        out.writeShort(0x0203);
        out.writeMedium(0x040506);
        out.writeInt(0x0708090A);
        out.writeVector8(null);
        out.writeVector16(new byte[] {11});
        out.writeVector24(new byte[] {12});
        out.flush();
        // This is one record of length 18: 1; 2, 3; 4, 5, 6; 7 to 10; a lone 0 for the null 8-bit
        // vector; 0, 1, 11; and 0, 0, 1, 12.
        assertArrayEquals(new byte[] {22, 3, 0, 0, 18, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 1, 11, 0, 0, 1, 12},
                wire.toByteArray());
        wire.reset();
        // 16385 bytes fill one record and leave 1 byte for a second.
        out.write(new byte[16385], 0, 16385);
        out.flush();
        assertEquals(5 + 16384 + 5 + 1, wire.size());
        wire.reset();
        out.write(new byte[16384], 0, 16384);
        // The buffer is full, so the vector's length byte and content go into a second, 2-byte
        // record.
        out.writeVector8(new byte[] {13});
        out.flush();
        assertEquals(5 + 16384 + 5 + 2, wire.size());
    }

    @Test
    public void handshakeOutputStreamWritesToARecordWriterOrAConnectionWriter() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        HandshakeOutputStream toTransport = new HandshakeOutputStream(ProtocolVersion.TLS10, ProtocolVersion.SSL30,
                new CipherSpec(false), (RecordWriter) transportTo(wire));
        toTransport.writeShort(0x1234);
        toTransport.flush();
        assertArrayEquals(new byte[] {22, 3, 0, 0, 2, 0x12, 0x34}, wire.toByteArray());
        wire.reset();
        toTransport.write(new byte[16384], 0, 16384);
        toTransport.writeByte(5);
        toTransport.flush();
        assertEquals(5 + 16384 + 5 + 1, wire.size());

        // Each record becomes its own chunk, and finishRecord on an empty buffer queues nothing.
        PacketQueueBuffer queue = new PacketQueueBuffer(64);
        HandshakeOutputStream toQueue = new HandshakeOutputStream(ProtocolVersion.TLS10, ProtocolVersion.SSL30,
                new CipherSpec(false), queue);
        toQueue.finishRecord();
        assertTrue(queue.isEmpty());
        toQueue.writeMedium(0x010203);
        toQueue.finishRecord();
        toQueue.writeByte(4);
        toQueue.flush();
        ByteBuffer chunk = ByteBuffer.allocate(64);
        // The first chunk is the 5-byte header plus the 3-byte medium, and flush sends the last
        // byte as a 6-byte record.
        assertEquals(8, queue.readChunk(chunk));
        assertEquals(ByteBuffer.wrap(new byte[] {22, 3, 0, 0, 3, 1, 2, 3}), chunk);
        assertEquals(6, queue.readChunk(ByteBuffer.allocate(64)));
        assertTrue(queue.isEmpty());
    }

    @Test
    public void aFailedSendMarksTheWriterFailed() throws IOException {
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("broken");
            }
        };
        Transport transport = transportTo(broken);
        SimpleHandshakeOutputStream simple = new SimpleHandshakeOutputStream(ProtocolVersion.TLS10,
                ProtocolVersion.TLS10, new CipherSpec(false), transport);
        simple.writeByte(1);
        // The failed flush marks the transport failed, so isOpen is false although it was never
        // closed.
        assertThrows(IOException.class, simple::flush);
        assertFalse(transport.isOpen());

        Transport other = transportTo(broken);
        HandshakeOutputStream stream = new HandshakeOutputStream(ProtocolVersion.TLS10, ProtocolVersion.TLS10,
                new CipherSpec(false), (RecordWriter) other);
        // Flushing with nothing written still reaches the broken stream.
        assertThrows(IOException.class, stream::flush);
        assertFalse(other.isOpen());
    }

    @Test
    public void packetQueueHandsOutWholeChunksOldestFirst() throws IOException {
        PacketQueueBuffer queue = new PacketQueueBuffer(16);
        queue.write(new byte[] {1, 2, 3});
        queue.flush();
        queue.write(new byte[] {4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
        queue.flush();

        // A buffer too small for the oldest chunk gives an IOException caused by
        // BufferOverflowException, and the chunk stays queued, as the next read shows.
        IOException tooSmall = assertThrows(IOException.class, () -> queue.readChunk(ByteBuffer.allocate(2)));
        assertTrue(tooSmall.getCause() instanceof BufferOverflowException);
        ByteBuffer first = ByteBuffer.allocate(8);
        assertEquals(3, queue.readChunk(first));
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), first);

        // One chunk is spread over the buffers in order: 5 plus 6 is short of 12, while 5 plus 10
        // holds it.
        ByteBuffer[] eleven = {ByteBuffer.allocate(5), ByteBuffer.allocate(6)};
        tooSmall = assertThrows(IOException.class, () -> queue.readChunks(eleven));
        assertTrue(tooSmall.getCause() instanceof BufferOverflowException);
        ByteBuffer[] fifteen = {ByteBuffer.allocate(5), ByteBuffer.allocate(10)};
        assertEquals(12, queue.readChunks(fifteen));
        assertEquals(ByteBuffer.wrap(new byte[] {4, 5, 6, 7, 8}), fifteen[0]);
        assertEquals(ByteBuffer.wrap(new byte[] {9, 10, 11, 12, 13, 14, 15}), fifteen[1]);
        assertTrue(queue.isEmpty());
        // An empty queue reads 0.
        assertEquals(0, queue.readChunk(first));
    }
}
