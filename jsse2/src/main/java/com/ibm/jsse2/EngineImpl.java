package com.ibm.jsse2;

/**
 * The engine a handshaker may belong to; null where a Transport is driven directly.
 */
class EngineImpl {
}
