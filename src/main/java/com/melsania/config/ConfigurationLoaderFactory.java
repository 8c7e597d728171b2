/*
 * Creates configuration loaders from URIs by picking a loader class from the URI prefix and
 * calling its public (ConfigurationLoaderFactory, String) constructor. The shared instance
 * registers the built-in prefixes, then adds or replaces entries from a properties resource named
 * relative to this class's package, each entry mapping a prefix to a class name. Every call builds
 * a new loader with no caching, and base loaders use this same factory to create their parents.
 */
package com.melsania.config;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigurationLoaderFactory 
{
  private final static Logger cat = Logger.getLogger(ConfigurationLoaderFactory.class);
  private final static boolean debug = cat.isDebugEnabled();
  
  private final static String EXTENSION_FILE = "melsania-config-loader.properties";
  
  private static ConfigurationLoaderFactory singleton = null;
  
  /**
   * Creates the one shared instance on first use, checking again under the class lock so two first
   * callers do not both build it.
   */
  public static ConfigurationLoaderFactory getInstance()
  {
    if(singleton == null)
    {
      synchronized(ConfigurationLoaderFactory.class)
      {
        if(singleton == null)
        {
          singleton = new ConfigurationLoaderFactory();
        }
      }
    }
    
    return singleton;
  }
  
  protected final Map<String, Class> loaders = Collections.synchronizedMap(new HashMap<String, Class>());
  
  protected ConfigurationLoaderFactory()
  {
    // The jdbc, tomcat and jboss prefixes all map to the same loader class.
    loaders.put("file", ConfigurationFileLoader.class);
    loaders.put("jdbc", ConfigurationJDBCLoader.class);
    loaders.put("tomcat", ConfigurationJDBCLoader.class);
    loaders.put("jboss", ConfigurationJDBCLoader.class);
    
    // A missing resource makes getResourceAsStream return null and Properties.load throw, which
    // reaches the outer catch and only logs at debug level. A bad class name for one entry is
    // logged, and the other entries still register.
    try
    {
      Properties properties = new Properties();
      InputStream extensions = ConfigurationLoaderFactory.class.getResourceAsStream(EXTENSION_FILE);
      properties.load(extensions);
      extensions.close();
      
      Iterator prefixes = properties.keySet().iterator();
      while(prefixes.hasNext())
      {
        String prefix = (String) prefixes.next();
        if(prefix == null) continue;
        
        String clazz = (String) properties.get(prefix);
        if(clazz == null) continue;
        
        try
        {
          register(prefix, clazz);
        }
        catch(Throwable e)
        {
          cat.error(e.getMessage(), e);
        }
      }
    }
    catch(Throwable e)
    {
      if(debug)
      {
        cat.debug("Not loading custom configuration loaders: " + e.getMessage(), e);
      }
    }
  }
  
  /**
   * Any earlier entry for the prefix is replaced, and any failure to load the class becomes a
   * ConfigurationException.
   */
  protected final void register(String prefix, String classname) throws ConfigurationException
  {
    try
    {
      Class clazz = Class.forName(classname);
      loaders.put(prefix, clazz);
    }
    catch(Throwable e)
    {
      throw new ConfigurationException("Unable to use " + classname + " as a configuration loader: " + e.getMessage(), e);
    }
  }
  
  public ConfigurationLoader getConfigurationLoader(String uri) throws ConfigurationException
  {
    if(uri == null)
    {
      throw new ConfigurationException("No URI defined for configuration store!");
    }
    
    // The prefix is the text before the first colon, or the whole URI when there is none:
    // "jdbc:x:y" gives "jdbc", and "file" gives "file".
    int colon = uri.indexOf(':');
    String prefix = colon < 0 ? uri : uri.substring(0, colon);
    
    Class clazz = (Class) loaders.get(prefix);
    if(clazz == null)
    {
      throw new ConfigurationException("Unsupported configuration URI specified: " + uri);
    }
    
    try
    {
      Class[] paramtypes = new Class[] {ConfigurationLoaderFactory.class, String.class};
      // getConstructor finds only public constructors, so a registered class without a public
      // (factory, String) constructor fails here. Exceptions thrown by the constructor itself are
      // wrapped as well.
      Constructor constructor = clazz.getConstructor(paramtypes);
      Object[] paramvalues = new Object[] {this, uri};
      
      return (ConfigurationLoader) constructor.newInstance(paramvalues);
    }
    catch(Throwable e)
    {
      throw new ConfigurationException("Unable to create configuration loader " + e.getMessage(), e);
    }
  }
}
