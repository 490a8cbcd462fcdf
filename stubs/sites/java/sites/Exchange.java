// Stand-in web sites: one HTTP request and its reply, with the helpers every site handler shares
// (query, form and JSON-or-form body parsing, cookies, HTML/JSON/PNG and OAuth error writing, escaping).
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Exchange {
    /** The OAuth error descriptions that both token endpoints (AniList, Kitsu) give. */
    static final String UNSUPPORTED_GRANT = "The authorization grant type is not supported by the authorization server.";
    static final String INVALID_GRANT = "The provided authorization grant is invalid, expired, revoked, does not match"
            + " the redirection URI used in the authorization request, or was issued to another client.";

    private final HttpExchange ex;
    private final String host;
    private byte[] body;
    private Map<String, List<String>> query;
    private Map<String, List<String>> form;
    private Map<String, String> cookies;
    private boolean sent;

    Exchange(HttpExchange ex) {
        this.ex = ex;
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) {
            h = "localhost";
        }
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon) {
            h = h.substring(0, colon);
        }
        this.host = h.toLowerCase();
    }

    public String host() {
        return host;
    }

    public String scheme() {
        return ex instanceof HttpsExchange ? "https" : "http";
    }

    public String method() {
        return ex.getRequestMethod().toUpperCase();
    }

    public boolean isPost() {
        return "POST".equals(method());
    }

    /** Decoded path, e.g. "/anime/101/Harbor_Lights". */
    public String path() {
        String p = ex.getRequestURI().getPath();
        return p == null || p.isEmpty() ? "/" : p;
    }

    /** Path segments without empty ones: "/anime/101/x" gives [anime, 101, x]. */
    public List<String> segments() {
        List<String> list = new ArrayList<>();
        for (String s : path().split("/")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    /** The full URL as the client asked for it. */
    public String url() {
        String q = ex.getRequestURI().getRawQuery();
        return scheme() + "://" + host + ex.getRequestURI().getRawPath() + (q == null ? "" : "?" + q);
    }

    public String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    public byte[] bodyBytes() throws IOException {
        if (body == null) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            body = out.toByteArray();
        }
        return body;
    }

    public String body() throws IOException {
        return new String(bodyBytes(), StandardCharsets.UTF_8);
    }

    /** First value of a query parameter, or null. */
    public String query(String name) {
        List<String> v = queryAll(name);
        return v.isEmpty() ? null : v.get(0);
    }

    public List<String> queryAll(String name) {
        if (query == null) {
            query = parseForm(ex.getRequestURI().getRawQuery());
        }
        List<String> v = query.get(name);
        return v == null ? Collections.<String>emptyList() : v;
    }

    public Map<String, List<String>> queryMap() {
        queryAll("");
        return query;
    }

    /** First value of a url-encoded form field of the request body, or null. */
    public String form(String name) throws IOException {
        List<String> v = formAll(name);
        return v.isEmpty() ? null : v.get(0);
    }

    public List<String> formAll(String name) throws IOException {
        return formMap().getOrDefault(name, Collections.<String>emptyList());
    }

    public Map<String, List<String>> formMap() throws IOException {
        if (form == null) {
            form = parseForm(body());
        }
        return form;
    }

    /** The fields of a body sent as a JSON object or as a url-encoded form: the first value of each, as text. */
    public Map<String, String> params() throws IOException {
        Map<String, String> in = new HashMap<>();
        String text = body().trim();
        if (text.startsWith("{")) {
            Map<String, Object> o = Json.asObj(Json.parse(text));
            if (o != null) {
                for (Map.Entry<String, Object> e : o.entrySet()) {
                    in.put(e.getKey(), Json.str(e.getValue()));
                }
            }
        } else {
            for (Map.Entry<String, List<String>> f : formMap().entrySet()) {
                in.put(f.getKey(), f.getValue().get(0));
            }
        }
        return in;
    }

    public String cookie(String name) {
        if (cookies == null) {
            cookies = new LinkedHashMap<>();
            List<String> headers = ex.getRequestHeaders().get("Cookie");
            if (headers != null) {
                for (String header : headers) {
                    for (String part : header.split(";")) {
                        int eq = part.indexOf('=');
                        if (eq > 0) {
                            cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                        }
                    }
                }
            }
        }
        return cookies.get(name);
    }

    /** Sets a session cookie (no expiry) on the whole host. */
    public void setCookie(String name, String value) {
        ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
    }

    public void setHeader(String name, String value) {
        ex.getResponseHeaders().set(name, value);
    }

    public boolean sent() {
        return sent;
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        sent = true;
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = bytes.length == 0 || "HEAD".equals(method()) || status == 204 || status == 304;
        ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
        ex.close();
    }

    public void html(String html) throws IOException {
        html(200, html);
    }

    public void html(int status, String html) throws IOException {
        send(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public void json(Object value) throws IOException {
        json(200, value);
    }

    /** Writes a Map/List/String/Number/Boolean tree (or an already written JSON String) as JSON. */
    public void json(int status, Object value) throws IOException {
        String text = value instanceof String ? (String) value : Json.write(value);
        send(status, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** An OAuth error reply: {"error": error, "error_description": description}. */
    public void oauthError(int status, String error, String description) throws IOException {
        json(status, Json.obj("error", error, "error_description", description));
    }

    public void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void empty(int status) throws IOException {
        send(status, null, new byte[0]);
    }

    /** A PNG drawn from the request path, so each image URL gets its own picture. */
    public void png() throws IOException {
        setHeader("Cache-Control", "max-age=86400");
        send(200, "image/png", Images.png(path(), 60, 84));
    }

    public void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(302, "text/html; charset=UTF-8", new byte[0]);
    }

    public void notFound() throws IOException {
        html(404, "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1><p>"
                + esc(url()) + "</p></body></html>");
    }

    // ---- shared static helpers ----

    /** Escapes text for HTML element content and attribute values. */
    public static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Parses "a=1&b=2&b=3" (raw, url-encoded) into an ordered multi-map. */
    public static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return map;
    }

    /** Integer value of s, or def when s is null or not a number. */
    public static int toInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
