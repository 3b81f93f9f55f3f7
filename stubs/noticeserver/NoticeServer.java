package noticeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Replacement for the notice server, which can't be had here. On a port of this machine it
 * answers Init.aspx with the notice file it is given (the JSON that BaseEntity.parseResponse
 * reads) and any other path with the file of that name in its folder, so that a notice's .apk
 * downloads. The app's URLs stay as they are: useAsProxy points the JVM's HTTP proxy at this
 * server, which then answers for every host.
 */
public class NoticeServer implements HttpHandler {
    private final HttpServer server;
    private final File noticeFile;
    private final File filesDir;

    public NoticeServer(File noticeFile, File filesDir) throws IOException {
        this.noticeFile = noticeFile;
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Sends the JVM's plain HTTP requests, whatever their host, to this server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = path.endsWith("/Init.aspx") ? noticeFile
                : new File(filesDir, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                file == noticeFile ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }
}
