package com.melsania.http;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * An HttpClient is an extension of the HttpClient sun.net.www.http.HttpClient
 * class. The HttpClient extension sets a socket read timeout, reduced by the
 * time taken to connect.
 * 
 * @see HttpURLConnection
 */
public class HttpClient extends sun.net.www.http.HttpClient {

	// Private vars --------------------------------------------------------------------------

	private static Logger cat = Logger.getLogger(HttpClient.class);
	private static boolean debug = cat.isDebugEnabled();

	/**
	 * The superclass constructor connects, so doConnect runs before this class's constructor
	 * body: neither field has an initialiser, which would wipe what doConnect set.
	 */
	private Socket socket;

	/**
	 * The value is in milliseconds. 0 means no timeout is applied by this class, and the socket
	 * keeps whatever it had.
	 */
	private int soTimeout;

	// Constructor ---------------------------------------------------------------------------

	/**
	 * Constructs a new instance of this class.
	 * 
	 * @param url
	 *            the URL of the client.
	 * @param proxy
	 *            the address of the HTTP proxy.
	 * @param proxyPort
	 *            the port of the HTTP proxy.
	 * @param soTimeout
	 *            the SO timeout (interval of time) for the Socket.
	 */
	public HttpClient(URL url, String proxy, int proxyPort, int soTimeout) throws IOException {
		super(url, proxy, proxyPort);
		// The socket connected inside super(), before the timeout was known: apply it now.
		setSoTimeout(soTimeout);
		cat.debug("Created new HttpClient with timeout " + soTimeout);
	}

	/**
	 * Constructs a new instance of this class with no SO timeout specified.
	 * 
	 * @param url
	 *            the URL of the client.
	 * @param proxy
	 *            the address of the HTTP proxy.
	 * @param proxyPort
	 *            the port of the HTTP proxy.
	 */
	public HttpClient(URL url, String proxy, int proxyPort) throws IOException {
		super(url, proxy, proxyPort);
		this.soTimeout = 0;
		cat.debug("Creates new HttpClient with timeout undefined");
	}

	/**
	 * Constructs a new instance of this class with no proxy and no SO timeout
	 * specified.
	 * 
	 * @param url
	 *            the URL of the client.
	 */
	public HttpClient(URL url) throws IOException {
		super(url, (String) null, -1);
		this.soTimeout = 0;
		cat.debug("Creates new HttpClient with timeout undefined");
	}

	// Public methods ------------------------------------------------------------------------

	/**
	 * Sets the Socket SO_TIMEOUT value to the specified value in milliseconds.
	 * A 0 setting means that the Socket does not time out (infinite timeout
	 * interval).
	 * 
	 * @param soTimeout
	 *            the SO_TIMEOUT value to be set on the underlying socket.
	 */
	public void setSoTimeout(int soTimeout) {
		int oldSoTimeout = this.soTimeout;

		// Before doConnect runs, the new value is only stored and is applied at connect time. A
		// value of 0 or less is stored but never sent to an existing socket.
		this.soTimeout = soTimeout;
		try {
			// If socket is not connected, then this is not effective.
			if (socket != null && soTimeout > 0) {
				socket.setSoTimeout(soTimeout);
			}
		} catch (Exception e) {
			// The failure is only logged at debug level. The field keeps the new value even though
			// the socket may still have the old one.
			cat.debug("Unable to reset SO timeout from " + oldSoTimeout + " to " + soTimeout);
		}
	}

	/**
	 * Gets the Socket SO_TIMEOUT value in milliseconds. A 0 setting means that
	 * the Socket does not time out (infinite timeout interval).
	 * 
	 * @return the SO_TIMEOUT setting for this Socket.
	 */
	public int getSoTimeout() {
		return this.soTimeout;
	}

	/**
	 * This method connects to the socket. The resulting value (for setting
	 * timeout) is the HTTP request timeout less any time required to connect.
	 * 
	 * A timeout of zero is interpreted as an infinite timeout.
	 * 
	 * @param address
	 *            the address to connect to.
	 * @param port
	 *            the port to connect to.
	 * @return the connected socket.
	 * @throws IOException
	 *             if an error occurs connecting the socket.
	 */
	protected Socket doConnect(String address, int port) throws IOException, UnknownHostException, SocketException {

		cat.debug("Setting socket connect timeout to " + this.soTimeout + " before connect.");
		// Record start time
		long start = System.currentTimeMillis();

		// The connect time is measured around the superclass call so that the read timeout can be
		// shortened by it.
		socket = super.doConnect(address, port);

		// Record stop time
		long stop = System.currentTimeMillis();
		// For example, a soTimeout of 5000 and a 1200 ms connect leave 3800 ms for the request.
		// The cast to int assumes the connect took less than Integer.MAX_VALUE milliseconds.
		long duration = stop - start;

		// Adjust the socket timeout.
		int newSoTimeout = this.soTimeout - (int) duration;

		cat.debug("Connect completed in " + duration + "ms");

		// If the connect used up the whole budget, or soTimeout is 0, the socket timeout is left
		// unchanged.
		if (newSoTimeout > 0) {
			cat.debug("Now setting socket SO timeout to " + newSoTimeout + " before send.");
			socket.setSoTimeout(newSoTimeout);
		}
		return socket;
	}
}
