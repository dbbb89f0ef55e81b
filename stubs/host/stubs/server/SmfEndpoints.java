// Stand-in: the SMF screens' endpoints of the device-services server (token validation, OAuth authorize page).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <pre>
 *   SmfEndpoints smf = SmfEndpoints.install(server, quvPath);
 *   smf.clients.put(clientId, redirectUri)   // a registered OAuth client
 *   smf.denied.add(clientId)                 // the account holder refuses this client
 *   smf.codes                                // authorization codes handed out, to their client id
 * </pre>
 * GET quvPath/smf/2.0/validate answers {"data":[true]} for a token the server can verify, else
 * {"errors":[{"code":5,...}]}. GET quvPath/oauth2/authorize answers a page titled
 * "Success code=..." or "Failure error=...".
 */
public final class SmfEndpoints {
    public final Map<String, String> clients = new ConcurrentHashMap<>();
    public final java.util.Set<String> denied = ConcurrentHashMap.newKeySet();
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private final DeviceServicesServer server;

    private SmfEndpoints(DeviceServicesServer server) {
        this.server = server;
    }

    public static SmfEndpoints install(DeviceServicesServer server, String quvPath) {
        SmfEndpoints smf = new SmfEndpoints(server);
        server.createContext(quvPath + "/smf/2.0/validate", smf::validate);
        server.createContext(quvPath + "/oauth2/authorize", smf::authorize);
        return smf;
    }

    private void validate(HttpExchange ex) throws IOException {
        if (!server.verify(ex)) {
            DeviceServicesServer.send(ex, 403, "{\"errors\":[{\"code\":5,\"message\":\"Client forbidden\"}]}");
            return;
        }
        DeviceServicesServer.send(ex, 200, "{\"data\":[true]}");
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String clientId = q.get("client_id");
        String outcome;
        if (!"code".equals(q.get("response_type"))) {
            outcome = "Failure error=unsupported_response_type";
        } else if (clientId == null || !clients.getOrDefault(clientId, "").equals(q.get("redirect_uri"))
                || q.getOrDefault("app_identifier", "").isEmpty()) {
            outcome = "Failure error=invalid_client";
        } else if (denied.contains(clientId)) {
            outcome = "Failure error=access_denied";
        } else {
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, clientId);
            outcome = "Success code=" + code;
        }
        ex.getResponseHeaders().set("Content-Type", "text/html");
        DeviceServicesServer.send(ex, 200, "<html><head><title>" + outcome + "</title></head><body><h1>"
                + outcome + "</h1></body></html>");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
