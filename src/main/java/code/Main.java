/*
 * Starts the JDK HTTP server on the port of Helper.getSelfURL(), binds each of seven paths to its
 * own handler object, and prints the listening address.
 */
package code;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

public class Main {
    public static void main(String[] args) throws IOException {
        // URI.getPort() gives -1 when that URL names no port, and InetSocketAddress then throws
        // IllegalArgumentException.
        int port = URI.create(Helper.getSelfURL()).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/token", new TokenHandler());
        server.createContext("/install", new InstallHandler());
        server.createContext("/delete", new DeleteHandler());
        server.createContext("/start", new StartHandler());
        server.createContext("/stop", new StopHandler());
        server.createContext("/services", new ServicesHandler());
        server.createContext("/priviledges", new PriviledgesHandler());
        server.start();
        System.out.println("In ascolto su " + Helper.getSelfURL());
    }
}
