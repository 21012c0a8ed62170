package com.ibm.jsse2;

import com.ibm.jsse2.util.ReadBuffer;

/**
 * The read buffer a handshaker keeps for its transport. Nothing here reads it yet.
 */
class ReadBufferImpl implements ReadBuffer {
    ReadBufferImpl(Transport transport, boolean keep) {
    }
}
