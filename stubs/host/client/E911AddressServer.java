// Stand-in for the E911 address server: an HTTP server on 127.0.0.1 keeping one address per MDN.
package client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class E911AddressServer implements HttpHandler {
    /** Addresses on file by MDN. */
    public final Map<String, JSONObject> addresses = new ConcurrentHashMap<>();
    private final HttpServer server;

    public E911AddressServer() throws IOException {
        this(0);
    }

    public E911AddressServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/address", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/address";
    }

    /** Runs the server alone (for ./start runs) on the port given. */
    public static void main(String[] args) throws IOException {
        System.out.println(new E911AddressServer(Integer.parseInt(args[0])).url());
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String mdn = request.optString("mdn");
            JSONObject response = new JSONObject();
            if ("query".equals(request.optString("reqType"))) {
                JSONObject stored = addresses.get(mdn);
                response.put("code", stored != null ? "00000" : "13019").put("address", stored);
            } else {
                JSONObject address = request.getJSONObject("address");
                String code = check(address, "true".equals(request.optString("isPartialValidation")));
                if (code == null) {
                    addresses.put(mdn, address);
                    code = "00000";
                } else {
                    JSONObject suggestion = suggest(address);
                    if (check(suggestion, false) == null) {
                        response.put("suggestions", new JSONArray().put(suggestion));
                    }
                    response.put("msg", "address not validated");
                }
                response.put("code", code);
            }
            body = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
        } catch (JSONException e) {
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Zip of five digits (13025), numeric house number unless partial validation (13027), a named road (13028). */
    private static String check(JSONObject address, boolean partial) {
        if (!address.optString("zip").matches("\\d{5}")) {
            return "13025";
        }
        if (!partial && !address.optString("houseNumber").matches("\\d+")) {
            return "13027";
        }
        return address.optString("road").matches(".*[A-Za-z].*") ? null : "13028";
    }

    /** The address with the zip cut to its first five digits and the house number to its leading digits. */
    private static JSONObject suggest(JSONObject address) throws JSONException {
        JSONObject suggestion = new JSONObject(address.toString());
        suggestion.put("zip", address.optString("zip").replaceAll("\\D", "").replaceFirst("^(\\d{5}).*", "$1"));
        return suggestion.put("houseNumber", address.optString("houseNumber").replaceFirst("^(\\d*).*", "$1"));
    }
}
