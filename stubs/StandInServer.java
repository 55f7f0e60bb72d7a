// Stand-in for every remote server the app talks to (playlists, EPG, panels, weather, movie database, ...).
// It builds no answers: it serves files from a data folder, chosen by the request's host, path and query.
//   java stubs/StandInServer.java <dataDir> <keystoreFile> [keystorePassword, default changeit]
// HTTP on port 80, HTTPS on port 443 (keystore = this server's self-signed key; SANs = hosts in stubs/hosts).
// https://HOST/PATH?QUERY -> DATA/HOST/PATH?QUERY if that file exists, else DATA/HOST/PATH;
// a PATH ending in "/" means the file "index" in that folder. No file -> 404. GET and HEAD only.
// Host pin-panel.example always answers 200 "WRONG_PIN": that access check stays in force.
// Prints "stand-in server ready" on stdout once both ports listen, and nothing else.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static Path root;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java StandInServer.java <dataDir> <keystoreFile> [keystorePassword]");
            System.exit(2);
        }
        root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = (args.length > 2 ? args[2] : "changeit").toCharArray();

        KeyStore keyStore = KeyStore.getInstance(new File(args[1]), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ExecutorService pool = Executors.newCachedThreadPool();
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(pool);
            server.start();
        }
        System.out.println("stand-in server ready");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            boolean head = method.equals("HEAD");
            if (!head && !method.equals("GET")) {
                send(ex, 405, "text/plain", new byte[0], false);
                return;
            }
            String host = host(ex);
            if (host.equals("pin-panel.example")) {
                send(ex, 200, "text/plain; charset=utf-8", "WRONG_PIN".getBytes(StandardCharsets.UTF_8), head);
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            if (path == null || path.isEmpty()) path = "/";
            if (path.endsWith("/")) path += "index";
            String query = ex.getRequestURI().getRawQuery();

            Path file = null;
            if (query != null) file = existing(host, path + "?" + query);
            if (file == null) file = existing(host, path);
            if (file == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), head);
                return;
            }
            String type = Files.probeContentType(file);
            send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file), head);
        }
    }

    // HOST from the Host header, without port.
    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty()) return "localhost";
        if (h.startsWith("[")) return h.substring(0, h.indexOf(']') + 1);
        int colon = h.indexOf(':');
        return (colon >= 0 ? h.substring(0, colon) : h).toLowerCase();
    }

    // DATA/host/relative if it is a regular file inside the data folder, else null.
    static Path existing(String host, String relative) {
        Path p = root.resolve(host + "/" + relative.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(root.resolve(host).normalize()) || !p.startsWith(root)) return null;
        return Files.isRegularFile(p) ? p : null;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
