// A stand-in for the SDK's back end, not the real service: it takes every post
// the SDK sends and keeps it, and serves in-app messages read from a JSON file.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackEndStub {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String NOT_FOUND = "{\"status\":\"not found\"}";

    public static final class Post {
        public final String type;
        public final String body;

        public Post(String type, String body) {
            this.type = type;
            this.body = body;
        }
    }

    private final int requestedPort;
    private final Path messagesFile;
    private final List<Post> posts = new ArrayList<Post>();
    private final List<Object> messages = new ArrayList<Object>();
    private HttpServer server;

    public BackEndStub(int port, Path messagesFile) {
        this.requestedPort = port;
        this.messagesFile = messagesFile;
    }

    public BackEndStub start() throws IOException {
        if (messagesFile != null) {
            Object parsed;
            try {
                parsed = new Parser(new String(Files.readAllBytes(messagesFile), StandardCharsets.UTF_8)).parseAll();
            } catch (IllegalArgumentException e) {
                throw new IOException(messagesFile + ": " + e.getMessage());
            }
            if (!(parsed instanceof List)) {
                throw new IOException(messagesFile + ": not a JSON array");
            }
            for (Object message : (List<?>) parsed) {
                if (!(message instanceof Map)) {
                    throw new IOException(messagesFile + ": a message is not a JSON object");
                }
                messages.add(message);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Post> posts() {
        synchronized (posts) {
            return new ArrayList<Post>(posts);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            if (ex.getRequestMethod().equals("POST") && path.matches("/[^/]+")) {
                receive(ex, path.substring(1));
            } else if (get && path.equals("/inapp")) {
                send(ex, 200, JSON, write(matching("appKey", param(ex, "appKey"))));
            } else if (get && path.equals("/inapp/message")) {
                List<Object> found = matching("messageId", param(ex, "messageId"));
                send(ex, found.isEmpty() ? 404 : 200, JSON, found.isEmpty() ? NOT_FOUND : write(found.get(0)));
            } else if (get && path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else {
                send(ex, 404, JSON, NOT_FOUND);
            }
        } finally {
            ex.close();
        }
    }

    private void receive(HttpExchange ex, String type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        Object parsed;
        try {
            parsed = new Parser(body).parseAll();
        } catch (IllegalArgumentException e) {
            parsed = null;
        }
        if (!(parsed instanceof Map)) {
            send(ex, 400, JSON, "{\"status\":\"error\",\"message\":\"body is not a JSON object\"}");
            return;
        }
        int received;
        synchronized (posts) {
            posts.add(new Post(type, body));
            received = posts.size();
        }
        System.out.println(type + " " + body.replace('\r', ' ').replace('\n', ' '));
        send(ex, 200, JSON, "{\"status\":\"ok\",\"received\":" + received + "}");
    }

    private List<Object> matching(String field, String value) {
        List<Object> found = new ArrayList<Object>();
        for (Object message : messages) {
            if (value != null && value.equals(((Map<?, ?>) message).get(field))) {
                found.add(message);
            }
        }
        return found;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = messagesFile == null || name.contains("/") || name.contains("..")
                ? null : messagesFile.toAbsolutePath().getParent().resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, JSON, NOT_FOUND);
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static String param(HttpExchange ex, String name) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else if (value instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(sep);
                write(String.valueOf(e.getKey()), out);
                out.append(':');
                write(e.getValue(), out);
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                out.append(sep);
                write(item, out);
                sep = ",";
            }
            out.append(']');
        } else if (value instanceof Double && ((Double) value).isInfinite()) {
            out.append("null");
        } else {
            out.append(String.valueOf(value));
        }
    }

    // Strict JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double.
    static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object parseAll() {
            Object value = value();
            skip();
            if (i != s.length()) {
                throw error("unexpected text after the value");
            }
            return value;
        }

        private Object value() {
            skip();
            if (peek() == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                if (opens('}')) {
                    do {
                        skip();
                        if (peek() != '"') {
                            throw error("expected a key");
                        }
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (more('}'));
                }
                return map;
            } else if (peek() == '[') {
                List<Object> list = new ArrayList<Object>();
                if (opens(']')) {
                    do {
                        list.add(value());
                    } while (more(']'));
                }
                return list;
            } else if (peek() == '"') {
                return string();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            return number();
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            for (i++; peek() != '"'; i++) {
                char c = peek();
                if (c < 0x20) {
                    throw error(i < s.length() ? "control character in string" : "unterminated string");
                } else if (c != '\\') {
                    sb.append(c);
                } else if (s.startsWith("u", ++i)) {
                    int code = 0;
                    for (int k = 0; k < 4; k++) {
                        int digit = "0123456789abcdef".indexOf(Character.toLowerCase(peek(++i)));
                        if (digit < 0) {
                            throw error("bad \\u escape");
                        }
                        code = code * 16 + digit;
                    }
                    sb.append((char) code);
                } else if ("\"\\/bfnrt".indexOf(peek()) >= 0) {
                    sb.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(peek())));
                } else {
                    throw error("bad escape");
                }
            }
            i++;
            return sb.toString();
        }

        private Object number() {
            int start = i;
            if (peek() == '-') {
                i++;
            }
            if (peek() == '0') {
                i++;
            } else {
                digits();
            }
            boolean whole = true;
            if (peek() == '.') {
                i++;
                digits();
                whole = false;
            }
            if (peek() == 'e' || peek() == 'E') {
                i += s.startsWith("+", i + 1) || s.startsWith("-", i + 1) ? 2 : 1;
                digits();
                whole = false;
            }
            String text = s.substring(start, i);
            try {
                return whole ? (Object) Long.valueOf(text) : Double.valueOf(text);
            } catch (NumberFormatException e) {
                return Double.valueOf(text);
            }
        }

        private void digits() {
            int start = i;
            while (peek() >= '0' && peek() <= '9') {
                i++;
            }
            if (i == start) {
                throw error("expected a value");
            }
        }

        // After an opening bracket: false if the closing one follows at once.
        private boolean opens(char close) {
            i++;
            skip();
            if (peek() != close) {
                return true;
            }
            i++;
            return false;
        }

        // After an item: true on a comma, false on the closing bracket.
        private boolean more(char close) {
            skip();
            if (peek() == ',') {
                i++;
                return true;
            }
            expect(close);
            return false;
        }

        private void expect(char c) {
            skip();
            if (peek() != c) {
                throw error("expected '" + c + "'");
            }
            i++;
        }

        private void skip() {
            while (peek() == ' ' || peek() == '\t' || peek() == '\n' || peek() == '\r') {
                i++;
            }
        }

        private char peek() {
            return peek(i);
        }

        private char peek(int at) {
            return at < s.length() ? s.charAt(at) : '\0';
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + i);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java BackEndStub.java <port> [messages.json]");
            System.exit(2);
        }
        BackEndStub stub = new BackEndStub(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        stub.start();
        System.out.println("back-end stand-in listening on http://127.0.0.1:" + stub.port());
    }
}
