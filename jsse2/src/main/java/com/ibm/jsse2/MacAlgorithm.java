package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.crypto.Mac;

/**
 * The MAC of the records of one direction, over its own sequence number: SSLv3's MAC, which leaves
 * the version out, or TLS's HMAC.
 */
class MacAlgorithm {
    private Mac mac;
    private boolean ssl3;
    private long sequence;

    MacAlgorithm(Mac mac, boolean ssl3) {
        this.mac = mac;
        this.ssl3 = ssl3;
    }

    int size() {
        return mac.getMacLength();
    }

    byte[] compute(byte type, int version, byte[] b, int off, int len) {
        ByteBuffer header = ByteBuffer.allocate(13).putLong(sequence++).put(type);
        if (!ssl3) {
            header.putShort((short) version);
        }
        header.putShort((short) len);
        mac.update(header.array(), 0, header.position());
        mac.update(b, off, len);
        return mac.doFinal();
    }
}
