/*
 * Stand-in for the app's update server (firmware.example), which can't be had: an HTTP server on
 * 127.0.0.1 that serves the files of a folder on this machine by their path, so the update
 * information is <folder>/dvr/soft/info.txt and the firmware image and manual are the files its
 * URLs name. While it runs, the system property update.server points the app at it.
 */
package standin.update;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateServer implements AutoCloseable {
    public static final String PROPERTY = "update.server";
    private final HttpServer server;
    private final String previous = System.getProperty(PROPERTY);

    public UpdateServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.setProperty(PROPERTY, url());
    }

    /** The server's address, e.g. http://127.0.0.1:40123; files are under it by their path. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        if (previous == null) {
            System.clearProperty(PROPERTY);
        } else {
            System.setProperty(PROPERTY, previous);
        }
    }
}
