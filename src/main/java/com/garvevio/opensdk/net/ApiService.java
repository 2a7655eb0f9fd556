/*
 * Builds and sends each API request in three steps. params merges the common params with app_id
 * and the call's own pairs. request signs them with the time. A pooled background thread then
 * fetches the URL with the token read at call time. The answer is posted to the main thread
 * executor, so callbacks never run on the pool. Every public call except getSdkResult goes through
 * get, which prefixes SdkConfig.getBaseUrl(); getSdkResult takes a full URL.
 */
package com.garvevio.opensdk.net;

import com.garvevio.opensdk.SdkParams;
import com.garvevio.opensdk.ThreadPoolUtils;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.network.HttpClient;
import com.garvevio.opensdk.network.NetworkConfig;
import com.garvevio.opensdk.util.HttpUtils;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SdkState;
import com.garvevio.opensdk.util.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * The server's API. Each call sends the common params, the app id, time and their sign, with the
 * access token as a Bearer header, and answers on the main thread: onSuccess with the server's
 * JSON when its code is 200, else onError with that JSON or a ResponseThrowable for a failure.
 */
public class ApiService {
    /**
     * One shared instance, so all calls share the single executor below.
     */
    private static final ApiService instance = new ApiService();
    private final ExecutorService executor = ThreadPoolUtils.newThreadPool();

    public static ApiService getInstance() {
        return instance;
    }

    public void verifyApp(GarveVioCallback callback) {
        get("/api/app/verify", params(), callback);
    }

    /**
     * The user of a login token; data.result.bindEmailUrl is set while no email is bound.
     */
    public void getUserInfo(String token, GarveVioCallback callback) {
        // No user_id is sent, because params drops the null pair.
        getUserInfo(null, token, callback);
    }

    public void getUserInfo(String userId, String token, GarveVioCallback callback) {
        get("/api/user/info", params("user_id", userId, "token", token), callback);
    }

    public void checkReward(String payload, GarveVioCallback callback) {
        get("/api/reward/check", params("payload", payload), callback);
    }

    public void consume(String productId, String orderId, GarveVioCallback callback) {
        get("/api/purchase/consume", params("product_id", productId, "order_id", orderId), callback);
    }

    public void queryProducts(GarveVioCallback callback) {
        get("/api/products", params(), callback);
    }

    public void queryPurchases(String subscription, String productType, GarveVioCallback callback) {
        get("/api/purchases", params("subscription", subscription, "product_type", productType), callback);
    }

    /**
     * isAccountIdChanged goes out as its decimal text, e.g. 1 becomes "1".
     */
    public void requestAccessToken(String nonce, int isAccountIdChanged, GarveVioCallback callback) {
        get("/api/token", params("user_id", nonce, "account_changed", String.valueOf(isAccountIdChanged)), callback);
    }

    public void checkPurchase(String orderId, GarveVioCallback callback) {
        get("/api/purchase/check", params("order_id", orderId), callback);
    }

    /**
     * An empty loginToken opens a connection; a given one asks whether it has logged in.
     */
    public void requestConnection(String loginToken, GarveVioCallback callback) {
        get("/connection/sdk/start", params("login_token", loginToken), callback);
    }

    /**
     * Asks a result URL of the login pages for the user that it logged in.
     */
    public void getSdkResult(String url, GarveVioCallback callback) {
        // The URL is used as given, without the base URL; if it already has a query, buildUrl
        // extends it with "&".
        request(url, params(), callback);
    }

    /**
     * keysAndValues must alternate key and value, so its length must be even; each value is
     * URL-encoded.
     */
    private static Map<String, Object> params(String... keysAndValues) {
        Map<String, Object> params = new HashMap<>(SdkParams.getCommonParams());
        params.put("app_id", HttpUtils.encodeParam(SdkState.getSdk().getUserId()));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], HttpUtils.encodeParam(keysAndValues[i + 1]));
        }
        // encodeParam keeps null as null, so an absent value is removed here, before signing and
        // URL building; e.g. params("user_id", null, "token", "abc") sends only token=abc besides
        // the common params and app_id.
        params.values().removeIf(Objects::isNull);
        return params;
    }

    private void get(String path, Map<String, Object> params, GarveVioCallback callback) {
        request(SdkConfig.getBaseUrl() + path, params, callback);
    }

    private void request(String url, Map<String, Object> params, GarveVioCallback callback) {
        // Seconds, not milliseconds: e.g. 12345678 ms gives 12345.
        long time = System.currentTimeMillis() / 1000;
        // The sign covers the map as it is before sign and time are added; time reaches it as an
        // argument, then both are sent.
        params.put("sign", SdkUtils.signParams(params, time));
        params.put("time", time);
        String requestUrl = HttpUtils.buildUrl(url, params);
        // Read on the caller's thread, so a token set after this call does not reach this request;
        // a null token sends no Authorization header.
        String token = SdkState.getSdk().getToken();
        executor.execute(() -> {
            boolean success = false;
            String answer;
            try {
                HttpClient.Response response = NetworkConfig.getHttpClient().get(requestUrl, token);
                try {
                    // Any JSON body is passed on whole and only its code field decides success, so
                    // a server answer with code 404 reaches onError as the server's own JSON.
                    success = new JSONObject(response.body).optInt("code") == 200;
                    answer = response.body;
                } catch (JSONException e) {
                    // The body is not JSON, so the HTTP status becomes the code. For example, a
                    // 401 with an HTML page gives {"code":401,"message":UNAUTHORIZED_MESSAGE}, and
                    // a 502 gives the network error message.
                    answer = error(response.code, response.code == 401 ? SdkParams.UNAUTHORIZED_MESSAGE
                            : SdkParams.NETWORK_ERROR_MESSAGE);
                }
            } catch (SocketTimeoutException e) {
                // The IOException subclasses are caught before IOException itself so each gets its
                // own message; failures with no status carry code -1.
                answer = error(-1, SdkParams.TIMEOUT_ERROR_MESSAGE);
            } catch (MalformedURLException e) {
                answer = error(-1, SdkParams.INVALID_URL_MESSAGE);
            } catch (ConnectException | UnknownHostException e) {
                answer = error(-1, SdkParams.CONNECT_ERROR_MESSAGE);
            } catch (IOException e) {
                answer = error(-1, SdkParams.NETWORK_ERROR_MESSAGE);
            }
            // Copies into effectively final locals for the main-thread lambda.
            boolean succeeded = success;
            String result = answer;
            ThreadPoolUtils.getMainThreadExecutor().execute(() -> {
                if (succeeded) callback.onSuccess(result);
                else callback.onError(result);
            });
        });
    }

    /**
     * Uses the same {"code":..,"message":..} form that callers parse from server errors.
     */
    private static String error(int code, String message) {
        return new ResponseThrowable(code, message).toString();
    }
}
