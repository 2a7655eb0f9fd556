/*
 * Entry point that apps call. initialize takes APP_ID and PUBLIC_KEY from manifest metadata or
 * from its arguments, builds the singleton, and puts a fresh PurchaseInfo loaded from preferences
 * into SdkState. It then starts license verification, which on success logs in through
 * GarveVioAuth and activates SdkState. Each public instance method, directly or through an
 * overload, first checks isInitialized, which needs a nonce on SdkState's PurchaseInfo. It then
 * hands off to ApiService, AuthManager, LicenseChecker or the payment dialog and passes results
 * back to the caller's callback. The instance, the sign method and SdkState are static and shared,
 * so initialize must run before other calls and setSignMethod before initialize.
 */
package com.garvevio.opensdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.net.ApiService;
import com.garvevio.opensdk.network.HttpClient;
import com.garvevio.opensdk.network.NetworkConfig;
import com.garvevio.opensdk.util.AuthManager;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkState;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SdkUtils;
import com.garvevio.opensdk.util.ValueUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GarveVioOpenSDK {
    public static final String SIGN_METHOD_SHA1 = "sha1";
    public static final String SIGN_METHOD_SHA256 = "sha256";

    /**
     * One dialog fragment per SDK instance, reused by every purchase call; each call removes it
     * and shows it again.
     */
    private PaymentFragment paymentDialog = PaymentFragment.newInstance();

    private static GarveVioOpenSDK instance;
    /**
     * Static and read only in the constructor when the ApiClient is initialised, so setSignMethod
     * affects only SDK instances built after it.
     */
    private static String signMethod = SIGN_METHOD_SHA256;
    private LicenseChecker licenseChecker;
    private GarveVioAuth auth;
    private HttpClient httpClient;
    private Object httpClientLock = new Object();

    private static final Object instanceLock = new Object();

    /**
     * Stores itself into the static instance. The HttpClient settings are global statics, so every
     * initialize call applies them again and installs this instance's client into NetworkConfig.
     */
    private GarveVioOpenSDK(@NonNull Activity activity) {
        licenseChecker = new LicenseChecker(activity.getApplicationContext());
        auth = new GarveVioAuth(activity);
        SdkState.getApiClient().init(activity, signMethod);
        HttpClient.setDebug(true);
        HttpClient.setMaxRequests(20);
        NetworkConfig.setHttpClient(getHttpClient());
        instance = this;
    }

    /**
     * Creates the client lazily, at most once per SDK instance, under httpClientLock so that
     * concurrent callers share one client.
     */
    private HttpClient getHttpClient() {
        synchronized (httpClientLock) {
            if (httpClient == null) {
                httpClient = HttpClient.create(10000);
            }
            return httpClient;
        }
    }

    /**
     * Runs on a pool thread and stores the advertising id in preferences before verification
     * starts, so the stored id is current when verification begins.
     */
    private static void loadUserAndCheckLicense(Context context, GarveVioCallback callback, boolean forbidVisitor) {
        String adId = SdkUtils.getAdvertisingId(context);
        SdkPreferences.saveAdId(context, adId);

        verifyLicense(callback, forbidVisitor);
    }

    /**
     * On success, login runs only when a callback was given, but SdkState.activate runs either
     * way. On error, the error string is passed on first and then parsed as JSON: a code of 404
     * prints a message, and a non-JSON error only prints the parse exception.
     */
    private static void verifyLicense(GarveVioCallback callback, boolean forbidVisitor) {
        ApiService.getInstance().verifyApp(new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    // Reaches auth through the singleton, so getInstance must already hold an
                    // instance; initialize sets it before any verification starts.
                    GarveVioOpenSDK.getInstance().auth.login(callback, forbidVisitor);
                } else {
                    Logger.debug("callback == null");
                }

                SdkState.activate();
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onError(error);
                }
                try {
                    if (new JSONObject(error).getInt("code") == 404) {
                        System.out.println("appid error!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * True only when SdkState holds a PurchaseInfo with a non-null nonce. With a null callback a
     * failed check throws IllegalStateException, so callers that pass null never reach their early
     * return. With a callback, the caller gets a 401 JSON error and false.
     */
    private static boolean isInitialized(GarveVioCallback callback) {
        if (SdkState.getSdk() != null && SdkState.getSdk().getNonce() != null) {
            return true;
        }
        Logger.debug("checkInit UserId == null");
        if (callback == null) {
            throw new IllegalStateException("must be invoked after GarveVioOpenSDK#initialize(Context)");
        } else {
            callback.onError("{\"code\":401,\"message\":\"must be invoked after GarveVioOpenSDK#initialize(Context)\"}");
            return false;
        }
    }

    /**
     * Each call builds a new thread pool for this one task; its core threads may time out after
     * one idle second, so the pool does not keep threads alive.
     */
    private static void verifyLicenseAsync(Context context, GarveVioCallback callback, boolean forbidVisitor) {
        ThreadPoolUtils.newThreadPool().execute(() -> {
            loadUserAndCheckLicense(context, callback, forbidVisitor);
        });
    }

    /**
     * The null check runs before the lock, so this throws whenever initialize has not yet stored
     * an instance.
     */
    public static GarveVioOpenSDK getInstance() {
        if (instance == null) {
            throw new IllegalStateException("GarveVioOpenSDK#getInstance() must be invoked after " +
                    "GarveVioOpenSDK#initialize(Context)");
        }
        synchronized (instanceLock) {
            return instance;
        }
    }

    public static GarveVioOpenSDK initialize(
            @NonNull Activity activity
    ) {
        // Reads APP_ID and PUBLIC_KEY from metadata with forbidVisitor false.
        return initialize(null, activity);
    }

    public static GarveVioOpenSDK initialize(
            GarveVioCallback callback,
            @NonNull Activity activity
    ) {
        return initialize(callback,activity,false);
    }

    public static GarveVioOpenSDK initialize(
            GarveVioCallback callback,
            @NonNull Activity activity,
            String appId,
            String publicKey
    ) {
        return initialize(callback,activity,appId,publicKey,false);
    }

    /**
     * @param callback callback
     * @param activity the activity context
     * @param appId    application id (APP_ID)
     * @param publicKey  public key (PUBLIC_KEY)
     */
    public static GarveVioOpenSDK initialize(
            GarveVioCallback callback,
            @NonNull Activity activity,
            String appId,
            String publicKey,
            boolean forbidVisitor
    ) {
        // Order matters: the context is set first, then the constructor runs, then a fresh
        // PurchaseInfo gets the appId as userId, and only then does SdkPreferences load saved data
        // into it.
        SdkState.setContext(activity);
        instance = new GarveVioOpenSDK(activity);
        // Replaces any previous PurchaseInfo, so calling initialize again discards the in-memory
        // purchase state.
        SdkState.setSdk(new PurchaseInfo());
        SdkState.getSdk().setUserId(appId);

        SdkState.setPublicKeyPem(publicKey);

        SdkPreferences.loadPurchaseInfo(activity, SdkState.getSdk());

        SdkConfig.setEnvironment(appId);

        // With no stored access token, verification runs on a background pool thread after the
        // advertising id is saved. With a token, verification starts directly from the calling
        // thread and the advertising id is not refreshed.
        if (TextUtils.isEmpty(SdkPreferences.getAccessToken())) {
            verifyLicenseAsync(activity, callback, forbidVisitor);
        } else {
            verifyLicense(callback, forbidVisitor);
        }

        return instance;
    }

    /**
     * @param callback callback
     * @param activity the activity context
     */
    public static GarveVioOpenSDK initialize(
            GarveVioCallback callback,
            @NonNull Activity activity,
            boolean forbidVisitor
    ) {
        Bundle bundle = SdkUtils.getMetaData(activity);
        String message = null;
        String appId = null;
        String publicKey = null;

        // APP_ID is checked first, and PUBLIC_KEY only when APP_ID is present, so a manifest
        // missing both reports only APP_ID.
        if (bundle != null) {
            if (bundle.containsKey("com.garvevio.APP_ID") && ValueUtils.isNotEmptyValue(bundle.getString("com.garvevio.APP_ID"))) {
                appId = bundle.getString("com.garvevio.APP_ID");
                Logger.debug("appid = " + appId);
                if (bundle.containsKey("com.garvevio.PUBLIC_KEY") && ValueUtils.isNotEmptyValue(bundle.getString("com.garvevio.PUBLIC_KEY"))) {
                    publicKey = String.valueOf(bundle.getString("com.garvevio.PUBLIC_KEY"));
                    Logger.debug("public isNotEmpty " + ValueUtils.isNotEmptyValue(SdkState.getPublicKey()));
                } else {
                    message = "PUBLIC_KEY not defined. You must provide PUBLIC_KEY in AndroidManifest.xml.\n" +
                            "<meta-data\n" +
                            "    android:name=\"com.garvevio.PUBLIC_KEY\"\n" +
                            "    android:value=\"<Your public key>\" />\"}";
                }
            } else {
                message = "APP_ID not defined. You must provide APP_ID in AndroidManifest.xml.\n" +
                        "<meta-data\n" +
                        "    android:name=\"com.garvevio.APP_ID\"\n" +
                        "    android:value=\"<Your App Id>\" />";
            }
        } else {
            message = "Can\\'t get Application Metadata";
        }

        // A metadata problem is reported twice: first to the callback as a ResponseThrowable with
        // code 1000, then as a RuntimeException thrown to the caller.
        if (message != null) {
            if (callback != null) {
                callback.onError(new ResponseThrowable(1000, message).toString());
            }
            throw new RuntimeException(message);
        } else {
            return initialize(callback, activity, appId, publicKey, forbidVisitor);
        }
    }

    public static void setSignMethod(String signMethod) {
        GarveVioOpenSDK.signMethod = signMethod;
    }

    /**
     * Needs a non-null nonce; otherwise isInitialized(null) throws instead of returning.
     */
    public void bindUserId(String userId) {
        if (!isInitialized(null)) {
            return;
        }

        AuthManager.updateAccount(userId);
    }

    /**
     * 获取APP授权状态
     */
    public void checkLicense(GarveVioCallback callback) {
        if (!isInitialized(callback)) return;

        licenseChecker.checkLicense(callback);
    }

    /**
     * 绑奖激活验证接口
     */
    public void checkReward(final GarveVioCallback callback) {
        if (!isInitialized(callback)) return;

        // SdkState.bindedReward caches the server's value. Once it is 1, the server is not asked
        // again and the cached value is answered. The callback must be non-null here.
        if (SdkState.bindedReward == 1) {
            callback.onSuccess("{\"code\":200,\"message\":\"\",\"data\":{\"bindedReward\": "
                    + SdkState.bindedReward + "}}");
            return;
        }
        // Sends the payload stored on SdkState's PurchaseInfo.
        ApiService.getInstance().checkReward(SdkState.getSdk().getPayload(), new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.debug("what s1: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jsonResult = jsonObject.optJSONObject("data");
                    // Only a data.type of SUCCESS with a non-empty data.result updates the cache.
                    // For example, {"data":{"type":"SUCCESS","result":{"bindedReward":1}}} sets it
                    // to 1, and later calls then answer from the cache.
                    if (jsonResult != null && "SUCCESS".equals(jsonResult.optString("type"))) {
                        JSONObject jsonResultObject = jsonResult.optJSONObject("result");
                        if (ValueUtils.isNotEmptyValue(jsonResultObject))
                            SdkState.bindedReward = jsonResultObject.optInt("bindedReward");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.debug("what s2: " + SdkState.bindedReward);
                // Answered even when parsing failed or the type was not SUCCESS, and then carries
                // the previously cached value.
                callback.onSuccess("{\"code\":200,\"message\":\"\",\"data\":{\"bindedReward\": "
                        + SdkState.bindedReward + "}}");
            }

            @Override
            public void onError(String error) {
                Logger.debug("what s3: " + error);
                callback.onError(error);
            }
        });
    }

    public void closePaymentUI() {
        if (!isInitialized(null)) return;

        if (paymentDialog != null) {
            paymentDialog.closeDialog();
        }
    }

    /**
     * 消费
     */
    public void consume(final GarveVioCallback callback, String productId, String orderId) {
        if (!isInitialized(callback)) return;

        // Results are passed through unchanged, so the callback must be non-null.
        ApiService.getInstance().consume(productId, orderId, new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * 获取用户对指定订单的购买信息
     */
    public void getOrderInfoById(@NonNull GarveVioCallback callback, @NonNull String orderId) {
        if (!isInitialized(callback)) return;

        AuthManager.checkPurchase(callback, orderId);
    }


    /**
     * Clears the saved session and reports success before deactivating SdkState, so the callback
     * runs while SdkState is still active.
     */
    public void logout(GarveVioCallback callback,Context context) {
        if (!isInitialized(callback)) return;
        SdkPreferences.clearSession(context);
        if (callback != null) callback.onSuccess(SdkConfig.successResponse);
        SdkState.deactivate();
    }

    public void purchase(@NonNull PaymentCallback callback, @NonNull Activity activity, @NonNull String productId) {
        purchase(callback, activity, productId, "", "");
    }
    /**
     * 提交购买或订阅请求
     */
    public void purchase(@NonNull PaymentCallback callback, @NonNull Activity activity, @NonNull String productId, @NonNull String subscription, @NonNull String productType) {

        if (!isInitialized(null)) return;

        // Kept in shared static SdkState rather than handed to the dialog, so a later purchase
        // call overwrites them.
        SdkState.subscription = subscription;
        SdkState.productType = productType;

        if (paymentDialog != null) {

            paymentDialog.setProductId(productId);
            paymentDialog.setCallback(callback);

            FragmentManager fragmentManager = activity.getFragmentManager();

            // Removing the fragment before show lets the same instance be shown again. commit
            // throws IllegalStateException once the activity has saved its state, and then the
            // removal is committed with state loss allowed.
            try {
                fragmentManager.beginTransaction().remove(paymentDialog).commit();
            } catch (IllegalStateException e) {
                fragmentManager.beginTransaction().remove(paymentDialog).commitAllowingStateLoss();
            }

            paymentDialog.show(fragmentManager, "PaymentDialog");
        }

    }

    /**
     * 查询可购买的product_id
     */
    public void queryProducts(@NonNull final GarveVioCallback callback) {
        if (!isInitialized(callback)) return;

        // Without a token, AuthManager obtains one and the method then calls itself again, which
        // re-checks initialization and the token.
        if (SdkState.getSdk() != null && SdkState.getSdk().hasToken()) {
            ApiService.getInstance().queryProducts(new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    callback.onSuccess(response);
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        } else {
            AuthManager.ensureAccessToken(new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    queryProducts(callback);
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * 获取用户对指定商品的购买信息
     */
    public void queryPurchases(@NonNull final GarveVioCallback callback) {
        queryPurchases(callback, "", "");
    }

    /**
     * 获取用户对指定商品的购买信息
     */
    public void queryPurchases(@NonNull final GarveVioCallback callback, @NonNull String subscription) {
        queryPurchases(callback, subscription, "");
    }


    /**
     * 获取用户对指定商品和订阅类型的购买信息
     */
    public void queryPurchases(@NonNull final GarveVioCallback callback, @NonNull String subscription, @NonNull String productType) {
        if (!isInitialized(callback)) return;

        if (SdkState.getSdk() != null && SdkState.getSdk().hasToken()) {
            ApiService.getInstance().queryPurchases(subscription, productType, new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    callback.onSuccess(response);
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        } else {
            // Same retry as queryProducts: once a token is obtained, the call repeats with the
            // same subscription and product type.
            AuthManager.ensureAccessToken(new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    queryPurchases(callback, subscription, productType);
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * 获取用户对指定商品的购买信息
     */
    public void restorePurchases(@NonNull final GarveVioCallback callback) {
        // Same as queryPurchases with an empty subscription and an empty product type.
        queryPurchases(callback, "", "");
    }

    /**
     * 获取用户对指定商品和订阅类型的购买信息
     */
    public void restorePurchases(@NonNull final GarveVioCallback callback, @NonNull String productType) {
        queryPurchases(callback, "", productType);
    }
}
