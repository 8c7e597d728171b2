package com.melsania.loadbalancer;

/**
 * Interface which defines methods needed to register/deregister servers
 * with a load balancer.
 * 
 */
public interface Instance
{
  /**
   * Initialises the load balancer.
   * 
   * @param balancerURL Optional URL of the load balancer (there can be multiple).
   * @param serverURL Optional URL of the server being added to the load balancer.
   * @param username Optional username to login to the load balancer as (if needed).
   * @param password Optional password associated with the username (if needed).
   */
  void initialise(String balancerURL, String serverURL, String username, String password);
  
  /**
   * Tells the load balancer that this VM is now running and should
   * be included in the load balancing.
   */
  void register();

  /** 
   * Tells the load balancer that this VM is shutting down or otherwise should
   * not be included in the load balancing.
   */
  void unregister();

}
