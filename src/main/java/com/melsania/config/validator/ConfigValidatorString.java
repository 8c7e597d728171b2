package com.melsania.config.validator;

import com.melsania.config.ConfigurationException;
import com.melsania.config.ConfigurationLoader;

import org.apache.log4j.Logger;

/**
 * The ConfigValidatorString is a concrete subclass of ConfigValidatorBase used
 * to validate string configuration values.
 */
public class ConfigValidatorString extends ConfigValidatorBase {

	// Private vars --------------------------------------------------------------------------

	private static final Logger cat = Logger.getLogger(ConfigValidatorString.class);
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
	protected ConfigValidatorString(ConfigurationLoader loader, String[] params) {
		// No params are read. validate passes every value, including null and empty ones, straight
		// to the loader. Any failure therefore comes only from setParameter.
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
		/*
		 * Set the parameter right away for a ConfigValidatorString since there
		 * is nothing to validate.
		 */
		loader.setParameter(context, name, value);
	}
}
