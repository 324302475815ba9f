/* Stand-in for the app's feed server www.results-feed.example: answers GET and POST by path with
   the data files beside it (status.json, default_adv.json), read anew at every request.
   Start from the project's root: java stubs/feed/FeedServer.java [port, default 80] */
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class FeedServer {

    public static final String BASE = "/apps/android/drawarchive/";
    static final Map<String, String> FILES = Map.of(BASE, "status.json", BASE + "default_adv.asp", "default_adv.json");

    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String file = FILES.get(exchange.getRequestURI().getPath());
            byte[] body = file == null ? "non trovato".getBytes() : Files.readAllBytes(dir.resolve(file));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(file == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80, Path.of("stubs", "feed"));
        System.out.println("feed server on 127.0.0.1");
    }

}
