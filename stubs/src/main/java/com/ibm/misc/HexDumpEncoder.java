// Stand-in for the runtime's hex dump encoder: 16 bytes a line, offset, hex and printable characters.
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each 16 bytes as one ASCII line: hex offset, hex bytes, then printable characters or
 * dots.
 */
public class HexDumpEncoder {
    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int line = 0; line < buf.length; line += 16) {
            StringBuilder chars = new StringBuilder();
            text.append(String.format("%04X: ", line));
            for (int i = line; i < line + 16; i++) {
                if (i < buf.length) {
                    text.append(String.format("%02X ", buf[i]));
                    chars.append(buf[i] >= 0x20 && buf[i] < 0x7f ? (char) buf[i] : '.');
                } else {
                    text.append("   ");
                }
            }
            text.append(' ').append(chars).append('\n');
        }
        out.write(text.toString().getBytes("US-ASCII"));
    }
}
