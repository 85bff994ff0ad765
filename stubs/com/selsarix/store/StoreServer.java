/*
 * Serves from construction on a port the system picks; detailsUrl gives that port and stop ends
 * serving.
 */
package com.selsarix.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app store's details pages, which can't be reached here: serves
 * /store/apps/details?id=PACKAGE on 127.0.0.1 with the genre line for the packages of its catalog,
 * and 404 for any other package.
 */
public class StoreServer {

    private static final Map<String, String> CATALOG = new HashMap<>();

    static {
        CATALOG.put("com.example.notes", "Productivity");
        CATALOG.put("com.example.chess", "Board");
        CATALOG.put("com.example.weather", "Weather");
        CATALOG.put("com.example.radio", "Music &amp; Audio");
        CATALOG.put("com.example.bank", "Finance");
        CATALOG.put("com.example.reader", "Books &amp; Reference");
        // A null genre still gives a 200 page, with the genre link left out.
        CATALOG.put("com.example.blank", null);
    }

    private final HttpServer server;

    public StoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/store/apps/details", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                // Extra parameters stay in the name, so ?id=x&hl=en gets 404.
                String packageName = query != null && query.startsWith("id=") ? query.substring(3) : "";
                byte[] body;
                if (!CATALOG.containsKey(packageName)) {
                    body = "<html><body>Not found</body></html>".getBytes("UTF-8");
                    exchange.sendResponseHeaders(404, body.length);
                } else {
                    String genre = CATALOG.get(packageName);
                    String page = "<html>\n<head><title>" + packageName + "</title></head>\n<body>\n"
                            + (genre == null ? "" : "<a itemprop=\"genre\">" + genre + "</a>\n")
                            + "</body>\n</html>\n";
                    body = page.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                }
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /**
     * The details address, less the package name, as PlayStoreFetcher.storeUrl takes it.
     */
    public String detailsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/store/apps/details?id=";
    }

    public void stop() {
        server.stop(0);
    }
}
