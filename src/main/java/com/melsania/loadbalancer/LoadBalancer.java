package com.melsania.loadbalancer;

import org.apache.log4j.Logger;

/**
 * Abstract class extended by classes that use a platform-specific
 * implementation of the load balancer interface.
 * 
 */
public abstract class LoadBalancer
{
  private final static Logger cat = Logger.getLogger(LoadBalancer.class);
  private final static boolean debug = cat.isDebugEnabled();
  
  /** The actual interface to the load balancer. This can be null! */
  protected Instance handler;
  
  /**
   * Constructor.
   */
  protected LoadBalancer()
  {
  }

  /**
   * Initialises the load balancer handler by loading the named class.
   */
  protected void initialise()
  {
    // A blank class name leaves handler null, which makes register and unregister do nothing.
    String className = getLoadBalancerClass();
    if (className == null || className.length() == 0) {
      cat.info("No load balancer adapter Java class configured.");
    }
    else {
      try {
        // The class must be on the classpath and have an accessible no-argument constructor.
        Class clazz = Class.forName(className);
        Object instance = clazz.newInstance();
        // Checked explicitly so a wrong class is logged clearly instead of failing with a
        // ClassCastException.
        if (instance instanceof Instance) {
          // handler is assigned before its initialise runs. If that call throws, the catch resets
          // it to null, so a half-initialised handler is never used.
          handler = (Instance) instance;
          
          // URLs can be null, if they're not configured
          String url = getLoadBalancerURL();
          String identity = getServerIdentity();
          String username = getUsername();
          String password = getPassword();
          
          // Argument order is URL, identity, username, password. Amazon treats the last two as AWS
          // keys.
          handler.initialise(url, identity, username, password);
        }
        else {
          cat.error("Configured load balancer handler does not implement " + Instance.class.getName());
          handler = null;
        }
      }
      catch (Throwable e) {
        // Catching Throwable means a missing class or a failing handler disables load balancing
        // instead of stopping startup.
        cat.error("Unable to create load balancer handler: " + e.getMessage());
        handler = null;
      }
    }
  }
  
  /**
   * Gets the fully qualified class name of the class that implements the load balancer interface.
   * 
   * @return The class name; null or empty if none is configured.
   */
  protected abstract String getLoadBalancerClass();

  /**
   * Gets the URL of the load balancer. Can be null. Not used by all concrete implementations of
   * load balancer handlers.
   * 
   * @return The URL of the load balancer.
   */
  protected abstract String getLoadBalancerURL();

  /**
   * Gets the URL (or similar description) that can be used to identify this application server
   * to every load balancer instance. Can be null. Not used by all concrete implementations of
   * load balancer handlers.
   * 
   * @return The server identity. 
   */
  protected abstract String getServerIdentity();

  /**
   * Gets the optional username that the load balancer can use to log in as. Can be null.
   * Not used by all concrete implementations of load balancer handlers.
   * 
   * @return The username to use when registering. 
   */
  protected abstract String getUsername();

  /**
   * Gets the optional password to use with the load balancer registration username. Can be null.
   * Not used by all concrete implementations of load balancer handlers.
   * 
   * @return The password to use when registering. 
   */
  protected abstract String getPassword();

  /**
   * Registers the app server with the load balancer.
   */
  public void register()
  {
    // the load balancer handler can be null if it has not been configured or a
    // configuration error occurs
    if (handler != null)
      handler.register();
  }
  
  /**
   * Unregisters the app server from the load balancer.
   */
  public void unregister()
  {
    // the load balancer handler can be null if it has not been configured or a
    // configuration error occurs
    if (handler != null)
      handler.unregister();
  }
  
}
