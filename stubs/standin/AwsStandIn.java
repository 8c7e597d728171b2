/*
 * STAND-IN: the two Amazon services that com.melsania.loadbalancer.Amazon calls, which cannot be
 * reached from here: the EC2 instance metadata service (GET /latest/meta-data/instance-id gives
 * this stand-in's instance id) and the Elastic Load Balancing query API (POST / with
 * Action=RegisterInstancesWithLoadBalancer or DeregisterInstancesFromLoadBalancer). It keeps each
 * balancer's instances for real and answers in the XML the AWS SDK parses; an unknown balancer
 * gets a LoadBalancerNotFound error.
 * Run by hand: java -cp target/test-classes standin.AwsStandIn PORT INSTANCE_ID BALANCER...
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AwsStandIn implements HttpHandler {

    private static final String NS = "http://elasticloadbalancing.amazonaws.com/doc/2012-06-01/";

    private final HttpServer server;

    private final String instanceId;

    private final Map<String, Set<String>> balancers = new TreeMap<String, Set<String>>();

    private int requests = 0;

    public AwsStandIn(int port, String instanceId, String... balancerNames) throws IOException {
        this.instanceId = instanceId;
        for (String name : balancerNames) {
            balancers.put(name, new TreeSet<String>());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base URL of both services. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Set<String> instances(String balancer) {
        return new TreeSet<String>(balancers.get(balancer));
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b; (b = in.read()) != -1;) {
            body.write(b);
        }
        if ("GET".equals(exchange.getRequestMethod())
                && "/latest/meta-data/instance-id".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 200, "text/plain", instanceId);
            return;
        }
        // Parameters are taken only from the form-encoded body, so a request that carries them in
        // a GET query string is read as having no Action; the real AWS Query API also accepts
        // parameters in the query string.
        Map<String, String> params = new TreeMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String action = params.get("Action");
        boolean register = "RegisterInstancesWithLoadBalancer".equals(action);
        if (!register && !"DeregisterInstancesFromLoadBalancer".equals(action)) {
            reply(exchange, 400, "text/xml", error("InvalidAction", "Unsupported action " + action));
            return;
        }
        StringBuilder members = new StringBuilder();
        synchronized (this) {
            String requestId = "stand-in-" + (++requests);
            Set<String> pool = balancers.get(params.get("LoadBalancerName"));
            if (pool == null) {
                reply(exchange, 400, "text/xml", error("LoadBalancerNotFound",
                        "There is no ACTIVE Load Balancer named '" + params.get("LoadBalancerName") + "'"));
                return;
            }
            // Instance ids are added or removed as given, with no check that the instance exists
            // or that the request is signed; the real Elastic Load Balancing service checks both.
            for (int i = 1; params.containsKey("Instances.member." + i + ".InstanceId"); i++) {
                String id = params.get("Instances.member." + i + ".InstanceId");
                if (register) {
                    pool.add(id);
                }
                else {
                    pool.remove(id);
                }
            }
            for (String id : pool) {
                members.append("<member><InstanceId>").append(id).append("</InstanceId></member>");
            }
            reply(exchange, 200, "text/xml", "<" + action + "Response xmlns=\"" + NS + "\"><" + action + "Result><Instances>"
                    + members + "</Instances></" + action + "Result><ResponseMetadata><RequestId>" + requestId
                    + "</RequestId></ResponseMetadata></" + action + "Response>");
        }
    }

    private static String error(String code, String message) {
        return "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + message
                + "</Message></Error><RequestId>stand-in-error</RequestId></ErrorResponse>";
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] reply = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        String[] names = new String[args.length - 2];
        System.arraycopy(args, 2, names, 0, names.length);
        AwsStandIn aws = new AwsStandIn(Integer.parseInt(args[0]), args[1], names);
        System.out.println("AWS stand-in at " + aws.url());
    }
}
