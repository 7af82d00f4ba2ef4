/* Stand-in for the app's native network library (Naza), which no registry serves: see README. */
package cc.galvefen.naza;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Speed tests, latency probes, endpoint discovery and HTTP calls over java.net. */
public final class Naza {
    private static final int TIMEOUT_MS = 5000;
    private static final List<String> errors = new ArrayList<>();

    static {
        // The resolve forms send the URL's own host in the Host header.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private Naza() {
    }

    /** The time in ms of a TCP connect to the config's server and server_port. */
    public static long legacySpeedTest(String configJson) throws Exception {
        try {
            JSONObject config = new JSONObject(configJson);
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(config.getString("server"), config.getInt("server_port")), TIMEOUT_MS);
            }
            return (System.nanoTime() - start) / 1_000_000;
        } catch (IOException | JSONException e) {
            throw error("speedTest", e);
        }
    }

    public static String legacyBatchSpeedTest(String configsJson) throws JSONException {
        JSONArray configs = new JSONArray(configsJson);
        JSONArray results = new JSONArray();
        for (int i = 0; i < configs.length(); i++) {
            Map<String, Object> item = new HashMap<>();
            try {
                item.put("latency", legacySpeedTest(configs.get(i).toString()));
            } catch (Exception e) {
                item.put("error", e.getMessage());
            }
            results.put(new JSONObject(item));
        }
        return results.toString();
    }

    /** Each probe URL mapped to the ms of an HTTP GET, or to its error. */
    public static String legacyServiceLatency(String configJson, String probesJson) throws JSONException {
        JSONArray probes = new JSONArray(probesJson);
        Map<String, Object> results = new HashMap<>();
        for (int i = 0; i < probes.length(); i++) {
            String url = probes.getString(i);
            try {
                results.put(url, timedGet(url));
            } catch (IOException e) {
                results.put(url, error("serviceLatency " + url, e).getMessage());
            }
        }
        return new JSONObject(results).toString();
    }

    /** The first of the naza.endpoints candidates that answers, with its latency. */
    public static String discoverEndpoint() throws IOException {
        for (String url : System.getProperty("naza.endpoints", "").split(",")) {
            if (url.trim().isEmpty()) {
                continue;
            }
            try {
                long latency = timedGet(url.trim());
                Map<String, Object> found = new HashMap<>();
                found.put("endpoint", url.trim());
                found.put("latency", latency);
                return new JSONObject(found).toString();
            } catch (IOException e) {
                error("discoverEndpoint " + url.trim(), e);
            }
        }
        throw error("discoverEndpoint", new IOException("no endpoint answered"));
    }

    public static String httpGet(String address, String headersJson) {
        return request("GET", address, headersJson, null, null, null);
    }

    public static String httpPost(String address, String headersJson, String body) {
        return request("POST", address, headersJson, body.getBytes(StandardCharsets.UTF_8), null, null);
    }

    public static String httpPostWithResolve(String address, String headersJson, String body, String resolveHost, String resolveIp) {
        return request("POST", address, headersJson, body.getBytes(StandardCharsets.UTF_8), resolveHost, resolveIp);
    }

    public static String httpPostEncrypted(String address, String headersJson, String body, String encryptionKey) {
        return request("POST", address, headersJson, encrypt(body, encryptionKey), null, null);
    }

    public static String httpPostEncryptedWithResolve(String address, String headersJson, String body, String encryptionKey, String resolveHost, String resolveIp) {
        return request("POST", address, headersJson, encrypt(body, encryptionKey), resolveHost, resolveIp);
    }

    /** The error lines since the last drain, one a line. */
    public static String drainErrorLogs() {
        synchronized (errors) {
            String lines = String.join("\n", errors);
            errors.clear();
            return lines;
        }
    }

    private static <E extends Exception> E error(String what, E e) {
        synchronized (errors) {
            errors.add(what + ": " + e);
        }
        return e;
    }

    private static long timedGet(String url) throws IOException {
        long start = System.nanoTime();
        HttpURLConnection connection = open(new URL(url));
        connection.getResponseCode();
        connection.disconnect();
        return (System.nanoTime() - start) / 1_000_000;
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /** AES-GCM with the SHA-256 of the key, nonce first, in Base64. */
    private static byte[] encrypt(String body, String encryptionKey) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] text = cipher.doFinal(body.getBytes(StandardCharsets.UTF_8));
            byte[] message = new byte[nonce.length + text.length];
            System.arraycopy(nonce, 0, message, 0, nonce.length);
            System.arraycopy(text, 0, message, nonce.length, text.length);
            return Base64.getEncoder().encode(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String request(String method, String address, String headersJson, byte[] body, String resolveHost, String resolveIp) {
        Map<String, Object> reply = new HashMap<>();
        try {
            URL url = new URL(address);
            boolean resolve = resolveHost != null && resolveHost.equalsIgnoreCase(url.getHost());
            HttpURLConnection connection = open(resolve ? new URL(url.getProtocol(), resolveIp, url.getPort(), url.getFile()) : url);
            connection.setRequestMethod(method);
            if (resolve) {
                connection.setRequestProperty("Host", url.getAuthority());
            }
            JSONObject headers = new JSONObject(headersJson);
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.getString(key));
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            reply.put("success", status / 100 == 2);
            reply.put("statusCode", status);
            reply.put("body", in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            reply.put("success", false);
            reply.put("error", error(method + " " + address, e).toString());
        }
        return new JSONObject(reply).toString();
    }
}
