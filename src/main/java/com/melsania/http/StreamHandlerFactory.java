package com.melsania.http;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.apache.log4j.Logger;

/**
 * Creates a StreamHandler with the configured socket timeout for every
 * protocol.
 */
public class StreamHandlerFactory implements URLStreamHandlerFactory {

	private static Logger cat = Logger.getLogger(StreamHandlerFactory.class);
	private static boolean debug = cat.isDebugEnabled();

	private int soTimeout;

	public StreamHandlerFactory(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public URLStreamHandler createURLStreamHandler(String protocol) {
		// The protocol is ignored, so every protocol gets an HTTP StreamHandler with the same
		// timeout.
		return new StreamHandler(soTimeout);
	}
}
