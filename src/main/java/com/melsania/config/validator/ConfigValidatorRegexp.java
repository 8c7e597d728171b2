package com.melsania.config.validator;

import com.melsania.config.ConfigurationException;
import com.melsania.config.ConfigurationLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * The ConfigValidatorRegexp is a concrete subclass of ConfigValidatorBase used
 * to to validate a configuration value given a set of regular expressions.
 */
public class ConfigValidatorRegexp extends ConfigValidatorBase {

	// Private vars --------------------------------------------------------------------------

	private static final Logger cat = Logger.getLogger(ConfigValidatorRegexp.class);
	private static final boolean debug = cat.isDebugEnabled();

	/**
	 * All params are joined with bars, so {"a+", "b\\d"} gives "a+|b\\d". The string is built once
	 * but compiled again on every validate call.
	 */
	private String regexp;

	// Constructors --------------------------------------------------------------------------

	/**
	 * The protected constructor bacause only the factory should know how to
	 * build a validator instance.
	 * 
	 * @param loader
	 *            the configuration loader to use to set the parameter.
	 * @param params
	 *            the list of regular expressions forming the validator; they
	 *            are joined as alternatives.
	 */
	protected ConfigValidatorRegexp(ConfigurationLoader loader, String[] params) {
		super(loader, params);
		StringBuilder buf = new StringBuilder();
		// Parameters are not grouped, so an anchor inside one applies only to its own alternative.
		// With no parameters the result is the empty pattern, which only an empty value matches.
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				buf.append('|');
			}
			buf.append(params[i]);
		}
		this.regexp = buf.toString();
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
		 * Compile the combined regular expression.
		 */
		Pattern pattern;
		try {
			if (debug) {
				cat.debug("Testing value [" + value + "] against " + regexp);
			}
			// A syntax error is logged and reported as a validation failure. A bad specification
			// therefore shows up only when a value is checked.
			pattern = Pattern.compile(this.regexp);
		} catch (PatternSyntaxException e) {
			cat.error("Error compiling regular expression: " + regexp + " : " + e.getMessage(), e);
			throw new ConfigValidationException("System error: Unable to validate value '" + value
					+ "' against regular expression: " + regexp);
		}

		try {
			Matcher matcher = pattern.matcher(value);
			// matches() requires the whole value to fit the expression, not just a part of it.
			if (!matcher.matches()) {
				throw new ConfigValidationException(value + " is not a valid value for " + name);
			}
		} catch (Throwable e) {
			// This also catches the mismatch exception thrown just above and the error from a null
			// value. Both are logged as errors and rethrown with the same message.
			cat.error("Error applying regular expression: " + e.getMessage(), e);
			throw new ConfigValidationException(value + " is not a valid value for " + name);
		}

		/*
		 * NOTE: For example, validation could also be performed asynchronously
		 * by periodically downloading a file or sending a message. In that
		 * case, the configuration loader could be subclassed to defer parameter
		 * setting until the document has been downloaded or the response is
		 * received.
		 */
		// Value valid. Set the parameter to complete loading.
		try {
			loader.setParameter(context, name, value);
		} catch (ConfigurationException e) {
			// Rethrow any configuration exception thrown from setParameter call
			// above.
			throw e;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// This shows only the first parameter, not the joined expression.
		return super.toString() + "[" + (params.length > 0 ? params[0] : "") + "]";
	}
}
