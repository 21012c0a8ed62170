// Stand-in for the runtime's in-memory output stream, handed on to java.io.ByteArrayOutputStream.
// The flag of the constructor is taken for its callers' sake; nothing here reads it.
package com.ibm.compat;

import java.io.ByteArrayOutputStream;

public class ByteArrayOutput extends ByteArrayOutputStream {
    public ByteArrayOutput(int bufferSize, boolean flag) {
        super(bufferSize);
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    public void clear() {
        reset();
    }
}
