package com.bridetra.platform;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Serves a small PNG over HTTP on 127.0.0.1, with status 200 for paths ending in ".png" and 404 for
 * others, and runs the AsyncTasks on a background thread that tests can wait for.
 */
public class ImageServer extends ExternalResource {
    public static final int WIDTH = 3;

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private HttpServer server;

    public static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(WIDTH, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Override
    protected void before() throws IOException {
        byte[] png = png();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            exchange.sendResponseHeaders(found ? 200 : 404, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Override
    protected void after() {
        server.stop(0);
        background.shutdown();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Lets the main looper start the tasks, waits for them, then runs their onPostExecute. */
    public void finishTasks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        background.submit(() -> {
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
