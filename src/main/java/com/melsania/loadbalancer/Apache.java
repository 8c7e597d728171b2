package com.melsania.loadbalancer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * Registers this server instance with one or more Apache
 * load balancer instances by sending HTTP PUT (register) or
 * DELETE (unregister) requests, and reads the JSON status response.
 * <p>
 * Multiple load balancers can be supported by providing a pipe separated list
 * of load balancer URLs.
 * 
 */
public class Apache
  implements Instance
{
  private final static Logger cat = Logger.getLogger(Apache.class);
  private final static boolean debug = cat.isDebugEnabled(); 
  
  /** The load balancer URLs to send notifications to. A pipe separator ('|') is used to parse this string into load balancer URLs. */
  private String[] balancerURLs;
  
  /** The URL fragment sent to all load balancers to identify this server. */
  private String serverURL = null;
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void initialise(String balancerURL, String serverURL, String username, String password)
  {
    // A blank URL leaves both balancerURLs and serverURL null, so register and unregister only log
    // and return.
    if (balancerURL == null || balancerURL.length() == 0) {
      cat.error("Cannot register with load balancer, as the Apache load balancer URL is not configured!");
      this.balancerURLs = null;
    }
    else {
      if (balancerURL.indexOf('|') > -1)
        this.balancerURLs = balancerURL.split("\\|");
      else
        this.balancerURLs = new String[] {balancerURL};
      
      this.serverURL = serverURL;
    }
  }
  
  /**
  * Tells all Apache load balancer instances that there is a new application server instance to add to the pool.
  */
  @Override
  public void register()
  {
    cat.info("Registering with load balancers...");
    
    if (balancerURLs == null) {
      cat.info("No load balancer URLs configured.");
      return;
    }
    
    // send returns one response per balancer URL in the same order, so status[i] always belongs to
    // balancerURLs[i].
    String[] response = send("PUT");
    
    String[] status = getStatus(response);
    for (int i=0; i<status.length; i++) {
      // Only an exact, case-sensitive "Success" counts as success.
      if (!"Success".equals(status[i]))
        // the JSON object contains an error message in a 'Status' attribute
        cat.error("Error registering with load balancer " + balancerURLs[i] + ": " + status[i]);
      else
        cat.info("Successfully registered with load balancer " + balancerURLs[i]);
    }
  }

  /**
  * Tells all Apache load balancer instances that there is an application server in the pool which is being shut down.
  */
  @Override
  public void unregister()
  {
    cat.info("Un-registering from load balancers...");
    
    if (balancerURLs == null) {
      cat.info("No load balancer URLs configured.");
      return;
    }
    
    String[] response = send("DELETE");
    
    String[] status = getStatus(response);
    for (int i=0; i<status.length; i++) {
      if (!"Success".equals(status[i]))
        // the JSON object contains an error message in a 'Status' attribute
        cat.error("Error un-registering with load balancer " + balancerURLs[i] + ": " + status[i]);
      else
        cat.info("Successfully un-registered with load balancer " + balancerURLs[i]);
    }
  }

  /**
   * Checks the response status and returns the value in the Status attribute.
   * @param response JSON strings, one per load balancer.
   * @return The value of the JSON attribute "Status" or an error message if no such value exists.
   */
  private String[] getStatus(String[] response)
  {
    // Parse failures become status messages rather than exceptions, so every balancer still gets
    // reported.
    String[] status = new String[response.length];
    for (int i=0; i<response.length; i++) {
      if (debug)
        cat.debug("Load balancer JSON response: " + response[i]);
      try {
        JSONObject json = JSONObject.fromObject(response[i]);
        Object object = json.get("Status");
        // A Status that is missing or not a string, such as a number, is treated as absent.
        if ((object != null) && (object instanceof String))
          status[i] = (String)object;
        else
          status[i] = "No status in response";
      }
      catch (JSONException e) {
        cat.error("Error parsing load balancer response to JSON: " + e.getMessage(), e);
        status[i] =  "Error parsing data into JSON: " + e.getMessage();
      }
    }

    return status;
  }

  /**
  * Sends a HTTP request with the specified method to all registered load balancers.
  * Used to obtain status information.
  */
  private String[] send(String method)
  {
    // Every entry ends up as a JSON-style string: either the 200 response body or a built
    // {"Status": ...} object, so getStatus reports all failures the same way.
    String[] status = new String[balancerURLs.length];
    
    for (int i=0; i<balancerURLs.length; i++) {
  
      StringBuilder buf = new StringBuilder();
      buf.append(balancerURLs[i]);
      if (!balancerURLs[i].endsWith("/"))
         buf.append("/");
      buf.append(serverURL);
      
      if (debug)
        cat.debug("Sending HTTP " + method + " " + buf.toString() + " to Apache load balancer");
      
      try {
        URL url = new URL(buf.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // Output must be enabled before the body can be written, for both PUT and DELETE.
        conn.setDoOutput(true);
        conn.setRequestMethod(method);
  
        OutputStream ostr = null;
        try {
          // send a small placeholder request body
          ostr = conn.getOutputStream();
          ostr.write("{ \"Request\" : \"empty\" } ".getBytes("UTF-8"));
          ostr.flush();
        }
        catch (Throwable e) {
          // ignored; the response code is checked below
        }
        finally {
          if (ostr != null)
            ostr.close();
        }
  
        // Only 200 counts as a response to read. Any other code, including other 2xx codes,
        // becomes an error status.
        int code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
          // OK, read the JSON response body
          
          InputStream istr = null;
  
          // close the reader if it was created, otherwise the raw stream
          Reader reader = null;
  
          try {
            istr = conn.getInputStream();
            reader = new InputStreamReader(istr, "UTF-8");
            reader = new BufferedReader(reader);
  
            StringBuilder body = new StringBuilder(8192);
  
            BufferedReader breader = (BufferedReader) reader;
            String line = null;
            // Lines are rejoined with CRLF, which the JSON parser treats as whitespace.
            while ((line = breader.readLine()) != null) {
              body.append(line);
              body.append('\r');
              body.append('\n');
            }
  
            status[i] = body.toString();
          }
          finally {
            // Closing the BufferedReader also closes the wrapped stream, so the raw stream is
            // closed only if no reader was made.
            if (reader != null)
              reader.close();
            else if (istr != null)
              istr.close();
          }
        }
        else {
          // error
          status[i] =  "{ \"Status\" : \"Response error code " + code + "\" }";
        }
      }
      catch (Throwable e) {
        cat.error("Error communicating with load balancer: " + e.getMessage(), e);
        // Double quotes in the message become single quotes, so the built status string still
        // parses as JSON.
        if (e.getMessage() != null)
          status[i] =  "{ \"Status\" : \"Response error code " + e.getMessage().replace('"', '\'') + "\" }";
        else
          status[i] =  "{ \"Status\" : \"Response error code null\" }";
      }
    }
    return status;
  }
  
}
