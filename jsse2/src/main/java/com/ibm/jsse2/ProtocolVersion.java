package com.ibm.jsse2;

/**
 * A record and hello version: value is major << 8 | minor.
 */
class ProtocolVersion {
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");

    final int value;
    final String name;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * The version with this value, as read off the wire; one this side doesn't know gets its numbers
     * for a name.
     */
    static ProtocolVersion valueOf(int value) {
        if (value == SSL30.value) {
            return SSL30;
        }
        if (value == TLS10.value) {
            return TLS10;
        }
        return new ProtocolVersion(value, "Unknown-" + (value >> 8) + "." + (value & 0xff));
    }
}
