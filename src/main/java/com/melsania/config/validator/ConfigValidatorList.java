package com.melsania.config.validator;

import com.melsania.config.ConfigurationException;
import com.melsania.config.ConfigurationLoader;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The ConfigValidatorList is a concrete subclass of ConfigValidatorBase used
 * to validate configuration values that must be one of a list of values.
 */
public class ConfigValidatorList extends ConfigValidatorBase {

	// Private vars --------------------------------------------------------------------------

	private static final Logger cat = Logger.getLogger(ConfigValidatorList.class);
	private static final boolean debug = cat.isDebugEnabled();

	// Constructors --------------------------------------------------------------------------

	/**
	 * The protected constructor bacause only the factory should know how to
	 * build a validator instance.
	 * 
	 * @param loader
	 *            the configuration loader to use to set the parameter.
	 * @param params
	 *            the values accepted by this validator.
	 */
	protected ConfigValidatorList(ConfigurationLoader loader, String[] params) {
		super(loader, params);
	}

	// Public methods ------------------------------------------------------------------------

	/**
	 * The validate method is called to validate the value of the configuration
	 * parameter.
	 * 
	 * If the value is not one of the listed values, a ConfigValidationException
	 * is thrown. Otherwise, the given configuration loader is used to set the
	 * configuration parameter.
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
		if (!Arrays.asList(params).contains(value)) {
			throw new ConfigValidationException(value + " is not one of " + Arrays.toString(params));
		}
		if (debug) {
			cat.debug(value + " is one of " + Arrays.toString(params));
		}

		// Value valid. Set the parameter to complete loading.
		loader.setParameter(context, name, value);
	}
}
