package com.melsania.config;

/**
 * The ConfigurationException is thrown when a configuration store cannot be
 * created, read or updated.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
