package com.melsania.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * The HttpURLConnection extension creates its own HttpClient with a socket
 * timeout, and returns response and request streams wrapped in GZIP streams
 * when the content encoding is gzip (and in debug streams when debug logging
 * is enabled).
 * 
 * @see HttpClient
 * @see StreamHandler
 */
public class HttpURLConnection extends sun.net.www.protocol.http.HttpURLConnection {
    // Private vars
    // --------------------------------------------------------------------------------

    private static Logger cat = Logger.getLogger(HttpURLConnection.class);
    private static boolean debug = cat.isDebugEnabled();

    /**
     * The value is in milliseconds and is handed to the HttpClient that connect creates.
     */
    private int soTimeout;

    // Constructor
    // ---------------------------------------------------------------------------------

    /**
     * Constructs a new instance of this class.
     * 
     * @param url
     *            the URL used to make this connection.
     * @param handler
     *            the Handler used to render the URI in the given URL.
     * @param soTimeout
     *            the timeout specified for the socket.
     */
    public HttpURLConnection(URL url, StreamHandler handler, int soTimeout) throws IOException {
        super(url, handler);
        cat.debug("Created new HttpURLConnection with timeout " + soTimeout);
        this.soTimeout = soTimeout;
    }

    // Public methods -------------------------------------------------------------------------

    /**
     * Opens a connection to the resource using the handler's proxy settings.
     * 
     * @throws IOException
     *             if a socket connection or timeout error occurs.
     */
    public void connect() throws IOException {
        cat.debug("In connect()");
        // A second call does nothing, so the HttpClient is created at most once per connection.
        if (connected) {
            return;
        }

        try {
            // Record the start time of this connect attempt.
            long start = System.currentTimeMillis();

            // The proxy settings are read from the handler, so only a StreamHandler works here.
            // Any other handler fails with an IOException before a client is created.
            if (handler instanceof com.melsania.http.StreamHandler) {
                // All's well.
            } else {
                throw new IOException("HttpStreamHandler expected");
            }

            // Use our own HttpClient with the handler's proxy settings.
            StreamHandler streamHandler = (StreamHandler) handler;
            String proxy = streamHandler.getProxy();
            int port = streamHandler.getProxyPort();

            // The client is built here directly, so the socket timeout from the handler applies to
            // this connection.
            http = new HttpClient(super.url, proxy, port, soTimeout);

            cat.debug("HttpClient SO timeout is: " + ((com.melsania.http.HttpClient) http).getSoTimeout());

            // ps is the inherited request stream field. It is set from the new client before
            // connected is marked true.
            ps = (PrintStream) http.getOutputStream();

            // Record the end time
            long stop = System.currentTimeMillis();
            long duration = stop - start;

            cat.debug("Connect completed in " + duration + "ms");

        } catch (IOException e) {
            // On any IOException, connected stays false, so a later call tries again.
            throw e;
        }

        connected = true;
    }

    /**
     * Set while a superclass method runs, so that getInputStream and
     * getOutputStream give it the unwrapped streams instead of the cached
     * GZIP-wrapped ones.
     */
    private boolean clean = false;

    /**
     * {@inheritDoc}
     */
    public int getResponseCode() throws IOException {
        try {
            // The flag is cleared in finally, so a superclass call that throws never leaves later
            // getInputStream calls returning raw streams.
            clean = true;
            return super.getResponseCode();
        } finally {
            clean = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getContentEncoding() {
        try {
            // getInputStream calls this before its stream is cached. If the superclass reads the
            // response meanwhile, it gets the raw stream, not a GZIP one.
            clean = true;
            return super.getContentEncoding();
        } finally {
            clean = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getHeaderField(String name) {
        try {
            clean = true;
            return super.getHeaderField(name);
        } finally {
            clean = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getHeaderField(int index) {
        try {
            clean = true;
            return super.getHeaderField(index);
        } finally {
            clean = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getHeaderFieldKey(int index) {
        try {
            clean = true;
            return super.getHeaderFieldKey(index);
        } finally {
            clean = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getRequestProperty(String name) {
        try {
            clean = true;
            return super.getRequestProperty(name);
        } finally {
            clean = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getContentLength() {
        /*
         * Always report the content length as unknown.
         */
        return -1;
    }

    /**
     * The response input stream, created once and wrapped according to the
     * response content encoding.
     */
    private InputStream inputStream = null;

    public InputStream getInputStream() throws IOException {

        // In clean mode the unwrapped stream is returned and nothing is cached.
        if (clean) {
            return super.getInputStream();
        }

        // Return the connection's (previously created) stream.
        if (inputStream != null) {
            // The stream is cached after the first call, so the encoding is checked once and every
            // caller shares the same, possibly GZIP-wrapped, stream.
            return (inputStream);
        }

        String encoding = getContentEncoding();
        cat.debug("Response content encoding is " + encoding);

        // Only the exact lower-case value "gzip" is decompressed. "GZIP" or "x-gzip" is returned
        // unwrapped.
        if ((encoding != null) && (encoding.equals("gzip"))) {
            if (debug) {
                cat.debug("Returning response input stream wrapped in a GZIP input stream.");
                // The GZIPInputStream constructor reads the gzip header at once, so a body that is
                // not gzip fails here with an IOException.
                return inputStream = new DebugInputStream(new GZIPInputStream(super.getInputStream()), System.out);
            } else {
                return inputStream = new GZIPInputStream(super.getInputStream());
            }
        } else {
            if (debug) {
                cat.debug("Returning response input stream as-is (no GZIP).");
                // Extra input stream wrapping overhead can adversely affect
                // performance.
                return inputStream = new DebugInputStream(super.getInputStream(), System.out);
            } else {
                return inputStream = super.getInputStream();
            }
        }
    }

    private OutputStream outputStream = null;

    /**
     * {@inheritDoc}
     */
    public OutputStream getOutputStream() throws IOException {
        // In clean mode the unwrapped stream is returned and nothing is cached.
        if (clean) {
            return super.getOutputStream();
        }
        // Return the connection's (previously created) stream.
        if (outputStream != null) {
            return (outputStream);
        }

        // Only a content-encoding property set before the first call has effect, because the
        // resulting stream is cached.
        String encoding = getRequestProperty("content-encoding");

        cat.debug("Request content encoding is " + encoding);

        if ((encoding != null) && (encoding.equals("gzip"))) {
            if (debug) {
                cat.debug("Returning response output stream wrapped in a GZIP output stream.");
                return outputStream = new DebugOutputStream(new GZIPOutputStream(super.getOutputStream()), System.out);
            } else {
                // The gzip trailer is written only when the caller finishes or closes this stream.
                return outputStream = new GZIPOutputStream(super.getOutputStream());
            }
        } else {
            if (debug) {
                cat.debug("Returning response input stream as-is (no GZIP).");
                // Extra output stream wrapping overhead can affect
                // performance.
                return outputStream = new DebugOutputStream(super.getOutputStream(), System.out);
            } else {
                return outputStream = super.getOutputStream();
            }
        }
    }

    /**
     * This method returns a new client from the given URL without specifying a
     * proxy.
     * 
     * @param url
     *            an url used as the default client.
     * @return a new client using the given url and no proxy.
     */
    protected HttpClient getNewClient(URL url) throws IOException {
        // A null proxy with port -1 means no proxy. Clients made here get no socket timeout,
        // because only connect passes soTimeout.
        return new HttpClient(url, (String) null, -1);
    }

    /**
     * This method returns a new client from the given URL and proxy.
     * 
     * @param url
     *            an url used as the default client.
     * @param proxy
     *            the HTTP proxy.
     * @param port
     *            the HTTP proxy port.
     * @return a new client using the given url and proxy.
     */
    protected HttpClient getProxiedClient(URL url, String proxy, int port) throws IOException {
        // Clients made here also get no socket timeout, only the proxy settings.
        return new HttpClient(url, proxy, port);
    }
}
