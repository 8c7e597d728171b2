/*
 * Runs a local HttpServer on a free port that echoes the method, path and body of each request. On
 * /gzip it sends the reply gzip-compressed, and on /slow it sends it after a 3-second delay. The
 * tests check that URLFactory connections GET, POST and decode gzip, that a slow reply times out,
 * that HttpClient applies its socket timeout, and that the debug streams dump the bytes passing
 * through them in hex.
 */
package com.melsania.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpConnectionTest {

    static HttpServer server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        // The chosen port is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    String path = exchange.getRequestURI().getPath();
                    ByteArrayOutputStream in = new ByteArrayOutputStream();
                    InputStream body = exchange.getRequestBody();
                    for (int b; (b = body.read()) != -1;) in.write(b);
                    // Method, path and body are joined by spaces, so an empty body leaves a
                    // trailing space, as "GET /get " expects.
                    byte[] reply = (exchange.getRequestMethod() + " " + path + " " + in.toString("UTF-8")).getBytes("UTF-8");
                    // The 3000 ms delay is longer than both the 1000 ms client timeout and the
                    // 2500 ms bound in aSlowReplyTimesOut.
                    if (path.equals("/slow")) {
                        Thread.sleep(3000);
                    }
                    if (path.equals("/gzip")) {
                        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                        gzip.write(reply);
                        gzip.close();
                        reply = zipped.toByteArray();
                        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    }
                    // For /gzip, the length sent is that of the compressed bytes, since reply was
                    // replaced with them.
                    exchange.sendResponseHeaders(200, reply.length);
                    exchange.getResponseBody().write(reply);
                }
                catch (Exception e) {
                    // the client went away
                }
                finally {
                    // Closing in finally ends the exchange even when writing fails after the
                    // client has given up.
                    exchange.close();
                }
            }
        });
        // A cached pool lets a sleeping /slow request run without holding up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Reads to the end of the stream, so any read failure, such as a socket timeout, reaches the
     * caller.
     */
    static String read(HttpURLConnection con) throws Exception {
        InputStream in = con.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) out.write(b);
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void getsPostsAndDecodesGzipWithinTheTimeout() throws Exception {
        // The second argument is the timeout in milliseconds. The connection opened is expected to
        // be this package's HttpURLConnection subclass.
        HttpURLConnection get = (HttpURLConnection) URLFactory.newURL(base + "/get", 2000).openConnection();
        assertTrue(get instanceof com.melsania.http.HttpURLConnection);
        assertEquals("GET /get ", read(get));

        HttpURLConnection post = (HttpURLConnection) URLFactory.newURL(base + "/post", 2000).openConnection();
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write("hello".getBytes("UTF-8"));
        out.close();
        assertEquals("POST /post hello", read(post));

        // The gzip reply is expected to come back already decoded into the plain echo text.
        assertEquals("GET /gzip ", read((HttpURLConnection) URLFactory.newURL(base + "/gzip", 2000).openConnection()));
    }

    @Test
    public void aSlowReplyTimesOut() throws Exception {
        HttpURLConnection slow = (HttpURLConnection) URLFactory.newURL(base + "/slow", 1000).openConnection();
        long start = System.currentTimeMillis();
        try {
            read(slow);
            fail("the slow reply was read");
        }
        catch (SocketTimeoutException expected) {
        }
        // The elapsed-time bound shows the read gave up near the 1000 ms timeout rather than
        // waiting for the 3000 ms reply.
        assertTrue(System.currentTimeMillis() - start < 2500);
    }

    /** Reads the timeout of the socket the client connected. */
    static class Probe extends HttpClient {
        Probe(URL url, int soTimeout) throws IOException {
            super(url, null, -1, soTimeout);
        }

        int socketTimeout() throws IOException {
            // Reads the protected serverSocket field that HttpClient connected.
            return serverSocket.getSoTimeout();
        }
    }

    @Test
    public void clientAppliesItsTimeoutToTheSocket() throws Exception {
        Probe client = new Probe(new URL(base + "/"), 5000);
        // The timeout given to the constructor is on the socket, and setSoTimeout changes both the
        // stored value and the live socket.
        assertEquals(5000, client.socketTimeout());
        client.setSoTimeout(300);
        assertEquals(300, client.getSoTimeout());
        assertEquals(300, client.socketTimeout());
        client.closeServer();
    }

    @Test
    public void debugStreamsDumpWhatPasses() throws Exception {
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(dump, true, "UTF-8");
        // Each stream dumps its traffic to the same PrintStream. A line starts with an eight-digit
        // offset, followed by the bytes in hex, so "AB" appears as 41 42.
        InputStream in = new DebugInputStream(new ByteArrayInputStream("AB".getBytes("UTF-8")), print);
        while (in.read() != -1) {
        }
        OutputStream out = new DebugOutputStream(new ByteArrayOutputStream(), print);
        out.write('C');
        out.close();
        String text = dump.toString("UTF-8");
        assertTrue(text, text.contains("00000000| 41 42"));
        // The output stream's dump also starts at offset 00000000, so each stream counts from its
        // own start.
        assertTrue(text, text.contains("00000000| 43"));
    }
}
