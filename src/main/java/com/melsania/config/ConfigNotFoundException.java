package com.melsania.config;

/**
 * The ConfigNotFoundException is thrown when a configuration parameter cannot
 * be found.
 */
public class ConfigNotFoundException extends ConfigurationException {

	private static final long serialVersionUID = 1L;

	public ConfigNotFoundException(String message) {
		super(message);
	}
}
