/*
 * STAND-IN: the HTTP endpoint of an Apache-style load balancer, the outside server that
 * com.melsania.loadbalancer.Apache talks to. It keeps its pool of servers for real: PUT /IDENTITY
 * adds IDENTITY, DELETE /IDENTITY removes it, and each answers 200 with a JSON Status: "Success",
 * or an error text when the server is already in the pool or not in it.
 * Run by hand: java -cp target/test-classes standin.ApacheBalancerStandIn PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class ApacheBalancerStandIn implements HttpHandler {

    private final HttpServer server;

    private final Set<String> pool = Collections.synchronizedSet(new TreeSet<String>());

    public ApacheBalancerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base URL to configure as the balancer URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Set<String> pool() {
        return pool;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        while (body.read() != -1) {
        }
        String identity = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        String status;
        if (identity.length() == 0) {
            status = "No server given";
        }
        else if ("PUT".equals(method)) {
            status = pool.add(identity) ? "Success" : identity + " is already in the pool";
        }
        else if ("DELETE".equals(method)) {
            status = pool.remove(identity) ? "Success" : identity + " is not in the pool";
        }
        else {
            status = "Unsupported method " + method;
        }
        byte[] reply = ("{\"Status\":\"" + status + "\"}").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        ApacheBalancerStandIn balancer = new ApacheBalancerStandIn(Integer.parseInt(args[0]));
        System.out.println("Apache-style balancer stand-in at " + balancer.url());
    }
}
