package com.ibm.jsse2;

import com.ibm.compat.ByteArrayOutput;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Each flush seals the bytes written so far into one chunk. Chunks are handed out oldest first,
 * one whole chunk per read call.
 */
class PacketQueueBuffer extends ByteArrayOutput implements ConnectionWriter
{
    private LinkedList chunks = new LinkedList();
    
    PacketQueueBuffer(int bufferSize) {
        super(bufferSize, false);
    }
    
    public boolean isEmpty() {
        return chunks.isEmpty();
    }
    
    public void flush() throws IOException {
        super.flush();
        // Queue the written bytes as one chunk, then clear so the next chunk starts empty.
        chunks.add(super.getBytes());
        super.clear();
    }
    
    /**
     * The sealed record is written and flushed: one record a chunk.
     */
    public void writeHandshake(HandshakeRecordBuffer buffer) {
        buffer.finish();
        write(buffer.sealed, 0, buffer.sealed.length);
        try {
            flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int readChunk(ByteBuffer dstBuffer) throws IOException {
        if (!chunks.isEmpty()) {
            int origPos = dstBuffer.position();
            
            byte[] chunk = (byte[])chunks.getFirst();
            
            // the whole chunk must fit into the destination buffer
            if (dstBuffer.remaining() < chunk.length) {
                // On overflow nothing is copied and the chunk stays queued.
                throw (IOException)new IOException().initCause(new BufferOverflowException());
            }
            
            dstBuffer.put(chunk);
            
            // Removed only after a successful put, so a failed read loses no data.
            chunks.removeFirst();
            
            // limit to the end of the written bytes and then revert to the original position
            dstBuffer.limit(dstBuffer.position());
            dstBuffer.position(origPos);
            
            return chunk.length;
            
        }
        
        return 0;
        
    }

    public int readChunks(ByteBuffer dstBuffer[]) throws IOException {
        if (!chunks.isEmpty()) {
            int freeSpace = 0;
            
            byte[] chunk = (byte[])chunks.getFirst();
            
            // before transfer, ensure that we don't overrun the destination buffers
            for (int i=0; i<dstBuffer.length; i++) {
                // Total free space across all buffers; for example, buffers with 5 and 10 bytes
                // free give 15, enough for a 12-byte chunk.
                freeSpace += dstBuffer[i].remaining();
            }
            // If the chunk doesn't fit, throw an IOException 
            // with root cause BufferOverflowException
            if (freeSpace < chunk.length) {
                throw (IOException)new IOException().initCause(new BufferOverflowException());
            }
            
            int srcOff = 0;
            int srcLen = chunk.length;
            
            for (int i=0; i<dstBuffer.length; i++) {
                int dLen = dstBuffer[i].remaining();
                int dOff = dstBuffer[i].position();
                
                // Fill each buffer completely before moving on; a 12-byte chunk goes 5 bytes into
                // the first buffer and 7 into the second.
                if (dLen < srcLen) {
                    dstBuffer[i].put(chunk, srcOff, dLen);
                    srcOff += dLen;
                    srcLen -= dLen;
                } else if (srcLen > 0) {
                    dstBuffer[i].put(chunk, srcOff, srcLen);
                    srcLen = 0;
                }
                
                // limit to the end of the written bytes and then revert to the original position
                dstBuffer[i].limit(dstBuffer[i].position());
                dstBuffer[i].position(dOff);
            }
            
            chunks.removeFirst();
            
            return chunk.length;
        }
        
        return 0;
        
    }

   
}
