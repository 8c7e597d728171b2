/*
 * Drives LoadBalancer's register and unregister against two balancer kinds chosen by class name.
 * One is an Apache type given two balancer URLs joined by "|", the other an Amazon type given an
 * ELB name. Local servers record their pool or instance list, so each test reads back what the
 * calls changed. Apache failures are logged instead of thrown, so errors() collects ERROR messages
 * from that class's logger while a call runs.
 */
package com.melsania.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.AmazonServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import standin.ApacheBalancerStandIn;
import standin.AwsStandIn;

public class LoadBalancerTest {

  /** The caller's configuration of the balancer. */
  static class Balancer extends LoadBalancer {
    final String className, url, identity;

    Balancer(String className, String url, String identity) {
      this.className = className;
      this.url = url;
      this.identity = identity;
      initialise();
    }

    protected String getLoadBalancerClass() { return className; }
    protected String getLoadBalancerURL() { return url; }
    protected String getServerIdentity() { return identity; }
    protected String getUsername() { return "AKIDEXAMPLE"; }
    protected String getPassword() { return "secret"; }
  }

  /**
   * Attaches a temporary appender to Apache's logger, runs the action, and removes the appender in
   * finally so that later tests collect nothing. It returns the rendered messages of ERROR events
   * only.
   */
  private static List<String> errors(final Runnable run) {
    final List<String> errors = new ArrayList<String>();
    AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        if (event.getLevel().toString().equals("ERROR")) errors.add(event.getRenderedMessage());
      }
      public void close() {}
      public boolean requiresLayout() { return false; }
    };
    Logger.getLogger(Apache.class).addAppender(appender);
    try {
      run.run();
    }
    finally {
      Logger.getLogger(Apache.class).removeAppender(appender);
    }
    return errors;
  }

  @Test
  public void apacheBalancersGetPutAndDelete() throws Exception {
    ApacheBalancerStandIn one = new ApacheBalancerStandIn(0);
    ApacheBalancerStandIn two = new ApacheBalancerStandIn(0);
    try {
      // With two URLs separated by "|", both pools receive the same identity, as the next asserts
      // show.
      final Balancer balancer = new Balancer("com.melsania.loadbalancer.Apache", one.url() + "|" + two.url(), "app1");
      assertTrue(errors(new Runnable() { public void run() { balancer.register(); } }).isEmpty());
      assertEquals(Collections.singleton("app1"), one.pool());
      assertEquals(Collections.singleton("app1"), two.pool());

      // Emptying the second pool makes unregister fail there only: the first pool is still
      // emptied, and one error naming the second URL is logged.
      two.pool().clear();
      List<String> errors = errors(new Runnable() { public void run() { balancer.unregister(); } });
      assertTrue(one.pool().isEmpty());
      assertEquals(1, errors.size());
      assertTrue(errors.get(0), errors.get(0).endsWith(two.url() + ": app1 is not in the pool"));
    }
    finally {
      one.stop();
      two.stop();
    }
  }

  @Test
  public void amazonRegistersThisInstanceWithElb() throws Exception {
    AwsStandIn aws = new AwsStandIn(0, "i-0abc123", "web");
    // Both properties point at the local server, which was built with the instance id and balancer
    // name; finally clears them so they do not reach other tests.
    System.setProperty(Amazon.METADATA_PROPERTY, aws.url());
    System.setProperty(Amazon.ENDPOINT_PROPERTY, aws.url());
    try {
      // For Amazon the URL argument is the balancer name and the identity is null; the registered
      // id matches the one given to the server's metadata.
      Balancer balancer = new Balancer("com.melsania.loadbalancer.Amazon", "web", null);
      balancer.register();
      assertEquals(Collections.singleton("i-0abc123"), aws.instances("web"));
      balancer.unregister();
      assertTrue(aws.instances("web").isEmpty());
      try {
        // The server knows no balancer named "nosuch", so the call throws AmazonServiceException
        // instead of logging.
        new Balancer("com.melsania.loadbalancer.Amazon", "nosuch", null).register();
        fail("registered with a balancer that does not exist");
      }
      catch (AmazonServiceException e) {
        assertEquals("LoadBalancerNotFound", e.getErrorCode());
      }
    }
    finally {
      System.clearProperty(Amazon.METADATA_PROPERTY);
      System.clearProperty(Amazon.ENDPOINT_PROPERTY);
      aws.stop();
    }
  }
}
