/*
 * Stand-in for the shop API server, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 that answers the two calls the library makes, from stubs/shopapi/packs.json and
 * the request itself. The tests' JVM resolves the shop's host names to it (stubs/hosts) and
 * trusts its self-signed certificate (stubs/shop.p12).
 */
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopApiServer {

    private static final String KEY_STORE = "stubs/shop.p12";
    private static final char[] KEY_STORE_PASSWORD = "shopstub".toCharArray();
    private static final String PACKS = "stubs/shopapi/packs.json";
    /** The response header that GoogleHoustonValidation reads the shop's transaction id from. */
    private static final String TRANSACTION_ID_HEADER = "ubisoft-transaction-id";

    private final HttpsServer server;

    private ShopApiServer(HttpsServer server) {
        this.server = server;
    }

    public static ShopApiServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/store/v2/packs.php", exchange -> answer(exchange, () -> packs(pairs(exchange.getRequestURI().getQuery()))));
        server.createContext("/partners/google/", exchange -> answer(exchange, () ->
                validation(pairs(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), exchange)));
        server.start();
        return new ShopApiServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** Splits "a=1&b=2" on '&' and each pair at its first '=', decoding nothing. */
    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    pairs.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return pairs;
    }

    /** The packs of one product and portal, in data order, with the texts of the language or of "en". */
    private static String packs(Map<String, String> query) throws Exception {
        JSONArray packs = new JSONObject(new String(Files.readAllBytes(Paths.get(PACKS)), StandardCharsets.UTF_8)).getJSONArray("packs");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < packs.length(); i++) {
            JSONObject pack = packs.getJSONObject(i);
            if (pack.getString("product").equals(query.get("product")) && pack.getString("portal").equalsIgnoreCase(query.get("portal"))) {
                JSONObject languages = pack.getJSONObject("languages");
                JSONObject texts = languages.has(query.get("language")) ? languages.getJSONObject(query.get("language")) : languages.getJSONObject("en");
                JSONObject entry = new JSONObject().put("id", pack.getString("id")).put("type", pack.getString("type")).put("tier", pack.getString("tier"));
                for (Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    entry.put(key, texts.getString(key));
                }
                answer.put(entry);
            }
        }
        return answer.toString();
    }

    /** Checks the receipt's signature with the game's public key, as Play signs purchases (SHA1withRSA). */
    private static String validation(Map<String, String> form, HttpExchange exchange) throws JSONException {
        for (String field : new String[] {"publickey", "signature", "receipt"}) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                return new JSONObject().put("code", 1).put("code_str", "missing " + field).toString();
            }
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(form.get("publickey")))));
            verifier.update(form.get("receipt").getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(form.get("signature")))) {
                return new JSONObject().put("code", 3).put("code_str", "signature does not match the receipt").toString();
            }
            JSONObject receipt = new JSONObject(form.get("receipt"));
            exchange.getResponseHeaders().set(TRANSACTION_ID_HEADER, receipt.optString("orderId"));
            JSONObject order = new JSONObject().put("autoRenewing", receipt.optBoolean("autoRenewing", false));
            return new JSONObject().put("code", 0).put("code_str", "OK").put("orders", new JSONArray().put(order)).toString();
        } catch (Exception e) {
            return new JSONObject().put("code", 2).put("code_str", "malformed public key, signature or receipt: " + e).toString();
        }
    }

    private interface Answer {
        String json() throws Exception;
    }

    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        byte[] bytes;
        try {
            bytes = answer.json().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
