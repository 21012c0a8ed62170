package com.ibm.jsse2.util;

/**
 * A handshaker's read buffer. Nothing here reads it yet.
 */
public interface ReadBuffer {
}
