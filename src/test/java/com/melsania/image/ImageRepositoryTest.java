/*
 * Serves an in-memory 400x200 PNG and a five-byte video from a JDK HttpServer on a loopback port,
 * then drives ImageRepository's save methods from local files, URLs and AWT images into a
 * TemporaryFolder. The tests check the returned paths, the ".jpeg" names and the "tn_" thumbnail
 * names. They also check the scaled sizes, which keep the source's 2:1 ratio inside the bounds
 * given to the constructor. A missing source saves nothing, videos and tours are copied byte for
 * byte, and testConnectivity tells a served path from a 404.
 */
package com.melsania.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * The PNG is rebuilt in serve before each test, so the handler and the asserts compare against
     * the same bytes.
     */
    private byte[] png;
    private final byte[] video = {1, 2, 3, 4, 5};

    @Before
    public void serve() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The body is chosen by path ending: ".png" gets the image, ".mp4" gets the video
                // bytes, and anything else gets null and a 404.
                byte[] body = path.endsWith(".png") ? png : path.endsWith(".mp4") ? video : null;
                if (body == null) {
                    // In the JDK HttpServer, a length of -1 means the response has no body.
                    exchange.sendResponseHeaders(404, -1);
                }
                else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                // Closing the exchange ends the response, so the client's read can finish.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static void assertSize(File file, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(file);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    public void savesImagesAndThumbnails() throws Exception {
        String root = tmp.getRoot().getPath() + File.separator;
        File source = tmp.newFile("pic.png");
        Files.write(source.toPath(), png);
        // The asserts below show the first pair bounding full images and the second bounding
        // thumbnails: 400x200 fits 100x100 as 100x50 and 40x40 as 40x20, each keeping the 2:1
        // ratio.
        ImageRepository repository = new ImageRepository(100, 100, 40, 40, 0.8f);

        // With a root and a folder name, the returned paths are relative to root, such as
        // "H1/pic.jpeg", and the extension becomes jpeg even for a PNG source.
        String[] saved = repository.saveImage(source, root, "H1", false);
        assertEquals("H1/pic.jpeg", saved[0]);
        assertEquals("H1/tn_pic.jpeg", saved[1]);
        assertSize(new File(root + saved[0]), 100, 50);
        assertSize(new File(root + saved[1]), 40, 20);

        // The image is fetched over HTTP from the test server; with these arguments only the main
        // image path comes back and the thumbnail entry is null.
        saved = repository.saveHotelImage(base + "/logo.png", "H2", "logo.png", true, root);
        assertEquals("H2/logo.jpeg", saved[0]);
        assertNull(saved[1]);
        assertSize(new File(root + saved[0]), 100, 50);

        // This method takes a full folder path and returns full paths: the first entry is the
        // image, the second the 40x20 thumbnail file.
        saved = repository.saveImageThumbnail(new URL(base + "/t.png"), root + "H3", "t.png", false);
        assertEquals(root + "H3" + File.separator + "t.jpeg", saved[0]);
        assertSize(new File(saved[1]), 40, 20);
        // An AWT image made from the same PNG bytes goes through the same 100x50 scaling; these
        // flags give no thumbnail.
        saved = repository.saveImage(Toolkit.getDefaultToolkit().createImage(png), root + "H4", "i.png", false, false);
        assertNull(saved[1]);
        assertSize(new File(saved[0]), 100, 50);

        // deleteFile takes the full path, built here from root plus the relative name returned
        // earlier.
        repository.deleteFile(root + "H1/pic.jpeg");
        assertFalse(new File(root + "H1/pic.jpeg").exists());
    }

    @Test
    public void aMissingImageSavesNothing() throws Exception {
        String root = tmp.getRoot().getPath() + File.separator;
        // The source file was never created, so both entries are null and the H1 folder must not
        // be created.
        String[] saved = new ImageRepository().saveImage(new File(root, "nope.png"), root, "H1", false);
        assertNull(saved[0]);
        assertNull(saved[1]);
        assertFalse(new File(root, "H1").exists());
        // The .gif path gets a 404 from the handler, so no image path comes back.
        assertNull(new ImageRepository().saveHotelImage(base + "/nope.gif", "H1", "nope.gif", false, root)[0]);
    }

    @Test
    public void savesVideosAndToursAndTestsConnectivity() throws Exception {
        String root = tmp.getRoot().getPath() + File.separator;
        ImageRepository repository = new ImageRepository();
        // The video saved from a URL comes back as a path relative to root, and its bytes must
        // match the five served bytes exactly.
        assertEquals("H5/v.mp4", repository.saveHotelVideo(new URL(base + "/v.mp4"), "v.mp4", "H5", root));
        assertArrayEquals(video, Files.readAllBytes(new File(root + "H5/v.mp4").toPath()));

        File tour = tmp.newFile("tour.bin");
        Files.write(tour.toPath(), video);
        // saveVideo returns a path relative to root, while saveVirtualTour returns the full path
        // of the file it wrote under the "tours" subfolder named in its argument.
        assertEquals("H6/t.bin", repository.saveVideo("H6", root, "t.bin", tour));
        assertEquals(root + "tours/t.bin", repository.saveVirtualTour(root, "tours/t.bin", tour));
        assertArrayEquals(video, Files.readAllBytes(new File(root + "tours/t.bin").toPath()));

        // The result is true for a path the server serves and false for one that gets a 404.
        assertTrue(ImageRepository.testConnectivity(base + "/v.mp4"));
        assertFalse(ImageRepository.testConnectivity(base + "/missing"));
    }
}
