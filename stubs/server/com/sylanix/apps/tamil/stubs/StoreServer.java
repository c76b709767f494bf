// Stand-in for the book store and push-analytics server (books.example, bookstore.example and
// AppConstants.FCM_BASE_URL), which can't be had here. It serves the folder stubs/store under
// /store/ (a request for X.zip is answered by zipping the folder X beside it; anything missing is
// a 404) and records the JSON body of each POST /pushAnalytics. route() points this JVM's http and
// https requests at it on 127.0.0.1 through its proxy settings; the app's URLs stay as they are.
package com.sylanix.apps.tamil.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreServer {

    public final List<String> pushBodies = new CopyOnWriteArrayList<>();
    private final File root;
    private final HttpServer server;

    public StoreServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/store/", this::serveStore);
        server.createContext("/pushAnalytics", this::pushAnalytics);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends this JVM's http requests through the server as a proxy, and https ones as plain http. */
    public void route() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set once per JVM; the handler reads the proxy settings on each request
        }
    }

    private void serveStore(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/store/".length());
        File file = new File(root, path);
        File folder = new File(root, path.replaceAll("\\.zip$", ""));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else if (path.endsWith(".zip") && folder.isDirectory()) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                for (File entry : folder.listFiles()) {
                    zip.putNextEntry(new ZipEntry(entry.getName()));
                    zip.write(Files.readAllBytes(entry.toPath()));
                    zip.closeEntry();
                }
            }
            send(exchange, 200, zipped.toByteArray());
        } else {
            send(exchange, 404, ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void pushAnalytics(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !body.contains("\"messageId\"")) {
            send(exchange, 400, "{\"error\":\"a POST with a messageId is expected\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            pushBodies.add(body);
            send(exchange, 200, "{\"status\":\"received\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
