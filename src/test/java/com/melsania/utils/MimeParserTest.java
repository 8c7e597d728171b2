/*
 * Runs a real multipart upload through MimeParser inside an embedded Jetty server. The test builds
 * the request body by hand, with a text field and a small file whose bytes include a NUL and CR
 * LF, and posts it over HTTP to the Upload servlet. The servlet sets ContextHolder and parses the
 * request on the server thread, keeping the parser in a static field that the test reads once the
 * response code has arrived. The checks then cover part count, part names, the file name, the
 * lower-cased content-type header and the exact file bytes.
 */
package com.melsania.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.melsania.utils.mime.FilePart;
import com.melsania.utils.mime.MimeParser;
import com.melsania.utils.mime.ValuePart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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

public class MimeParserTest {

    /**
     * Static so that the servlet, running on a server thread, can hand the parsed request back to
     * the test thread.
     */
    static MimeParser parsed;

    public static class Upload extends HttpServlet {
        protected void doPost(HttpServletRequest request, HttpServletResponse response) {
            try {
                // The context must be set before the parser runs; the test later checks that it is
                // the handler's servlet context.
                ContextHolder.setContext(getServletContext());
                parsed = new MimeParser(request);
            }
            catch (Exception e) {
                // Any parse failure escapes doPost as an unchecked exception, so the server
                // answers with an error and the 200 check fails.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void parsesAMultipartPost() throws Exception {
        // Port 0 asks for any free port; the real port is read from the connector below.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Upload()), "/upload");
        server.setHandler(context);
        server.start();
        try {
            // The file content includes a NUL byte and ends in CR LF, so the parser must pass
            // binary bytes through and must not treat that trailing CR LF as part of the boundary.
            byte[] file = {'l', 'i', 'n', 'e', '1', '\n', 'l', 'i', 'n', 'e', '2', '\n', 0, 13, 10};
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // ISO-8859-1 maps each character to exactly one byte, keeping the body byte-exact.
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello there\r\n"
                    + "--XyZ\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\n").getBytes("ISO-8859-1"));
            body.write(file);
            // The CR LF before the closing "--XyZ--" belongs to the delimiter, not to the file
            // content.
            body.write("\r\n--XyZ--\r\n".getBytes("ISO-8859-1"));

            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/upload").openConnection();
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
            OutputStream out = con.getOutputStream();
            out.write(body.toByteArray());
            out.close();
            // Reading the response code waits for the request to finish, so by this point doPost
            // has set parsed.
            assertEquals(200, con.getResponseCode());

            assertSame(context.getServletContext(), ContextHolder.getContext());
            assertEquals(2, parsed.getCount());
            ValuePart title = (ValuePart) parsed.getBodyPart(0);
            assertEquals("title", title.getName());
            assertEquals("Hello there", title.getValue());
            FilePart doc = (FilePart) parsed.getBodyPart(1);
            assertEquals("doc", doc.getName());
            assertEquals("a.txt", doc.getFileName());
            // Header names are looked up in lower case even though the request sent
            // "Content-Type".
            assertEquals("text/plain", doc.getHeaders().get("content-type"));
            InputStream in = doc.getInputStream();
            byte[] read = new byte[64];
            // The 15-byte file fits in one read of up to 64 bytes, so n is the whole content
            // length.
            int n = in.read(read);
            assertArrayEquals(file, java.util.Arrays.copyOf(read, n));
        }
        finally {
            server.stop();
        }
    }
}
