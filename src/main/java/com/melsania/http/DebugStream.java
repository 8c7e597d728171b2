/*
 * Prints logged bytes as a hex dump. Each log call prints one byte's hex digits and saves its
 * character, and every sixteenth byte ends the row with those characters. close prints the last
 * row's characters, so it belongs after the final log call.
 */
package com.melsania.http;

import java.io.PrintStream;

/**
 * Prints logged bytes as a hex dump, sixteen bytes per row, followed by their
 * characters.
 */
public class DebugStream {
    
    /**
     * Bytes logged so far; gives both each row's offset and the column within it.
     */
    private int pos = 0;
    
    private PrintStream out;
    
    /**
     * Characters of the current row, printed when the row ends.
     */
    private String buf = "";
    
    public DebugStream(PrintStream out) {
        this.out = out;
    }
    
    public void log(int data) {
        
        // -1 is the end-of-stream value from read, so it is not shown.
        if (data == -1) return;
                
        if (pos == 0) {
            out.print("        | 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F |                  \n");
            out.print("--------+-------------------------------------------------|------------------");
        }
        
        if ((pos % 16) == 0) {
            if (buf.length() > 0) {
                out.print("| ");
                out.print(buf);
                buf = "";
            }
            out.println();
            out.print(toHex(pos, 8));
            out.print("| ");
        }
        out.print(toHex(data, 2));
        out.print(" ");
        
        try {
            // Bytes below 0x10 appear as a space in the character column.
            if (data < 0x10) {
                buf += " ";
            } else {
                byte[] bin = new byte[1];

                bin[0] = (byte) data;
                buf += new String(bin, "US-ASCII");
            }
        } catch (Throwable e) {
        }
        
        pos++;
    }
    
    public void close() {
        
        // After 20 bytes, pos is 20, so twelve blank columns bring it to 32 and line the
        // characters up with the full rows above.
        while ((pos % 16) != 0) {
            pos++;
            out.print("   ");
        }
        out.print("| ");
        out.println(buf);
    }

    private String toHex(int value, int length) {
        String hex = Integer.toHexString(value);
        
        // Pads with leading zeros only; longer values are not cut.
        while (hex.length() < length) {
            hex = "0" + hex;
        }
        return hex;
    }
}
