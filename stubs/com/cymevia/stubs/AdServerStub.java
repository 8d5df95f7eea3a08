// Stand-in for the ad server (a remote service, not rebuilt here): a small HTTPS server on
// 127.0.0.1 that answers initSDK with a configuration pointing back at itself, the waterfall with
// rows of inventory.json, and the ad pages as plain HTML.
package com.cymevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServerStub {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    public final String baseUrl;
    /** Where the SDK sends initSDK. */
    public final String apiUrl;
    /** The initSDK data; tests may change it. */
    public volatile String config;
    /** Page name to HTML; a removed page answers 404. */
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    /** When set, replies carry it as the kdz-force-gdpr header. */
    public volatile Integer forceGdpr;
    private final JSONObject inventory;

    /**
     * Makes a self-signed certificate for localhost with the JDK's keytool, makes this JVM trust
     * it, and starts listening on a free port.
     */
    public static AdServerStub start() throws Exception {
        SSLContext sslContext = createSslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return new AdServerStub(server);
    }

    private AdServerStub(HttpsServer server) throws Exception {
        this.server = server;
        baseUrl = "https://127.0.0.1:" + server.getAddress().getPort();
        apiUrl = baseUrl + "/api/sdk";
        config = resource("config.json");
        inventory = new JSONObject(resource("inventory.json"));
        for (String name : new String[]{"interstitial", "game", "rewarded", "banner", "bidder", "player"}) {
            pages.put(name + ".html", "<!DOCTYPE html><html><head><title>" + name + "</title></head>"
                    + "<body><script>KidozAndroid.onViewReady();</script></body></html>");
        }
        server.createContext("/waterfall", this::waterfall);
        server.createContext("/pages/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath().substring("/pages/".length()));
            reply(exchange, page == null ? 404 : 200, page == null ? "" : page);
        });
        server.createContext("/", this::initSdk);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String resource(String name) throws Exception {
        try (InputStream in = AdServerStub.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${base}", baseUrl);
        }
    }

    private void initSdk(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!"initSDK".equals(query.get("method_name"))) {
            reply(exchange, 404, "");
        } else if (isEmpty(query.get("publisher_id")) || isEmpty(query.get("access_token"))) {
            reply(exchange, 401, "{\"success\":false}");
        } else {
            reply(exchange, 200, "{\"success\":true,\"data\":" + config + "}");
        }
    }

    /**
     * Checks the request's signature, then answers the publisher's rows for the widget type and
     * is_rewarded, with the column names as row 0; 204 when none match.
     */
    private void waterfall(HttpExchange exchange) throws IOException {
        try {
            answerWaterfall(exchange, query(exchange));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answerWaterfall(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        if (isEmpty(query.get("access_token")) || !signature(query).equals(query.get("hash"))) {
            reply(exchange, 401, "{\"success\":false}");
            return;
        }
        JSONArray rows = new JSONArray().put(inventory.getJSONArray("columns"));
        JSONArray items = inventory.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("publisher_id").equals(query.get("publisher_id"))
                    && item.getString("widget_type").equals(query.get("widget_type"))
                    && item.getString("is_rewarded").equals(query.get("is_rewarded"))) {
                rows.put(item.getJSONArray("row"));
            }
        }
        if (rows.length() == 1) {
            reply(exchange, 204, null);
        } else {
            reply(exchange, 200, new JSONObject().put("success", true)
                    .put("data", new JSONObject().put("content_items", rows)).toString());
        }
    }

    /** SHA-1 of the values sorted by key (hash and User-Agent left out), the ts and the token. */
    private static String signature(Map<String, String> query) {
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(query).entrySet()) {
            if (!entry.getKey().equals("hash") && !entry.getKey().equals("User-Agent")) {
                signed.append(entry.getValue());
            }
        }
        signed.append(query.get("ts")).append(query.get("access_token"));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signed.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private void reply(HttpExchange exchange, int code, String body) throws IOException {
        System.out.println("ad server: " + exchange.getRequestURI().getPath() + " -> " + code);
        if (forceGdpr != null) {
            exchange.getResponseHeaders().add("kdz-force-gdpr", String.valueOf(forceGdpr));
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static SSLContext createSslContext() throws Exception {
        File keyStoreFile = File.createTempFile("adserver", ".p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        Files.delete(keyStoreFile.toPath());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return sslContext;
    }
}
