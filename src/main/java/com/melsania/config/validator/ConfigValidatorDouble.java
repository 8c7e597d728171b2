package com.melsania.config.validator;

import com.melsania.config.ConfigurationException;
import com.melsania.config.ConfigurationLoader;

import org.apache.log4j.Logger;

/**
 * The ConfigValidatorDouble is a concrete subclass of ConfigValidatorBase used
 * to validate double configuration values.
 */
public class ConfigValidatorDouble extends ConfigValidatorBase {

	// Private vars --------------------------------------------------------------------------

	private static final Logger cat = Logger.getLogger(ConfigValidatorDouble.class);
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
	protected ConfigValidatorDouble(ConfigurationLoader loader, String[] params) {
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
		// Parsing and setting share one try block. The ConfigurationException catch comes first,
		// so a failure from setParameter passes through unchanged. Without that order it would be
		// reported as a bad number.
		try {
			/*
			 * NOTE: validation could also be performed asynchronously, for
			 * example, by periodically downloading a file or sending a message.
			 * In that case, the configuration loader could be subclassed to
			 * defer parameter setting until the document has been downloaded or
			 * the response is received.
			 */
			Double.parseDouble(value);

			// Value valid. Set the parameter to complete loading.
			loader.setParameter(context, name, value);
		} catch (ConfigurationException e) {
			// Rethrow any configuration exception thrown from setParameter call
			// above.
			throw e;
		} catch (Throwable e) {
			// This covers a null value and any text Double.parseDouble rejects. Surrounding
			// whitespace, "1e3", "NaN" and "Infinity" are accepted. The original string is stored,
			// not the parsed double.
			throw new ConfigValidationException(value + " is not a valid number!");
		}
	}
}
