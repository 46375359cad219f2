// Stand-in for the HTTP layer of the app's Tastypie backend (<server>/api/v1/): one parsed request
// (method, route, query, body, ApiKey credentials) plus the reply helpers the handlers use.
package com.EvmeVan.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {
    /** Thrown by handlers to end a request with an error status and body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String body;

        Fail(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }

    final HttpExchange exchange;
    final String method;
    /** Path below /api/v1/ (or the full path for other prefixes), without leading/trailing '/'. */
    final String route;
    final String path;
    /** Query parameters in order; a bare flag such as "include_deleted" maps to "". */
    final Map<String, String> query = new LinkedHashMap<>();
    final byte[] body;
    private boolean replied;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getPath();
        this.route = trimSlashes(path.startsWith("/api/v1") ? path.substring("/api/v1".length()) : path);
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                query.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        this.body = readAll(exchange.getRequestBody());
    }

    static String trimSlashes(String s) {
        int a = 0, b = s.length();
        while (a < b && s.charAt(a) == '/') a++;
        while (b > a && s.charAt(b - 1) == '/') b--;
        return s.substring(a, b);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s; // a stray '%' is kept as it is
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    String param(String name) {
        return query.get(name);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; an empty or malformed body is a 400. */
    JSONObject json() {
        String text = bodyText().trim();
        if (text.isEmpty()) throw new Fail(400, error("A JSON body is required."));
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(400, error("Malformed JSON body: " + e.getMessage()));
        }
    }

    /** {email, key} from "Authorization: ApiKey <email>:<key>", or null when absent or malformed. */
    String[] apiKeyCredentials() {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) return null;
        header = header.trim();
        if (!header.regionMatches(true, 0, "ApiKey ", 0, 7)) return null;
        String value = header.substring(7).trim();
        int colon = value.lastIndexOf(':');
        if (colon <= 0 || colon == value.length() - 1) return null;
        return new String[]{value.substring(0, colon), value.substring(colon + 1)};
    }

    static String error(String message) {
        return Json.obj("error", message).toString();
    }

    boolean replied() {
        return replied;
    }

    void reply(int status, JSONObject json) {
        reply(status, json.toString(), "application/json; charset=utf-8");
    }

    void reply(int status, String body, String contentType) {
        reply(status, body.getBytes(StandardCharsets.UTF_8), contentType);
    }

    void reply(int status, byte[] bytes, String contentType) {
        if (replied) return;
        replied = true;
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            exchange.close();
        }
    }
}
