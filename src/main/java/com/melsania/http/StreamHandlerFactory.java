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
		// Only http gets the StreamHandler with the timeout; null leaves every other protocol,
		// https included, to the JVM's own handler.
		return "http".equalsIgnoreCase(protocol) ? new StreamHandler(soTimeout) : null;
	}
}
