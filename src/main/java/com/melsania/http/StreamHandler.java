package com.melsania.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

import sun.net.www.protocol.http.Handler;

/**
 * A StreamHandler is an HTTP handler implementation that extends the sun.net.www.protocol.http.Handler class. 
 * 
 * @see HttpClient
 */
public class StreamHandler extends Handler {

    // Private vars --------------------------------------------------------------------------
    
    private static Logger cat = Logger.getLogger(StreamHandler.class);
    private static boolean debug = cat.isDebugEnabled();
    
    private int soTimeout = 0;
    
    // Constructor ---------------------------------------------------------------------------
    
    public StreamHandler(int soTimeout) {
        super();
        this.soTimeout = soTimeout;
        cat.debug("Creates new StreamHandler with timeout " + soTimeout);
    }
    
    // Protected methods ---------------------------------------------------------------------

    /**
     * This method supplies the HttpURLConnection used by this handler. The
     * HttpURLConnection connection is responsible for creating the underlying
     * HttpClient which does the work for this handler.
     * 
     * @param url
     *            the URL used to obtain the connection.
     * @return a new HttpURLConnection.
     */
    protected URLConnection openConnection(URL url) throws IOException {
        // Each connection gets this handler's timeout. connect reads the proxy back through
        // getProxy and getProxyPort.
        return new HttpURLConnection(url, this, soTimeout);
    }
    
    protected String getProxy() {
        // proxy and proxyPort are inherited from Handler. These accessors expose them to
        // HttpURLConnection in this package.
        return this.proxy;
    }
    
    protected int getProxyPort() {
        return this.proxyPort;
    }
}
