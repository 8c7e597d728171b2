package com.melsania.config.validator;

import com.melsania.config.ConfigurationException;

/**
 * The ConfigValidationException is thrown when a configuration parameter value
 * is not valid.
 */
public class ConfigValidationException extends ConfigurationException {

	private static final long serialVersionUID = 1L;

	public ConfigValidationException(String message) {
		super(message);
	}
}
