package com.melsania.config.validator;

import com.melsania.config.ConfigurationException;
import com.melsania.config.ConfigurationLoader;

import org.apache.log4j.Logger;

/**
 * The ConfigValidatorBase is an abstract class from which all configuration
 * parameter validator classes should extend.
 */
abstract public class ConfigValidatorBase implements ConfigValidator {

	// Private vars --------------------------------------------------------------------------

	private static final Logger cat = Logger.getLogger(ConfigValidatorBase.class);
	private static final boolean debug = cat.isDebugEnabled();

	/**
	 * Subclasses call setParameter on this loader only after a value has passed their check. The
	 * constructor stores the loader as given.
	 */
	protected ConfigurationLoader loader = null;
	/**
	 * This array is kept as given, without copying. It may be empty, because the factory passes an
	 * empty array when the type specification has no parameter list.
	 */
	protected String[] params;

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
	protected ConfigValidatorBase(ConfigurationLoader loader, String[] params) {
		this.loader = loader;
		this.params = params;
	}

	// Public methods ------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public abstract void validate(String context, String name, String value) throws ConfigurationException;
}
