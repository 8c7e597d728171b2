package com.melsania.config.validator;

import com.melsania.config.ConfigurationLoader;

import org.apache.log4j.Logger;

/**
 * The ConfigValidatorURL is a concrete subclass of ConfigValidatorRegexp used to
 * to validate URL configuration values.
 */
public class ConfigValidatorURL extends ConfigValidatorRegexp {

	// Private vars --------------------------------------------------------------------------

	private static final Logger cat = Logger.getLogger(ConfigValidatorURL.class);
	private static final boolean debug = cat.isDebugEnabled();

	// Constants -----------------------------------------------------------------------------

	/**
	 * A loose URL pattern: an optional protocol (http, https or ftp), an
	 * optional user name and password, the host name, an optional port
	 * separator and the remainder of the address.
	 */
	private final static String REGEXP = "((http|https|ftp)://)?" + "([a-zA-Z0-9]+([:]{1}[a-zA-Z0-9]+){0,1}[@]){0,1}"
			+ "[a-zA-Z0-9-.]+" + "[:\\d]{0,1}" + "[a-zA-Z0-9-./]+";

	// Constructors --------------------------------------------------------------------------

	/**
	 * The protected constructor bacause only the factory should know how to
	 * build a validator instance.
	 * 
	 * @param loader
	 *            the configuration loader used to set configuration parameters.
	 * @param params
	 *            ignored; the URL pattern is always used.
	 */
	protected ConfigValidatorURL(ConfigurationLoader loader, String[] params) {
		super(loader, new String[] { REGEXP });
	}
}
