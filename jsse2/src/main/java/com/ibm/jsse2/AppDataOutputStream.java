/*
 * Sends application data as records: bytes are copied into one content-type-23 RecordBuffer and
 * passed to the Transport. Closing shuts the transport down.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

class AppDataOutputStream extends OutputStream {
    private Transport transport;
    RecordBuffer buffer;

    //use this for single byte writes
    private final byte singleByte[] = new byte[1];

    AppDataOutputStream(Transport transport) {
        // content type 23: application data
        buffer = new RecordBuffer((byte) 23);
        this.transport = transport;
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        transport.startWrite();
        try {
            while(true){
                // Copies only what fits. E.g. len 100 with 40 remaining copies 40, sends, and
                // loops to place the other 60.
                int fragment = Math.min(len, buffer.remaining());
                if (fragment > 0) {
                    buffer.write(b, off, fragment);
                    off += fragment;
                    len -= fragment;
                }                        
                // Sends after each fill, so every call sends at least once, even when len is 0.
                transport.send(buffer);
                transport.startWrite();
                if (len <= 0) break;
            }
        } catch (Exception exception) {
            // Any exception, checked or not, is handed to transport.fail rather than rethrown
            // here.
            transport.fail(exception);
        }
    }

    public synchronized void write(int b) throws IOException {
        singleByte[0] = (byte)b;
        write(singleByte, 0, 1);
    }

    public synchronized void close() throws IOException {
        transport.shutdown();
    }
}
