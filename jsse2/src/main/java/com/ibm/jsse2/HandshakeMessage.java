/*
 * Handshake messages: ClientHello and ServerHello share version, random, session id and
 * renegotiation_info handling through Hello, and Finished carries verify data. Each message is
 * built one of two ways. Sending code builds it from fields and calls write, which frames the
 * body. Receiving code passes a RecordInput positioned after the message header to the parsing
 * constructor.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A handshake message in its TLS wire form: type, 24-bit length, body.
 */
abstract class HandshakeMessage {

    /**
     * The TLS handshake type code: 1, 2 or 20 for the messages here.
     */
    abstract int messageType();

    abstract void writeBody(DataOutputStream out) throws IOException;

    /**
     * The body is serialised first into a scratch buffer, so its length is known before the type
     * byte and the 24-bit length are written.
     */
    void write(SimpleHandshakeOutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeBody(new DataOutputStream(body));
        out.writeByte(messageType());
        out.writeVector24(body.toByteArray());
    }

    void print(PrintStream s) {
        s.println("*** " + getClass().getSimpleName());
    }

    /**
     * What both hellos hold: version, random, an empty session id and the extensions, of which
     * renegotiation_info is the one this side reads and writes.
     */
    abstract static class Hello extends HandshakeMessage {
        ProtocolVersion version;
        RandomValue random;
        Map extensions = new HashMap();

        Hello(ProtocolVersion version, RandomValue random, KeyInfo renegotiationInfo) {
            this.version = version;
            this.random = random;
            extensions.put(ExtensionType.RENEGOTIATION_INFO, renegotiationInfo);
        }

        /**
         * Reads the version, the 32-byte random and a one-byte-length session id, which is
         * skipped; the parsed hello carries no session id.
         */
        Hello(RecordInput in) {
            version = ProtocolVersion.valueOf(in.getInt16());
            random = new RandomValue(in.getBytes(32));
            in.skipBytes(in.getInt8());
        }

        /**
         * Writes a zero-length session id, so a sent hello never resumes a session.
         */
        void writeStart(DataOutputStream out) throws IOException {
            out.writeShort(version.value);
            out.write(random.bytes);
            out.writeByte(0);
        }

        void readExtensions(RecordInput in) {
            // A hello may end before any extensions; the map then keeps no renegotiation_info
            // entry.
            if (in.remaining() == 0) {
                return;
            }
            // left counts the bytes of the extensions block; each extension consumes its 4 header
            // bytes plus its body.
            for (int left = in.getInt16(); left > 0; ) {
                int type = in.getInt16();
                int length = in.getInt16();
                if (type == ExtensionType.RENEGOTIATION_INFO.id) {
                    // renegotiation_info's body is a one-byte length and that many bytes; the body
                    // is read by its own inner length, not by the outer length.
                    extensions.put(ExtensionType.RENEGOTIATION_INFO, new KeyInfo(in.getBytes(in.getInt8())));
                } else {
                    in.skipBytes(length);
                }
                left -= 4 + length;
            }
        }

        /**
         * Assumes a renegotiation_info entry is present, as both sending constructors put one. For
         * 12 bytes of verify data the block length is 17 and the extension length is 13, followed
         * by the byte 12 and the data. For an empty one the block is 00 05 ff 01 00 01 00.
         */
        void writeExtensions(DataOutputStream out) throws IOException {
            KeyInfo info = (KeyInfo) extensions.get(ExtensionType.RENEGOTIATION_INFO);
            out.writeShort(5 + info.length);
            out.writeShort(ExtensionType.RENEGOTIATION_INFO.id);
            out.writeShort(1 + info.length);
            out.writeByte(info.length);
            out.write(info.data);
        }
    }

    static class ClientHello extends Hello {
        // the offered suites this side knows, in the client's order
        List suites = new ArrayList();

        ClientHello(ProtocolVersion version, RandomValue random, List suites, KeyInfo renegotiationInfo) {
            super(version, random, renegotiationInfo);
            this.suites = suites;
        }

        ClientHello(RecordInput in) {
            super(in);
            // The suite list's length is in bytes, two per suite. Ids valueOf doesn't know are
            // dropped, so suites can be shorter than what was offered.
            for (int n = in.getInt16() / 2; n > 0; n--) {
                CipherSuite suite = CipherSuite.valueOf(in.getInt16());
                if (suite != null) {
                    suites.add(suite);
                }
            }
            // The compression methods are skipped unread.
            in.skipBytes(in.getInt8());
            readExtensions(in);
        }

        int messageType() {
            return 1;
        }

        /**
         * Each suite id takes two bytes, hence the length of twice the count.
         */
        void writeBody(DataOutputStream out) throws IOException {
            writeStart(out);
            out.writeShort(2 * suites.size());
            for (int i = 0; i < suites.size(); i++) {
                out.writeShort(((CipherSuite) suites.get(i)).id);
            }
            // one compression method: null
            out.writeByte(1);
            out.writeByte(0);
            writeExtensions(out);
        }
    }

    static class ServerHello extends Hello {
        // null when the server chose a suite this side doesn't know
        CipherSuite suite;

        ServerHello(ProtocolVersion version, RandomValue random, CipherSuite suite, KeyInfo renegotiationInfo) {
            super(version, random, renegotiationInfo);
            this.suite = suite;
        }

        ServerHello(RecordInput in) {
            super(in);
            suite = CipherSuite.valueOf(in.getInt16());
            // Skips the single compression method byte.
            in.skipBytes(1);
            readExtensions(in);
        }

        int messageType() {
            return 2;
        }

        /**
         * suite must be set; a parsed ServerHello with an unknown suite has null here and cannot
         * be written back.
         */
        void writeBody(DataOutputStream out) throws IOException {
            writeStart(out);
            out.writeShort(suite.id);
            out.writeByte(0);
            writeExtensions(out);
        }
    }

    static class Finished extends HandshakeMessage {
        byte[] verifyData;

        Finished(byte[] verifyData) {
            this.verifyData = verifyData;
        }

        int messageType() {
            return 20;
        }

        /**
         * The verify data is written raw; its length comes only from the message's 24-bit length.
         */
        void writeBody(DataOutputStream out) throws IOException {
            out.write(verifyData);
        }
    }
}
