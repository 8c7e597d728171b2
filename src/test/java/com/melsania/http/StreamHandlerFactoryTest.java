/*
 * Installs a StreamHandlerFactory built with 1000 as the JVM-wide URL handler factory, then uses
 * HttpConnectionTest's shared server. A plain GET must still be read through the factory, and the
 * slow path must end in SocketTimeoutException. An https URL must still open an
 * HttpsURLConnection.
 */
package com.melsania.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

/**
 * The URL stream handler factory is set once a JVM: surefire runs this class in a JVM of its own.
 */
public class StreamHandlerFactoryTest {

    @Test
    public void plainUrlsGetTheTimeout() throws Exception {
        HttpConnectionTest.start();
        try {
            // The server is started first; every URL opened after this line goes through the
            // factory.
            URL.setURLStreamHandlerFactory(new StreamHandlerFactory(1000));
            assertEquals("GET /get ", HttpConnectionTest.read((HttpURLConnection) new URL(HttpConnectionTest.base + "/get").openConnection()));
            try {
                // The read must end in SocketTimeoutException; reaching fail means the 1000 given
                // to the factory did not apply to plain http.
                HttpConnectionTest.read((HttpURLConnection) new URL(HttpConnectionTest.base + "/slow").openConnection());
                fail("the slow reply was read");
            }
            catch (SocketTimeoutException expected) {
            }
            // openConnection only builds the connection object and sends nothing, so no https
            // server is needed for this type check.
            assertTrue(new URL("https://localhost/").openConnection() instanceof HttpsURLConnection);
        }
        finally {
            HttpConnectionTest.stop();
        }
    }
}
