package com.melsania.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * A DebugInputStream wraps another input stream. It displays (in hexidecimal)
 * the data that comes from its input stream as it reads from that stream.
 */
public class DebugInputStream extends InputStream {

    private DebugStream out;
    private InputStream istr;

    public DebugInputStream(InputStream istr, PrintStream out) {
        this.istr = istr;
        this.out = new DebugStream(out);
    }

    /**
     * Only the single-byte read is overridden, so inherited bulk reads also log byte by byte. End
     * of stream (-1) is passed to log, which ignores it.
     */
    public int read() throws IOException {
        int data = istr.read();
        this.out.log(data);
        return data;
    }

    public void close() throws IOException {
        istr.close();
        this.out.close();
    }
}
