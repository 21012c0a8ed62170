package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * The connection: records to and from the peer over a pair of streams, protected under the cipher
 * spec of its handshaker, which hands itself to the transport when it is made.
 */
class Transport implements RecordWriter {
    private DataInputStream in;
    private OutputStream out;
    private final Object writeLock = new Object();
    private final Context context = new Context();
    // handshake bytes received and not yet read by the handshaker
    private final InputBuffer handshakeInput = new InputBuffer();
    Handshaker handshaker;
    private ProtocolVersion version = ProtocolVersion.SSL30;
    private boolean closed;
    private boolean failed;
    Exception failure;
    // the verify data of the last Finished each side sent; null before the first handshake
    byte[] clientVerifyData;
    byte[] serverVerifyData;

    Transport(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    Context getContext() {
        return context;
    }

    Object getWriteLock() {
        return writeLock;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    boolean isClosed() {
        return closed;
    }

    boolean isOpen() {
        return !closed && !failed;
    }

    public void markFailed(boolean failed) {
        this.failed = failed;
    }

    void fail(Exception exception) {
        failure = exception;
        closed = true;
    }

    void send(RecordBuffer buffer) throws IOException {
        writeRecord(buffer);
    }

    /**
     * Seals the buffer, under the transport's version and its handshaker's spec where it has none,
     * and writes it. The buffer is left empty.
     */
    public void writeRecord(RecordBuffer buffer) throws IOException {
        synchronized (writeLock) {
            if (buffer.version == null) {
                buffer.setVersion(version);
            }
            if (buffer.cipherSpec == null) {
                buffer.setCipherSpec(handshaker.spec);
            }
            buffer.finish();
            out.write(buffer.sealed);
            out.flush();
        }
    }

    void startWrite() throws SSLException {
        if (closed || !handshaker.isHandshakeDone()) {
            throw new SSLException(closed ? "Connection closed" : "Handshake not done", failure);
        }
    }

    void changeWriteCiphers() throws SSLException {
        try {
            handshaker.spec.writeCipher = handshaker.createWriteCipher();
            handshaker.spec.writeMac = handshaker.createWriteMac();
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Reads one record and opens it: application data goes to the buffer, handshake bytes to the
     * handshaker.
     */
    void receive(InputBuffer buffer) throws IOException {
        int type = in.read();
        if (type < 0) {
            closed = true;
            return;
        }
        int recordVersion = in.readUnsignedShort();
        byte[] fragment = new byte[in.readUnsignedShort()];
        in.readFully(fragment);
        CipherSpec spec = handshaker.spec;
        if (spec.readCipher != null) {
            fragment = spec.readCipher.decrypt(fragment);
        }
        int length = fragment.length;
        if (spec.readMac != null) {
            length -= spec.readMac.size();
            byte[] mac = spec.readMac.compute((byte) type, recordVersion, fragment, 0, length);
            if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(fragment, length, fragment.length))) {
                fatalAlert((byte) 20, "Bad record MAC");
            }
        }
        byte[] plain = Arrays.copyOf(fragment, length);
        switch (type) {
        case 20:
            try {
                spec.readCipher = handshaker.createReadCipher();
                spec.readMac = handshaker.createReadMac();
            } catch (NoSuchAlgorithmException e) {
                throw new SSLException(e);
            }
            break;
        case 21:
            if (plain[1] == 0) {
                closed = true;
            } else {
                fail(new SSLException("Received alert " + plain[1]));
            }
            break;
        case 22:
            handshakeInput.append(plain);
            handshaker.readRecords(handshakeInput);
            break;
        case 23:
            buffer.append(plain);
            break;
        }
    }

    void fatalAlert(byte description, String message) throws SSLException {
        fatalAlert(description, message, null);
    }

    /**
     * Sends the peer a fatal alert while open, closes and throws: callers go on only if it returned.
     */
    void fatalAlert(byte description, String message, Throwable cause) throws SSLException {
        if (isOpen()) {
            try {
                alert(2, description);
            } catch (IOException ignored) {
            }
        }
        closed = true;
        throw new SSLException(message, cause);
    }

    void shutdown() throws IOException {
        if (isOpen()) {
            alert(1, 0);
        }
        closed = true;
    }

    private void alert(int level, int description) throws IOException {
        RecordBuffer alert = new RecordBuffer((byte) 21);
        alert.write(level);
        alert.write(description);
        writeRecord(alert);
    }
}
