package com.melsania.config.validator;

import com.melsania.config.ConfigurationException;
import com.melsania.config.ConfigurationLoader;

import org.apache.log4j.Logger;

/**
 * The ConfigValidatorBoolean is a concrete subclass of ConfigValidatorBase used
 * to validate boolean configuration values.
 */
public class ConfigValidatorBoolean extends ConfigValidatorBase {

	// Private vars --------------------------------------------------------------------------

	private static final Logger cat = Logger.getLogger(ConfigValidatorBoolean.class);
	private static final boolean debug = cat.isDebugEnabled();

	// Constructors --------------------------------------------------------------------------

	/**
	 * The protected constructor bacause only the factory should know how to
	 * build a validator instance.
	 * 
	 * @param loader
	 *            the configuration loader to use to set the parameter.
	 * @param params
	 *            the parameters to be used by this validator.
	 */
	protected ConfigValidatorBoolean(ConfigurationLoader loader, String[] params) {
		super(loader, params);
	}

	// Public methods ------------------------------------------------------------------------

	/**
	 * The validate method is called to validate the value of the configuration
	 * parameter.
	 * 
	 * If the value is not acceptable, a ConfigValidationException should be
	 * thrown. Otherwise, the given configuration loader should be used to set
	 * the configuration parameter.
	 * 
	 * @param context
	 *            the context used to lookup the configuration parameter.
	 * @param name
	 *            the configuration parameter name.
	 * @param value
	 *            the configuration parameter value.
	 * 
	 * @throws ConfigValidationException
	 *             if the parameter value is not valid.
	 * @throws ConfigurationException
	 *             if the parameter cannot be set for any other reason.
	 */
	public void validate(String context, String name, String value) throws ConfigurationException {

		// Only the exact lower-case strings "true" and "false" pass, so "TRUE", " true" and null
		// are rejected. Comparing from the literal side means a null value is rejected without a
		// NullPointerException.
		if ("true".equals(value) == false && "false".equals(value) == false) {
			throw new ConfigValidationException(value + " must be 'true' or 'false'.");
		}

		// This line is reached only for an accepted value, so this validator never hands the
		// loader anything but "true" or "false".
		loader.setParameter(context, name, value);
	}
}
