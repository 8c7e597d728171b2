package com.melsania.config.validator;

import com.melsania.config.ConfigurationException;

/**
 * The ConfigValidator interface defines the contract to be used by classes that 
 * validate the value of a configuration parameter.
 */
public interface ConfigValidator {

    // Public methods ------------------------------------------------------------------------
    
    /**
     * The validate method is called to perform any validation or transformation required on
     * the configuration parameter value.  If the given value is acceptable, it will be set
     * using the ConfigurationLoader.  If not, an ConfigurationException will be thrown.
     * 
     * @param   context     the configuration context.
     * @param   name        the parameter name.
     * @param   value       the parameter value.
     */
    void validate(String context, String name, String value) throws ConfigurationException;
}
