// Stand-in for the Supabase backend's two RPCs (set_game_state_v2, report_game_phase_v2),
// for runs and tests on loopback only. Not a real Supabase server.
package supabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

/**
 * Serves both RPC paths over HTTP on a loopback port picked by start(), which must run before
 * url(). Every request is counted. Non-POST requests and other paths get 404, and a wrong apikey
 * or Bearer header gets 401. Bad JSON gets 400. A device not added via addDevice, or a signature
 * unequal to the hex HMAC-SHA256 of deviceId|state|roundTs|ts (roundTs empty when null), gets 401.
 * Accepted state calls record the state, while phase calls record the phase and set or clear the
 * round timestamp.
 */
public class SupabaseStub {
    private static final String STATE_PATH = "/rest/v1/rpc/set_game_state_v2";
    private static final String PHASE_PATH = "/rest/v1/rpc/report_game_phase_v2";

    private final String apiKey;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Map<String, String> phases = new ConcurrentHashMap<>();
    private final Map<String, Long> roundTss = new ConcurrentHashMap<>();
    private final AtomicInteger calls = new AtomicInteger();
    private HttpServer server;

    public SupabaseStub(String apiKey) { this.apiKey = apiKey; }

    public void addDevice(String deviceId, String secret) { secrets.put(deviceId, secret); }

    public int start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() { if (server != null) server.stop(0); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public String state(String deviceId) { return states.get(deviceId); }

    public String phase(String deviceId) { return phases.get(deviceId); }

    public Long roundTs(String deviceId) { return roundTss.get(deviceId); }

    public int calls() { return calls.get(); }

    private void handle(HttpExchange ex) throws IOException {
        calls.incrementAndGet();
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            boolean isState = STATE_PATH.equals(path);
            if (!"POST".equals(ex.getRequestMethod()) || !(isState || PHASE_PATH.equals(path))) {
                send(ex, 404, "{\"message\":\"not found\"}");
                return;
            }
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("apikey"))
                    || !("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"message\":\"bad api key\"}");
                return;
            }
            String deviceId, state, sig;
            Long roundTs;
            long ts;
            try {
                JSONObject j = new JSONObject(new String(body, StandardCharsets.UTF_8));
                deviceId = j.getString("p_device_id");
                state = j.getString("p_state");
                ts = j.getLong("p_ts");
                sig = j.getString("p_sig");
                roundTs = j.isNull("p_round_ts") ? null : j.getLong("p_round_ts");
            } catch (Exception e) {
                send(ex, 400, "{\"message\":\"bad request\"}");
                return;
            }
            String secret = secrets.get(deviceId);
            String msg = deviceId + "|" + state + "|" + (roundTs == null ? "" : roundTs) + "|" + ts;
            if (secret == null || !MessageDigest.isEqual(hmacHex(secret, msg).getBytes(StandardCharsets.UTF_8),
                    sig.getBytes(StandardCharsets.UTF_8))) {
                send(ex, 401, "{\"message\":\"bad device or signature\"}");
                return;
            }
            if (isState) {
                states.put(deviceId, state);
            } else {
                phases.put(deviceId, state);
                if (roundTs != null) roundTss.put(deviceId, roundTs); else roundTss.remove(deviceId);
            }
            send(ex, 200, "null");
        }
    }

    private static String hmacHex(String key, String msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(msg.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
