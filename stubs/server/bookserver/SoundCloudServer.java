/*
 * Stand-in for SoundCloud's resolve API (https://api.soundcloud.com/resolve.json), which can't be
 * had here. It answers GET /resolve.json?url=<page URL>&client_id=... with {"id": <track id>} for
 * each SoundCloud page URL of data/soundcloud.json, and 404 for any other URL or path. HTTPS on the
 * JDK's own server, with the key and certificate of a PKCS12 keystore that the build makes with
 * keytool (target/soundcloud/server.p12, password "changeit"); the runs trust it through
 * -Djavax.net.ssl.trustStore, and stubs/hosts points api.soundcloud.com at 127.0.0.1.
 *
 * Run it alone:  java stubs/server/bookserver/SoundCloudServer.java [dataDir] [keystore] [port]
 * (defaults stubs/server/data, target/soundcloud/server.p12 and 443).
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SoundCloudServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer mServer;
    private final File mDataDir;

    private SoundCloudServer(File dataDir, File keystore, int port) throws IOException, GeneralSecurityException {
        mDataDir = dataDir;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 and returns it running. */
    public static SoundCloudServer start(File dataDir, File keystore, int port) throws IOException, GeneralSecurityException {
        SoundCloudServer server = new SoundCloudServer(dataDir, keystore, port);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        File keystore = new File(args.length > 1 ? args[1] : "target/soundcloud/server.p12");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(data, keystore, port);
        System.out.println("SoundCloud resolver on https://127.0.0.1:" + port + "/resolve.json, data " + data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object id = null;
        String query = exchange.getRequestURI().getRawQuery();
        if ("GET".equals(exchange.getRequestMethod()) && "/resolve.json".equals(exchange.getRequestURI().getPath())
                && query != null) {
            Map<String, Object> tracks = BookServer.asMap(BookServer.Json.parse(BookServer.read(new File(mDataDir, "soundcloud.json"))));
            for (String pair : query.split("&")) {
                if (pair.startsWith("url=")) {
                    id = tracks.get(URLDecoder.decode(pair.substring(4), "UTF-8"));
                }
            }
        }
        byte[] body = (id != null ? "{\"id\":" + id + ",\"kind\":\"track\"}" : "{\"error\":\"not found\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(id != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
