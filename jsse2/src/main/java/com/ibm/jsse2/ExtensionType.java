package com.ibm.jsse2;

/**
 * The hello extensions this side reads and writes.
 */
enum ExtensionType {
    RENEGOTIATION_INFO(0xff01);

    final int id;

    ExtensionType(int id) {
        this.id = id;
    }
}
