// Stand-in for the vendor's sign-in and billing server (SdkConfig.productionUrl / sandboxUrl), which
// cannot be had here: a small HTTP server on 127.0.0.1 that answers each ApiService call and serves
// the login, bind-email and payment pages from its input. Sign-in has no password. As a billing
// stand-in it answers unpaid: no order is ever paid, purchased is false and there are no purchases.
package com.garvevio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    private final HttpServer server;
    /** Known app ids, each with the product ids that it sells. */
    private final Map<String, List<String>> products;
    /** Login token of a connection -> the user that logged in with it, "" until then. */
    private final Map<String, String> connections = new ConcurrentHashMap<>();
    /** Login token of a user -> user. */
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();
    private final Set<String> boundEmails = ConcurrentHashMap.newKeySet();
    /** Access token -> {app id, user id}. */
    private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
    /** Order id -> {app id, user id, product id}; all of them unpaid. */
    private final Map<String, String[]> orders = new ConcurrentHashMap<>();

    public StandInServer(int port, Map<String, List<String>> products) throws IOException {
        this.products = products;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Signs a user in, as the login page or the helper app does: the user JSON with a new token.
     */
    public JSONObject login(String user) throws JSONException, IOException {
        String token = UUID.randomUUID().toString();
        userTokens.put(token, user);
        return new JSONObject().put("user_id", user).put("token", token)
                .put("bindedReward", boundEmails.contains(user) ? 1 : 0).put("bindEmailUrl", bindEmailUrl(user));
    }

    /** The bind-email page of a user, "" once the email is bound. */
    private String bindEmailUrl(String user) throws IOException {
        return boundEmails.contains(user) ? "" : url() + "/bind/email?user=" + encode(user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] owner = auth == null ? null : accessTokens.get(auth.substring("Bearer ".length()));
        try {
            if (path.startsWith("/api/") || path.startsWith("/connection/sdk/start")
                    || path.startsWith("/connection/sdk/result")) {
                String appId = query.get("app_id");
                if (!products.containsKey(appId)) {
                    api(exchange, 404, "unknown app id: " + appId, null);
                } else if (path.matches("/api/(products|purchases|purchase/.*|reward/check)")
                        && (owner == null || !owner[0].equals(appId))) {
                    api(exchange, 8001, "access token invalid", null);
                } else {
                    answerApi(exchange, path, query, appId, owner);
                }
            } else {
                answerPage(exchange, path, query);
            }
        } catch (JSONException e) {
            api(exchange, 400, e.getMessage(), null);
        }
    }

    private void answerApi(HttpExchange exchange, String path, Map<String, String> query, String appId,
                           String[] owner) throws IOException, JSONException {
        switch (path) {
            case "/api/app/verify":
                api(exchange, 200, "success", new JSONObject().put("app_id", appId));
                return;
            case "/api/token":
                String userId = query.get("user_id");
                if (userId == null) {
                    api(exchange, 400, "user_id missing", null);
                    return;
                }
                String accessToken = UUID.randomUUID().toString();
                accessTokens.put(accessToken, new String[]{appId, userId});
                api(exchange, 200, "success", new JSONObject().put("access_token", accessToken)
                        .put("expire_in", System.currentTimeMillis() / 1000 + 7200));
                return;
            case "/api/user/info":
                String user = userTokens.get(String.valueOf(query.get("token")));
                if (user == null || (query.containsKey("user_id") && !user.equals(query.get("user_id")))) {
                    api(exchange, 8001, "login token invalid", null);
                    return;
                }
                JSONObject result = new JSONObject().put("user_id", user).put("bindEmailUrl", bindEmailUrl(user));
                api(exchange, 200, "success", new JSONObject().put("type", "SUCCESS").put("user_id", user)
                        .put("purchased", false).put("is_anonymous", false).put("result", result));
                return;
            case "/api/reward/check":
                api(exchange, 200, "success", new JSONObject().put("type", "SUCCESS").put("result",
                        new JSONObject().put("bindedReward", boundEmails.contains(owner[1]) ? 1 : 0)));
                return;
            case "/api/products":
                JSONArray list = new JSONArray();
                for (String productId : products.get(appId)) list.put(new JSONObject().put("product_id", productId));
                api(exchange, 200, "success", new JSONObject().put("products", list));
                return;
            case "/api/purchases":
                api(exchange, 200, "success", new JSONObject().put("purchases", new JSONArray()));
                return;
            case "/api/purchase/check":
            case "/api/purchase/consume":
                String orderId = query.get("order_id");
                String[] order = orderId == null ? null : orders.get(orderId);
                if (order == null || !order[1].equals(owner[1])
                        || (path.endsWith("consume") && !order[2].equals(query.get("product_id")))) {
                    api(exchange, 404, "order not found", null);
                } else if (path.endsWith("consume")) {
                    api(exchange, 400, "order is not paid", null);
                } else {
                    api(exchange, 200, "success", new JSONObject().put("order_id", orderId)
                            .put("product_id", order[2]).put("status", "unpaid").put("purchased", false));
                }
                return;
            case "/connection/sdk/start":
                String loginToken = query.get("login_token");
                if (loginToken == null || loginToken.isEmpty()) {
                    loginToken = UUID.randomUUID().toString();
                    connections.put(loginToken, "");
                } else if (!connections.containsKey(loginToken)) {
                    api(exchange, 404, "unknown login token", null);
                    return;
                }
                JSONObject data = new JSONObject().put("loginToken", loginToken)
                        .put("url", url() + "/connection/sdk/login?login_token=" + loginToken);
                String loggedIn = connections.get(loginToken);
                api(exchange, 200, "success", loggedIn.isEmpty() ? data.put("type", "PENDING")
                        : data.put("type", "SUCCESS").put("result", login(loggedIn)));
                return;
            case "/connection/sdk/result":
                String name = query.get("user");
                if (name == null) {
                    api(exchange, 400, "user missing", null);
                    return;
                }
                if (connections.containsKey(String.valueOf(query.get("login_token")))) {
                    connections.put(query.get("login_token"), name);
                }
                if (query.containsKey("email")) boundEmails.add(name);
                api(exchange, 200, "success", login(name));
                return;
            default:
                api(exchange, 404, "no such call: " + path, null);
        }
    }

    private void answerPage(HttpExchange exchange, String path, Map<String, String> query)
            throws IOException {
        String base = url();
        switch (path) {
            case "/connection/sdk/login":
                page(exchange, "Sign in", link(base + "/connection/sdk/result?login_token="
                        + encode(query.get("login_token")) + "&user=player", "Log in"));
                return;
            case "/bind/email":
                String user = query.get("user");
                page(exchange, "Bind an email to " + user, link(base + "/transit?r=" + encode(base
                        + "/connection/sdk/result?user=" + encode(user) + "&email=" + encode(user + "@mail.example")),
                        "Bind email"));
                return;
            case "/payment/client":
                String[] owner = accessTokens.get(String.valueOf(query.get("token")));
                String productId = query.get("product_id");
                String result = base + "/payment/pay/result?status=";
                if (owner == null || !products.get(owner[0]).contains(productId)) {
                    page(exchange, "Payment", link(result + "failed&message="
                            + encode(owner == null ? "Unauthorized" : "Unknown product " + productId), "Back"));
                    return;
                }
                String orderId = UUID.randomUUID().toString();
                orders.put(orderId, new String[]{owner[0], owner[1], productId});
                page(exchange, "Order " + orderId + ": " + productId,
                        link(result + "unpaid&order_id=" + orderId, "Pay") + link(result + "canceled", "Cancel"));
                return;
            default:
                page(exchange, "Payment finished", "");
        }
    }

    private static String link(String href, String label) {
        return "<p><a href=\"" + href + "\">" + label + "</a></p>";
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private static void api(HttpExchange exchange, int code, String message, JSONObject data) throws IOException {
        String body;
        try {
            body = new JSONObject().put("code", code).put("message", message).put("data", data).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, code == 200 ? 200 : code == 8001 ? 401 : code, "application/json", body);
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        send(exchange, 200, "text/html; charset=UTF-8",
                "<html><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
