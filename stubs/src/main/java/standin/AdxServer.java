/*
 * Stand-in, not a real ADX server: a tiny HTTP server on the loopback address that answers the SDK's ADX
 * requests for tests and the example. It serves the cloud config it was started with, the SLS
 * credentials, the SLS error report and the own-ADX ads of its config's "ads" section, and records each request's decrypted data for a test to
 * read. Requests and answers use the SDK's envelope: POST {"data": <AES text>}, answer
 * {"code": 1, "data": <AES text>}, AES/CBC/PKCS5Padding in Base64, keyed by the same setting as
 * the SDK's AesParser: the system properties "adx.aes.key" (16, 24 or 32 characters) and
 * "adx.aes.iv" (16 characters).
 *
 * Start: AdxServer server = AdxServer.start(AdxServer.sampleConfig()) (the loopback address, a free
 * port); give server.baseUrl() to the SDK as its base URL; server.stop() at the end.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AdxServer {

    public static final String KEY_PROPERTY = "adx.aes.key";
    public static final String IV_PROPERTY = "adx.aes.iv";

    /** Paths of the SDK's "confme" service (ConfmeInterface). */
    public static final String PATH_AD_SETTING = "/confme/setting";
    public static final String PATH_SLS_CONFIG = "/confme/sls";
    public static final String PATH_SLS_ERROR = "/confme/sls_error";
    public static final String PATH_ADX_AD = "/confme/ad";

    /** An answer to one request's decrypted data; null answers code 0 (failure). */
    public interface Route {
        String answer(String data) throws Exception;
    }

    private final HttpServer server;
    private volatile String config;
    private volatile String slsConfig;

    /** Decrypted data of each request, per path, in arrival order. */
    public final List<String> configRequests = new CopyOnWriteArrayList<>();
    public final List<String> slsConfigRequests = new CopyOnWriteArrayList<>();
    public final List<String> errorReports = new CopyOnWriteArrayList<>();
    public final List<String> adRequests = new CopyOnWriteArrayList<>();

    private AdxServer(String config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(PATH_AD_SETTING, configRequests, new Route() {
            @Override
            public String answer(String data) {
                return AdxServer.this.config;
            }
        });
        serve(PATH_SLS_CONFIG, slsConfigRequests, new Route() {
            @Override
            public String answer(String data) throws Exception {
                return slsConfig != null ? slsConfig : new JSONObject()
                        .put("access_key_id", "standin-key-id")
                        .put("access_key_secret", "standin-key-secret")
                        .put("token", "standin-token")
                        .put("current_time", System.currentTimeMillis() / 1000)
                        .put("token_expire_time", 3600)
                        .put("endpoint", baseUrl() + "/sls")
                        .put("project", "standin-project")
                        .put("logstore", "standin-logstore")
                        .toString();
            }
        });
        serve(PATH_SLS_ERROR, errorReports, new Route() {
            @Override
            public String answer(String data) {
                return "{}";
            }
        });
        // Own-ADX ads: the config's top-level "ads" object lists each slot's ads under its slot id;
        // a request gets its slot's list ({"ads": [...]}), empty for a slot with none.
        serve(PATH_ADX_AD, adRequests, new Route() {
            @Override
            public String answer(String data) throws Exception {
                JSONObject ads = new JSONObject(AdxServer.this.config).optJSONObject("ads");
                JSONArray slotAds = ads == null ? null : ads.optJSONArray(String.valueOf(new JSONObject(data).optLong("slot_id")));
                return new JSONObject().put("ads", slotAds != null ? slotAds : new JSONArray()).toString();
            }
        });
        server.start();
    }

    /** Starts a server on a free loopback port that serves config (the cloud config JSON). */
    public static AdxServer start(String config) throws IOException {
        return new AdxServer(config);
    }

    /** The sample cloud config, standin/config.json. */
    public static String sampleConfig() throws IOException {
        try (InputStream in = AdxServer.class.getResourceAsStream("/standin/config.json")) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    /** The base URL the SDK is given: http://<loopback address>:<port>. */
    public String baseUrl() {
        InetAddress address = server.getAddress().getAddress();
        String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    /** Replaces the cloud config served from now on. */
    public void setConfig(String config) {
        this.config = config;
    }

    /** Replaces the SLS credentials JSON; null serves fresh stand-in credentials valid for an hour. */
    public void setSlsConfig(String slsConfig) {
        this.slsConfig = slsConfig;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a POST route: the request's data is decrypted, recorded and answered through route. */
    private void serve(String path, final List<String> records, final Route route) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String reply;
                try {
                    String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    String data = decrypt(new JSONObject(body).optString("data"));
                    records.add(data);
                    String answer = route.answer(data);
                    reply = answer == null ? new JSONObject().put("code", 0).toString()
                            : new JSONObject().put("code", 1).put("data", encrypt(answer)).toString();
                } catch (Exception e) {
                    reply = "{\"code\":0,\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
    }

    public static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        String key = System.getProperty(KEY_PROPERTY);
        String iv = System.getProperty(IV_PROPERTY);
        if (key == null || iv == null) {
            throw new IllegalStateException("set " + KEY_PROPERTY + " and " + IV_PROPERTY);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
