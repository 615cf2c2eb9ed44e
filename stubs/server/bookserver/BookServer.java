/*
 * Stand-in for the app's own book server (AppSettings.getServerUrl(), "http://api-host.example/api/v1/"),
 * which can't be had here. It serves the books of the JSON files in stubs/server/data, on the JDK's
 * own HTTP server, with no other dependency:
 *   GET  books/active_v2[?apptype=a,b,...]   the books of those app types (all without the parameter)
 *   GET  book/{serial}/lastUpdate            {"update", "ads"} of the book
 *   GET  book/{serial}/content               the book's content
 *   GET  book/{serial}/file/{fileId}/email/{email}/hash/{hash}
 *                                             records the request in <out>/outbox.txt (the hash is not checked)
 *   POST ads/stat                             appends the posted figures to <out>/ads_stats.txt
 *   GET  /img/{name}                          the picture <data>/img/{name} that the books name, with its type
 * Anything else, or an unknown serial, is a 404. Dates are in the app's formats (Constants.SERVER_DATE_TIME
 * and SERVER_DATE) in the data files.
 *
 * Run it alone:  java stubs/server/bookserver/BookServer.java [dataDir] [outDir] [port]
 * (defaults stubs/server/data, target/server and 80), with the app's host pointed at 127.0.0.1.
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves book data from JSON files over the JDK HTTP server, so the app can run against a local
 * host. One handler takes every path. It decodes the segments after /api/v1/, tries the routes in
 * order, and answers with JSON built from books.json and content/{serial}.json, or appends a line
 * to a file in the out directory. A RuntimeException, such as one from a malformed data file,
 * becomes a 500 that carries its message.
 */
public class BookServer {

    public static final String API = "/api/v1/";

    private final HttpServer mServer;
    private final File mDataDir;
    private final File mOutDir;

    private BookServer(File dataDir, File outDir, int port) throws IOException {
        mDataDir = dataDir;
        mOutDir = outDir;
        // Binds to the loopback address only. Port 0 lets the system pick a free port, which
        // getPort then reports; backlog 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 and returns it running. */
    public static BookServer start(File dataDir, File outDir, int port) throws IOException {
        BookServer server = new BookServer(dataDir, outDir, port);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        File out = new File(args.length > 1 ? args[1] : "target/server");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        start(data, out, port);
        System.out.println("book server on 127.0.0.1:" + port + API + ", data " + data + ", out " + out);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], "UTF-8");
            }
            boolean get = "GET".equals(exchange.getRequestMethod());
            // Built for every request from the path's last decoded segment, but only used when the
            // path starts with /img/. For example, /img/a%20b.png reads <data>/img/a b.png.
            File picture = new File(new File(mDataDir, "img"), URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
            if (get && path.startsWith("/img/") && picture.isFile()) {
                reply(exchange, 200, Files.probeContentType(picture.toPath()), Files.readAllBytes(picture.toPath()));
            } else if (get && Arrays.equals(parts, new String[]{"books", "active_v2"})) {
                reply(exchange, 200, Json.write(activeBooks(exchange.getRequestURI().getRawQuery())));
            } else if (get && parts.length == 3 && parts[0].equals("book") && book(parts[1]) != null
                    && parts[2].equals("lastUpdate")) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("update", update(parts[1]));
                answer.put("ads", book(parts[1]).getOrDefault("ads", new ArrayList<>()));
                reply(exchange, 200, Json.write(answer));
            } else if (get && parts.length == 3 && parts[0].equals("book") && book(parts[1]) != null
                    && parts[2].equals("content")) {
                reply(exchange, 200, Json.write(content(parts[1])));
            } else if (get && parts.length == 8 && parts[0].equals("book") && book(parts[1]) != null
                    && parts[2].equals("file") && parts[4].equals("email") && parts[6].equals("hash")) {
                append("outbox.txt", "email=" + parts[5] + " book=" + parts[1] + " file=" + parts[3]);
                reply(exchange, 200, "{}");
            } else if ("POST".equals(exchange.getRequestMethod()) && Arrays.equals(parts, new String[]{"ads", "stat"})) {
                append("ads_stats.txt", URLDecoder.decode(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
                reply(exchange, 200, "{}");
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    /** The data files are read at each request, so that an edit takes effect at once. */
    private List<Object> books() throws IOException {
        return asList(Json.parse(read(new File(mDataDir, "books.json"))));
    }

    private List<Object> activeBooks(String query) throws IOException {
        List<String> appTypes = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("apptype=")) {
                    appTypes = Arrays.asList(URLDecoder.decode(pair.substring(8), "UTF-8").split(","));
                }
            }
        }
        List<Object> list = new ArrayList<>();
        for (Object entry : books()) {
            Map<String, Object> book = asMap(entry);
            if (appTypes == null || appTypes.contains(String.valueOf(book.get("app_type")))) {
                Map<String, Object> listed = new LinkedHashMap<>();
                for (String key : new String[]{"id", "title", "serial", "video_parents", "update"}) {
                    if (book.containsKey(key)) {
                        listed.put(key, book.get(key));
                    }
                }
                list.add(listed);
            }
        }
        return list;
    }

    private Map<String, Object> content(String serial) throws IOException {
        Map<String, Object> file = contentFile(serial);
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("status", 200);
        content.put("update", update(serial));
        content.put("lang", file.get("lang"));
        content.put("app_type", book(serial).get("app_type"));
        content.put("stats_entries", file.get("stats_entries"));
        content.put("topics", file.get("topics"));
        return content;
    }

    /** The book's date: its list entry's, or else its content file's. */
    private Object update(String serial) throws IOException {
        Object update = book(serial).get("update");
        return update != null ? update : contentFile(serial).get("update");
    }

    private Map<String, Object> book(String serial) throws IOException {
        for (Object entry : books()) {
            if (serial.equals(asMap(entry).get("serial"))) {
                return asMap(entry);
            }
        }
        return null;
    }

    private Map<String, Object> contentFile(String serial) throws IOException {
        return asMap(Json.parse(read(new File(new File(mDataDir, "content"), serial + ".json"))));
    }

    private synchronized void append(String file, String line) throws IOException {
        mOutDir.mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(mOutDir, file), true), StandardCharsets.UTF_8)) {
            out.write(line + "\n");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object value) {
        return (List<Object>) value;
    }

    /** Plain JSON: objects keep their key order; numbers are longs or doubles. */
    static final class Json {
        private final String mText;
        private int mPos;

        private Json(String text) {
            mText = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.mPos != text.length()) {
                throw json.error("end of text expected");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            char c = peek();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                mPos++;
                skipSpace();
                if (peek() == '}') {
                    mPos++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (next() == ',');
                // The loop's last next() consumed a character that was not a comma. Stepping back
                // lets expect('}') check that character and report its position.
                mPos--;
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                mPos++;
                skipSpace();
                if (peek() == ']') {
                    mPos++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (next() == ',');
                mPos--;
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (mText.startsWith(word, mPos)) {
                    mPos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            if (number.isEmpty()) {
                throw error("value expected");
            }
            // Only an optional minus and digits become a Long. So 42 gives 42L, while 1.5 and 1e3
            // give Doubles. A run such as 1-2 passes the character scan but makes Double.valueOf
            // throw NumberFormatException, which handle turns into a 500.
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = next()) != '"') {
                if (c == '\\') {
                    char e = next();
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16)); mPos += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private char peek() {
            if (mPos >= mText.length()) {
                throw error("unexpected end");
            }
            return mText.charAt(mPos);
        }

        private char next() {
            char c = peek();
            mPos++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) {
                throw error("'" + c + "' expected");
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + mPos);
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object value, StringBuilder sb) {
            if (value instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<String, Object> e : asMap(value).entrySet()) {
                    sb.append(sep);
                    write(e.getKey(), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object item : asList(value)) {
                    sb.append(sep);
                    write(item, sb);
                    sep = ",";
                }
                sb.append(']');
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(value);
            }
        }
    }
}
