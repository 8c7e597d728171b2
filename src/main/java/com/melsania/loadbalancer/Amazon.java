package com.melsania.loadbalancer;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancingClient;
import com.amazonaws.services.elasticloadbalancing.model.DeregisterInstancesFromLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.RegisterInstancesWithLoadBalancerRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
* Implements load balancer registration for the Amazon Elastic Load Balancer.
* 
*/
public class Amazon
  implements Instance
{
  private final static Logger cat = Logger.getLogger(Amazon.class);
  private final static boolean debug = cat.isDebugEnabled();
  
  /**
   * System property naming the EC2 metadata service to ask for the instance ID; by default the
   * address EC2 serves it on.
   */
  public final static String METADATA_PROPERTY = "com.melsania.loadbalancer.Amazon.metadata";

  /** System property naming the ELB endpoint to send requests to; by default the SDK's own. */
  public final static String ENDPOINT_PROPERTY = "com.melsania.loadbalancer.Amazon.endpoint";

  /** Client for communicating with the Amazon ELB. */
  private AmazonElasticLoadBalancingClient elb;
  
  /** Name of the load balancer (this is actually configured as the URL). */
  private String balancerName;
  
  /** List of server instances to register (or null if the instance ID is unknown). */
  private List<com.amazonaws.services.elasticloadbalancing.model.Instance> instances;

  /**
  * Constructor.
  */
  public Amazon()
  {
  }

  /**
   * {@inheritDoc}
  */
  @Override
  public void initialise(String balancerURL, String serverURL, String accessKey, String secretKey)
  {
    // The configured "URL" is passed unchanged as the ELB load balancer name in every register and
    // unregister request.
    this.balancerName = balancerURL;

    // look up the instance ID once, as it requires a web request
    instances = getInstances();
    
    // the server URL is not used by this implementation
    BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
    // The username and password arguments of Instance.initialise are used here as the AWS access
    // key and secret key.
    elb = new AmazonElasticLoadBalancingClient(credentials);
    String endpoint = System.getProperty(ENDPOINT_PROPERTY);
    if (endpoint != null)
      elb.setEndpoint(endpoint);
    
    if (debug)
      cat.debug("Created Amazon EC2 load balancing client.");
  }
  
  /**
  * Get a list of instances of this server to register with the load balancer.
  * 
  * @return A list of Amazon EC2 instances. Can return null if the instance ID could not be read.
  */
  private List<com.amazonaws.services.elasticloadbalancing.model.Instance> getInstances()
  {
    // A null ID leaves the instance list null, and register and unregister then log an error
    // instead of sending a request.
    String instanceId = getInstanceID();
    if (instanceId == null)
      return null;

    // Fully qualified because the ELB model class shares its simple name with this package's
    // Instance interface.
    com.amazonaws.services.elasticloadbalancing.model.Instance i = new com.amazonaws.services.elasticloadbalancing.model.Instance();
    i.setInstanceId(instanceId);
    // A one-element list, built once and reused by every register and unregister request.
    List<com.amazonaws.services.elasticloadbalancing.model.Instance> instances = new ArrayList<com.amazonaws.services.elasticloadbalancing.model.Instance>();
    instances.add(i);

    return instances;
  }

  /**
   * Looks for and logs the instance ID of this VM assigned by Amazon EC2.
   * If the instance ID cannot be found, no instances will be returned and
   * the load balancer status will not be updated!
   * 
   * @return The Amazon EC2 instance ID of this VM; or null if it could not be found.
   */
  private String getInstanceID()
  {
    InputStream istr = null;
    try {
      // get the instance ID of this VM from the EC2 metadata service

      URL url = new URL(System.getProperty(METADATA_PROPERTY, "http://169.254.169.254") + "/latest/meta-data/instance-id");
      istr = url.openStream();
      Reader reader = new InputStreamReader(istr);
      BufferedReader breader = new BufferedReader(reader);

      StringBuilder buf = new StringBuilder();
      String line = null;
      // Lines are joined without separators and then trimmed. An empty body gives an empty ID
      // rather than null, so a list is still built.
      while ((line = breader.readLine()) != null) {
        buf.append(line);
      }
      String instanceId = buf.toString().trim();
      if (debug) {
        cat.debug("Got Amazon EC2 instance ID: " + instanceId);
      }

      breader.close();

      return instanceId;
    }
    catch (Throwable e) {
      // Catching Throwable means any failure, including running outside EC2, yields null and lets
      // initialise complete.
      cat.error("Unable to read this VMs Amazon EC2 instance ID: " + e.getMessage(), e);
      return null;
    }
    finally {
      try { if (istr != null) istr.close(); } catch (IOException e) { }
    }
  }
  
  /**
   * Tells the load balancer that this VM is now running and should be included in the load balancing.
   * 
   * If the instance ID was not found in initialise, the load balancer status is not updated
   * and an error is logged.
   */
  @Override
  public void register()
  {
    // The list is null when the ID lookup failed in initialise, so no request is sent.
    if (instances == null) {
      cat.error("Unable to register with load balancer " + balancerName + " as this node's instance ID is unknown. Please check previous error messages.");
      return;
    }
    
    // Exceptions thrown by the ELB client are not caught here and reach the caller.
    RegisterInstancesWithLoadBalancerRequest request = new RegisterInstancesWithLoadBalancerRequest();
    request.setLoadBalancerName(balancerName);
    request.setInstances(instances);
    
    // don't need to examine result
    elb.registerInstancesWithLoadBalancer(request);
  }

  /** 
   * Tells the load balancer that this VM is shutting down or otherwise should
   * not be included in the load balancing.
   * 
   * If the instance ID was not found in initialise, the load balancer status is not updated
   * and an error is logged.
   */
  @Override
  public void unregister()
  {
    if (instances == null) {
      cat.error("Unable to unregister with load balancer " + balancerName + " as this node's instance ID is unknown. Please check previous error messages.");
      return;
    }
    
    // Same null guard and error handling as register.
    DeregisterInstancesFromLoadBalancerRequest request = new DeregisterInstancesFromLoadBalancerRequest();
    request.setLoadBalancerName(balancerName);
    request.setInstances(instances);
    
    // don't need to examine result
    elb.deregisterInstancesFromLoadBalancer(request);
  }
}
