/*
 * Serves application data from an InputBuffer and asks the Transport to receive more whenever that
 * buffer is empty. A closed transport reads as end of stream, and close shuts the transport down.
 * All reads pass through the synchronized array read.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

class PipeInputStream extends InputStream
{
    /**
     * Static and shared by all instances; it is only a scratch target for skip, and its contents
     * are discarded.
     */
    private static final byte[] skipBuffer = new byte[1024];
    private Transport transport;
    InputBuffer buffer;
    
    //allow single byte reads
    private final byte singleByte[] = new byte[1];
    
    PipeInputStream(Transport transport){
        buffer = new InputBuffer();
        this.transport = transport;
    }

    public int available() throws IOException
    {
        // Reports 0 once the transport is closed, without consulting the buffer.
        if (transport.isClosed() || !buffer.hasData()) {
            return 0;
        }
        return buffer.available();
    }

    public synchronized int read() throws IOException
    {
        int bytesRead = read(singleByte, 0, 1);
        if (bytesRead <= 0)
            return -1;
        // Masking keeps the result in 0..255, so a 0xFF byte is not mistaken for -1.
        return singleByte[0] & 0xff;
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (transport.isClosed()) return -1;
        try {
            while(true){
                if( buffer.available() != 0 ){
                    // Returns at most what is already buffered, so a read may return fewer bytes
                    // than requested.
                    len = Math.min(len, buffer.available());
                    return buffer.read(b, off, len);
                }
                // Asks the transport to fill the buffer, then loops; a close during receive ends
                // the read with -1.
                transport.receive(buffer);
                if (transport.isClosed()) return -1;
            }
        } catch (Exception exception) {
            transport.fail(exception) ;
            // Any exception goes to transport.fail, and the read reports end of stream.
            return -1;
        }
    }

    public synchronized long skip(long n) throws IOException
    {
        long remaining = n;
        while (remaining > 0) {
            // Reads in runs of at most 1024 bytes. E.g. n = 3000 reads 1024, 1024 and 952,
            // stopping early at end of stream.
            int run = (int)Math.min(remaining, skipBuffer.length);
            int len = read(skipBuffer, 0, run);
            if (len <= 0) {
                break;
            }
            remaining -= len;
        }
        return (n - remaining);
    }

    public synchronized void close() throws IOException
    {
        transport.shutdown();
    }
    

}
