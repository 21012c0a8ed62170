package com.ibm.jsse2;

/**
 * What a read or a write of the engine comes to.
 */
class ProtoSSLEngineResult {
    enum Status { BUFFER_UNDERFLOW, CLOSED, OK }
}
