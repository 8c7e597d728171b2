package com.melsania.config.validator;

import com.melsania.config.ConfigurationException;
import com.melsania.config.ConfigurationLoader;

import org.apache.log4j.Logger;

/**
 * The ConfigValidatorFactory is a singleton class that creates configuration
 * parameter validators from a type specification of the form: <code>
 * type:param1|param2|param3...
 * </code>
 */
public class ConfigValidatorFactory {

	// Private vars --------------------------------------------------------------------------

	private static final Logger cat = Logger.getLogger(ConfigValidatorFactory.class);
	private static final boolean debug = cat.isDebugEnabled();

	/**
	 * The instance is created lazily by getInstanceSync. The factory holds no state, so every
	 * caller gets the same behaviour from it.
	 */
	private static ConfigValidatorFactory singleton = null;

	// Private constructors ------------------------------------------------------------------

	/**
	 * The private constructor bacause only the static getInstance method can be
	 * used to create instances of this class.
	 */
	private ConfigValidatorFactory() {

	}

	// Static synchronized methods -----------------------------------------------------------

	private static synchronized ConfigValidatorFactory getInstanceSync() {
		if (singleton != null) {
			return (singleton);
		} else {
			return (singleton = new ConfigValidatorFactory());
		}
	}

	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return The singleton instance of this class.
	 */
	public static ConfigValidatorFactory getInstance() {
		// This is the unsynchronized path. Only when no instance is seen yet does the call go
		// through getInstanceSync, which checks again under the lock before assigning.
		if (singleton != null) {
			return (singleton);
		} else {
			return (getInstanceSync());
		}
	}

	// Factory methods -----------------------------------------------------------------------

	/**
	 * The newConfigValidator creates a new instance of ConfigValidator
	 * according to the given type specification. The type specification takes
	 * the form <code>type:param1|param2|regexp1</code> where <code>type</code>
	 * is the short name of any of the validator types (i.e., string) and
	 * everything after the colon is an optional list of parameters specific
	 * to the validator type.
	 * 
	 * If the type attribute is missing, a ConfigValidatorString validator is
	 * assumed.
	 * 
	 * @param loader
	 *            the configuration loader to use to set the parameter.
	 * @param type
	 *            the type specification from the configuration metadata
	 *            document.
	 */
	public ConfigValidator newConfigValidator(ConfigurationLoader loader, String type) throws ConfigValidationException {
		/*
		 * This method is intended to be called for each configParam tag so we
		 * return a new ConfigValidatorString if the given string was null.
		 */
		if ((type == null) || (type.length() == 0)) {
			// A null or empty specification falls back to a string validator with no parameters,
			// which passes any value to the loader.
			return new ConfigValidatorString(loader, new String[] {});
		}

		/* Split the type from its optional parameter list */
		int colon = type.indexOf(':');
		// Without a colon, the whole specification is the type name, for example "integer".
		if (colon < 0) {
			return create(loader, type, new String[] {});
		} else {
			String id = type.substring(0, colon);
			String params = type.substring(colon + 1);
			// For example, "list:a|b|c" gives type "list" and params {"a", "b", "c"}. split takes
			// a regular expression, so the bar is escaped. Trailing empty entries are dropped, but
			// "regexp:" still yields one empty parameter.
			return create(loader, id, params.split("\\|"));
		}
	}

	/**
	 * The create method creates instances of configuration parameter validator
	 * classes based on the given type.
	 * 
	 * @param loader
	 *            the configuration loader to use to set the parameter.
	 * @param type
	 *            the type of configuration parameter validator to create.
	 * @param params
	 *            the parameters to be used by the validator.
	 */
	private ConfigValidator create(ConfigurationLoader loader, String type, String[] params)
			throws ConfigValidationException {

		if (debug) {
			cat.debug("Validating using type: " + type);
		}

		// Type names are matched exactly and case-sensitively. An unknown name such as "Integer"
		// reaches the exception below.
		if ("boolean".equals(type))
			return new ConfigValidatorBoolean(loader, params);
		if ("double".equals(type))
			return new ConfigValidatorDouble(loader, params);
		if ("integer".equals(type))
			return new ConfigValidatorInteger(loader, params);
		if ("list".equals(type))
			return new ConfigValidatorList(loader, params);
		if ("regexp".equals(type))
			return new ConfigValidatorRegexp(loader, params);
		if ("string".equals(type))
			return new ConfigValidatorString(loader, params);
		if ("url".equals(type))
			return new ConfigValidatorURL(loader, params);

		throw new ConfigValidationException("System error: Unable to create configuration validator using type: "
				+ type);
	}

	// Public methods ------------------------------------------------------------------------

	/**
	 * The validate method validates the value of a configuration parameter
	 * according to the given parameter specification.
	 * 
	 * @param loader
	 *            the configuration loader to use to set the parameter.
	 * @param spec
	 *            the parameter type specification.
	 * @param context
	 *            the parameter context.
	 * @param name
	 *            the parameter name.
	 * @param value
	 *            the value to be validated.
	 * 
	 * @throws ConfigurationException
	 *             if there is a problem with the value given for the parameter.
	 */
	public void validate(ConfigurationLoader loader, String spec, String context, String name, String value)
			throws ConfigurationException {
		// A new validator is built for every call, and nothing is cached between parameters.
		ConfigValidator validator = newConfigValidator(loader, spec);
		if (debug) {
			cat.debug("Validating " + value + " using " + validator.toString());
		}
		validator.validate(context, name, value);
	}
}
