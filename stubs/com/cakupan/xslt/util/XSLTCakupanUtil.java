/*
 * STAND-IN: the XSLT coverage tool's utility class, which no package registry here serves.
 * XSLCodeCoverageProxy loads it by name through reflection. It keeps the enabled/suspended state
 * and counts each switch for real, and writes them when dumped; it measures no stylesheet.
 */
package com.cakupan.xslt.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

public class XSLTCakupanUtil {

    private static boolean suspended = true;

    private static final Map<String, Integer> counters = new TreeMap<String, Integer>();

    private static void count(String event) {
        Integer n = counters.get(event);
        counters.put(event, n == null ? 1 : n + 1);
    }

    public static synchronized Boolean initialise() {
        suspended = false;
        count("initialise");
        return Boolean.TRUE;
    }

    public static synchronized void enable() {
        suspended = false;
        count("enable");
    }

    public static synchronized void suspend() {
        suspended = true;
        count("suspend");
    }

    public static synchronized Boolean isSuspended() {
        return suspended;
    }

    /** Clears the counters; true when there were any. */
    public static synchronized Boolean cleanCoverageStats() {
        boolean had = !counters.isEmpty();
        counters.clear();
        return had;
    }

    public static void dumpCoverageStats() {
        PrintWriter out = new PrintWriter(System.out);
        write(out);
        out.flush();
    }

    public static void dumpCoverageStats(String file) throws IOException {
        Writer out = new FileWriter(file);
        try {
            write(out);
        }
        finally {
            out.close();
        }
    }

    private static synchronized void write(Writer out) {
        PrintWriter print = new PrintWriter(out);
        print.println("suspended=" + suspended);
        for (Map.Entry<String, Integer> counter : counters.entrySet()) {
            print.println(counter.getKey() + "=" + counter.getValue());
        }
        print.flush();
    }
}
