// Replacement for the analytics report server (not to be had here): a small HTTP server on
// loopback that stores the events it is sent and answers each upload with the A/B config it was
// given at its start and the count of events it stored. Given the app's secret key, it decrypts
// a body sent encrypted (AES/CBC/PKCS5Padding, SHA-256 of the key, the IV before the ciphertext).
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportServer {
    private final HttpServer server;
    private final JSONObject abConfig;
    private final String secretKey;
    /** The header of each upload received, and every event, in the order they came. */
    public final List<JSONObject> headers = new ArrayList<>();
    public final List<JSONObject> events = new ArrayList<>();

    /** abConfigFile: the A/B config to answer with (a JSON object); secretKey may be null. */
    public ReportServer(File abConfigFile, String secretKey) throws Exception {
        this.abConfig = new JSONObject(new String(Files.readAllBytes(abConfigFile.toPath()), StandardCharsets.UTF_8));
        this.secretKey = secretKey;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts serving; returns the url to upload to. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/2/app_log/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if ("true".equals(exchange.getRequestHeaders().getFirst("X-Encrypted"))) {
                body = decrypt(body);
            }
            JSONObject upload = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONArray received = upload.getJSONArray("events");
            synchronized (this) {
                headers.add(upload.getJSONObject("header"));
                for (int i = 0; i < received.length(); i++) {
                    events.add(received.getJSONObject(i));
                }
                reply = new JSONObject().put("message", "success").put("count", events.size()).put("ab_config", abConfig).toString();
            }
        } catch (Exception e) {
            status = 400;
            reply = JSONObject.quote(String.valueOf(e.getMessage()));
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private byte[] decrypt(byte[] body) throws Exception {
        if (secretKey == null) {
            throw new IllegalStateException("encrypted body, but no secret key");
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(body, 16)));
        return cipher.doFinal(body, 16, body.length - 16);
    }
}
