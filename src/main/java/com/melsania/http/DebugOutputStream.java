package com.melsania.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A DebugOutputStream wraps another output stream. It displays (in hexidecimal)
 * the data that goes to its output stream as it writes to that stream.
 */
public class DebugOutputStream extends OutputStream {
    
    private DebugStream out;
    private OutputStream ostr;
    
    public DebugOutputStream(OutputStream ostr, PrintStream out) {
        this.ostr = ostr;
        this.out = new DebugStream(out);
    }
    
    /**
     * Each byte is logged before it is written, so a byte whose write fails still appears in the
     * dump. Bulk writes inherited from OutputStream also arrive here one byte at a time.
     */
    public void write(int data) throws IOException {
        this.out.log(data);
        ostr.write(data);
    }

    public void flush() throws IOException {
        ostr.flush();
    }
    
    public void close() throws IOException {
        ostr.close();
        this.out.close();
    }
}
