// Stand-in for the cloudapp server that Helper's cloudappURL names: it answers the four routes
// that the program forwards to with status (200 unless a test sets it) and prints what it got.
// Start: java stubs/CloudappStub.java (port 3002)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudappStub {
    private static final List<String> ROUTES = List.of("/install", "/start", "/stop", "/delete");
    public static int status = 200;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(3002), 0);
        server.createContext("/", exc -> {
            String route = exc.getRequestURI().getPath();
            if (!exc.getRequestMethod().equals("POST") || !ROUTES.contains(route)) {
                exc.sendResponseHeaders(404, -1);
                return;
            }
            System.out.println(route + " " + new String(exc.getRequestBody().readAllBytes(), UTF_8));
            exc.sendResponseHeaders(status, -1);
        });
        server.start();
        System.out.println("Cloudapp stand-in on port 3002");
    }
}
