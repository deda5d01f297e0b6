/*
 * Serves every /api/v1/ path from one handler, answering each route's JSON with HTTP 200, or 400
 * with "{}" when a JSON step throws JSONException. Login checks the form against the accounts
 * given to addAccount and maps a fresh random token to the name. Later calls find their user
 * through the "token" header, and user/info gives null data when the header matches no token.
 * Orders look the SKU up in the catalogue and are numbered by the count of orders so far.
 * Unsubscribing clears signed only when no unsubscribe is pending and the subscription is signed.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the pay server (billing and sign-in), which cannot be had here. It serves the
 * SDK's /api/v1/ calls for the accounts a test adds, with SKUs from stubs/data/skus.json. It
 * answers unpaid: no VIP, an unsigned subscription, no records, until a test's own call sets the
 * fields below.
 */
public class PayServer extends StubServer {

    public volatile int payState = 0;
    public volatile boolean wholeLife = false;
    public volatile String expireDate = "";
    public volatile String nickname = "";
    public volatile boolean signed = false;
    public volatile boolean unsubscribePending = false;
    public volatile int coin = 0;
    /** The user info's firstOpen, which makes the SDK's next start sign out. */
    public volatile boolean firstOpen = false;
    public volatile JSONArray records = new JSONArray();
    /** The SKU code of every order made, in order. */
    public final List<String> orders = new CopyOnWriteArrayList<>();

    private final JSONObject catalogue;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public PayServer(int port) throws Exception {
        super(port);
        catalogue = new JSONObject(readData("skus.json"));
        server.createContext("/api/v1/", this::handle);
    }

    public void addAccount(String name, String pwd) {
        accounts.put(name, pwd);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange, 200, route(exchange).toString());
        } catch (JSONException e) {
            answer(exchange, 400, "{}");
        }
    }

    private JSONObject route(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = fields(body(exchange));
        String user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
        switch (exchange.getRequestURI().getPath().substring("/api/v1/".length())) {
            case "user/login": {
                String name = form.get("name");
                if (name == null || !String.valueOf(form.get("pwd")).equals(accounts.get(name))) {
                    return new JSONObject().put("code", 401).put("msg", "wrong name or password");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, name);
                return ok(new JSONObject().put("token", token));
            }
            case "user/info":
                return ok(user == null ? JSONObject.NULL : new JSONObject().put("userId", user)
                        .put("nickname", nickname).put("payState", payState).put("wholeLife", wholeLife)
                        .put("expireDate", expireDate).put("firstOpen", firstOpen));
            case "user/coin":
                return ok(new JSONObject().put("coin", coin));
            case "sku/config":
                return ok(catalogue.getJSONObject("config"));
            case "sku/skuAll":
                return ok(catalogue.getJSONArray("skus"));
            case "sku/order":
                return order(form.get("skuCode"));
            case "sku/sign/status":
                return ok(new JSONObject().put("status", signed ? 1 : 0));
            case "user/subscribe/record":
                return ok(records);
            case "sku/payment/unsubscribe":
                return new JSONObject().put("status", unsubscribe());
            default:
                return new JSONObject().put("code", 404);
        }
    }

    private JSONObject unsubscribe() throws JSONException {
        if (unsubscribePending) {
            return new JSONObject().put("code", "H4041").put("subscribed", false);
        }
        if (!signed) {
            return new JSONObject().put("code", "H4040").put("subscribed", false);
        }
        signed = false;
        return new JSONObject().put("code", "0").put("subscribed", true);
    }

    /** A cycle SKU's order carries a sign page URL, a one-off one Alipay's order string. */
    private JSONObject order(String skuCode) throws JSONException {
        JSONArray skus = catalogue.getJSONArray("skus");
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            if (!sku.getString("code").equals(skuCode)) {
                continue;
            }
            orders.add(skuCode);
            String number = String.valueOf(orders.size());
            boolean cycle = sku.getBoolean("cycle");
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            String prepayId = "wx" + timeStamp + number;
            return ok(new JSONObject().put("cycle", cycle)
                    .put("aliPayParams", cycle ? url() + "/sign?order=" + number
                            : "out_trade_no=" + number + "&total_amount=" + sku.getString("price") + "&subject=" + skuCode)
                    .put("appId", catalogue.getString("wxAppId"))
                    .put("partnerId", catalogue.getString("wxPartnerId"))
                    .put("prepayId", prepayId).put("packageValue", "Sign=WXPay")
                    .put("nonceStr", nonce).put("timeStamp", timeStamp)
                    .put("sign", md5(prepayId + nonce + timeStamp)));
        }
        return new JSONObject().put("code", 404).put("msg", "no such sku");
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static String md5(String text) {
        try {
            return String.format("%032X", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
