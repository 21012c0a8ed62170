package com.ibm.jsse2;

/**
 * What holds the state of a protocol exchange; Handshaker is one.
 */
interface ProtocolState {
}
