package com.weltetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the SDK's report server, on 127.0.0.1. It checks each report's Signature header with
 * the app's secret (md5 of app_id, the body's other fields as sorted "key=value" pairs joined by "&",
 * then "&sk=" and the secret), keeps the reports it accepts and answers 401 to the rest. The SDK's
 * https requests reach it through the JVM's URL handler, which keeps their path and changes only the
 * scheme, host and port.
 */
public final class ReportServer {

    private static final String PORT_PROPERTY = "reportserver.port";

    /** One accepted report: its endpoint ("/report/device" or "/report/event") and its JSON fields. */
    public static final class Report {
        public final String path;
        public final Map<String, String> fields;

        Report(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    private final String appId;
    private final String secret;
    private final List<Report> accepted = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public ReportServer(String appId, String secret) throws IOException {
        this.appId = appId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        if (System.getProperty(PORT_PROPERTY) == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LocalHandler() : null);
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
    }

    private static final class LocalHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 401;
        String requested = exchange.getRequestURI().getPath();
        String path = requested.endsWith("/report/device") ? "/report/device"
                : requested.endsWith("/report/event") ? "/report/event" : null;
        if (!"POST".equals(exchange.getRequestMethod()) || path == null) {
            status = 404;
        } else {
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Map<String, String> fields = new HashMap<>();
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, body.getString(key));
                }
                if (appId.equals(fields.get("app_id"))
                        && signature(fields).equals(exchange.getRequestHeaders().getFirst("Signature"))) {
                    accepted.add(new Report(path, fields));
                    status = 200;
                }
            } catch (Exception e) {
                status = 400;
            }
        }
        byte[] answer = (status == 200 ? "ok" : "refused").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private String signature(Map<String, String> fields) throws Exception {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getKey().equals("app_id")) {
                pairs.add(field.getKey() + "=" + field.getValue());
            }
        }
        Collections.sort(pairs);
        String text = fields.get("app_id") + String.join("&", pairs) + "&sk=" + secret;
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** The reports accepted so far, after waiting up to two seconds for at least count of them. */
    public List<Report> await(int count) throws InterruptedException {
        for (int i = 0; i < 20 && accepted.size() < count; i++) {
            Thread.sleep(100);
        }
        synchronized (accepted) {
            return new ArrayList<>(accepted);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
