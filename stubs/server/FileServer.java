// Stand-in for the app's server, which can't be had here: serves the files of one folder over
// HTTP on 127.0.0.1. A request with ?name=N is answered with "Content-Disposition:
// attachment;filename=N"; without it the answer names no file.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public class FileServer {
    private final HttpServer server;

    public FileServer(File folder, int port) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.startsWith("name=")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment;filename=" + query.substring(5));
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves folder args[0] on port args[1] until stopped. */
    public static void main(String[] args) throws IOException {
        FileServer fileServer = new FileServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at " + fileServer.url());
    }
}
