/*
 * Starts an embedded Jetty server on a system-chosen port with one servlet, sends it a GET, and
 * reads the servlet's printed reply. The reply shows that RequestHolder sees no request before
 * bindRequest, sees one after it, and reads the query parameter through getCurrentRequest. After
 * the server stops, the test thread must have no request bound, and getCurrentRequest must throw
 * IllegalStateException instead of returning a value.
 */
package com.melsania.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class RequestHolderTest {

    public static class Bound extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            boolean before = RequestHolder.checkHttpServletRequestExists();
            RequestHolder.bindRequest(request);
            // The reply joins three values with spaces, so "false true x" means none was bound on
            // entry, one was bound after bindRequest, and parameter q was read through the holder.
            response.getWriter().print(before + " " + RequestHolder.checkHttpServletRequestExists() + " "
                    + RequestHolder.getCurrentRequest().getParameter("q"));
            // Passing null unbinds the request before the handler returns.
            RequestHolder.bindRequest(null);
        }
    }

    @Test
    public void bindsTheRequestBeingHandled() throws Exception {
        // With port 0 the system picks a free port; the real port is read back from the first
        // connector once the server has started.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Bound()), "/");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?q=x").openConnection();
            assertEquals("false true x", HttpConnectionTest.read(con));
        }
        finally {
            server.stop();
        }
        // This runs on the test thread, not on a servlet thread, after the server has stopped.
        assertFalse(RequestHolder.checkHttpServletRequestExists());
        try {
            RequestHolder.getCurrentRequest();
            throw new AssertionError("a request was bound");
        }
        catch (IllegalStateException expected) {
        }
    }
}
