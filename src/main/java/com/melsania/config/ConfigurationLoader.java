package com.melsania.config;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Interface used to access configuration information from some backing-store.
 */
public interface ConfigurationLoader
{
	public ConfigurationLoader getParent();

	public void setParent(String uri)
		throws ConfigurationException;

	public String getURI();

	/**
	 * Whether or not this loader is in read-only mode. The loader's
	 * underlying content will not be modified if so.
	 *
	 * @return the read-only mode state
	 */
	public boolean isReadOnly();

	/**
	 * Cause the loader to reload its cache of parameters.
	 *
	 * @throws ConfigurationException
	 */
	public void reload()
		throws ConfigurationException;

	/**
	 * Takes the name first and the context second, the reverse of the setParameter and
	 * removeParameter forms.
	 */
	public boolean isLocalParameter(String name, String context);

	/**
	 * Has anything changed that requires the configuration data to be re-loaded?
	 * <P>
	 * This is as opposed to a full re-load from the initial source of the configuration data
	 *
	 * @return true if anything has changed and the configuration data needs to be re-loaded, otherwise false
	 */
	public boolean isRefreshRequired();

	public String getParameter(String name);

	public String getParameter(String name, String context);

	public void setParameter(String key, String value)
		throws ConfigurationException;

	/**
	 * The JDBC loader stores a null or empty context under "##DEFAULT##CONTEXT##", so both refer
	 * to the same entry.
	 */
	public void setParameter(String context, String name, String value)
		throws ConfigurationException;

	public void removeParameter(String name)
		throws ConfigurationException;

	/**
	 * In the JDBC loader, removing a name with no stored row completes without error.
	 */
	public void removeParameter(String context, String name)
		throws ConfigurationException;

	public Iterator<String> getContexts()
		throws ConfigurationException;

	public Iterator<String> getParameters()
		throws ConfigurationException;

	public Iterator<String> getParameters(String context)
		throws ConfigurationException;

	public void migrateTo(ConfigurationLoader loader)
		throws ConfigurationException;

	public Document getConfigurationAsDocument()
		throws ConfigurationException;

	public void dumpTo(ConfigurationLoader loader)
		throws ConfigurationException;

	public Map<String, String> getMap(String context);
}
