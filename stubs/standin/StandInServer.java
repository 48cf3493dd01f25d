// Stand-in for the two servers the app talks to (the file storage and the publish server), for the
// tests and the start command: a JDK HttpServer on 127.0.0.1 at a free port.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    private final HttpServer mServer;
    /** Published images by name. */
    private final Map<String, byte[]> mUploads = new ConcurrentHashMap<>();

    /**
     * Starts serving: GET /o/<url-encoded path>?alt=media answers storageRoot/<path> (404 when
     * absent); POST /upload?name=<name> stores the body (200), or answers 409 for a known name.
     */
    public StandInServer(final File storageRoot) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/o/", exchange -> {
            File file = new File(storageRoot, exchange.getRequestURI().getPath().substring(3));
            answer(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        });
        mServer.createContext("/upload", exchange -> {
            String name = exchange.getRequestURI().getQuery().substring(5);
            byte[] body = read(exchange.getRequestBody());
            answer(exchange, mUploads.putIfAbsent(name, body) == null ? 200 : 409, null);
        });
        mServer.start();
    }

    public String storageUrl() {
        return serverUrl() + "o/";
    }

    public String serverUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
