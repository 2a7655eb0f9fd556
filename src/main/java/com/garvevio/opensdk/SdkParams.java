/*
 * Builds request parameters and URLs for the SDK's server calls and classifies payment result
 * URIs. getCommonParams fills one static map with device, app and user identifiers the first time
 * it runs, refreshes the locale on every call, and returns that same map. buildPaymentUrl and
 * getDownloadUrl both encode it through HttpUtils.buildUrl.
 */
package com.garvevio.opensdk;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.garvevio.opensdk.util.HttpUtils;
import com.garvevio.opensdk.util.InstallationId;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SdkState;
import com.garvevio.opensdk.util.SdkUtils;
import com.garvevio.opensdk.util.ValueUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SdkParams {

    public static final String TIMEOUT_ERROR_MESSAGE = "Timeout to connect to the server";
    public static final String INVALID_URL_MESSAGE = "Can not support the url format";
    public static final String UNSUPPORTED_ENCODING_MESSAGE = "Can not support the encoding";
    public static final String CONNECT_ERROR_MESSAGE = "Can not connect to the server";
    public static final String NETWORK_ERROR_MESSAGE = "Network problem. Please retry.";
    public static final String UNAUTHORIZED_MESSAGE = "Unauthorized";
    public static final String RETRY_LABEL = "Retry";
    public static final String USER_ID_MESSAGE = "Your user ID：%s";
    public static final String CALLBACK_TYPE_GOOGLE = "callback_type_payment_google";
    public static final String CALLBACK_TYPE_SUCCESS = "callback_type_payment_success";
    public static final String CALLBACK_TYPE_CANCELED = "callback_type_payment_canceled";
    public static final String NOTICE_TITLE = "Notice";
    public static final String HINT_TITLE = "提示";
    public final static String INSTALL_PROMPT_MESSAGE = "Please Install Or Upgrade to the latest AppCenter version";
    public static final String UPGRADE_PROMPT_MESSAGE = "你還沒安裝AppCenter或AppCenter版本太低，請先安裝或升級";
    public static final String INSTALL_LABEL = "Install";
    public static final String INSTALL_LABEL_LOCALIZED = "安裝";
    public static final String SDK_VERSION = "1.2.1";
    private static final String DOWNLOAD_URL = "https://apps.appcenter.example/dl?from=sdk";

    /**
     * Null until the first getCommonParams call and not reset anywhere in this class.
     */
    private static Map<String, Object> cachedParams;


    /**
     * Gives the configuration locale as a string and shortens any English locale that has a region
     * to "en": "en_US" becomes "en", while "zh_TW" is returned unchanged.
     */
    public static String getLocale(Context context){
        Locale locale = context.getResources().getConfiguration().locale;
        String lang = locale.toString();
        if (lang != null && lang.contains("en_")) {
            lang = "en";
        }
        return lang;
    }



    /**
     * Returns an empty string unless the URI path is exactly /payment/pay/result. There, any
     * "google" anywhere in the raw query wins, then status=canceled, and every other result counts
     * as success, so "?status=failed" yields CALLBACK_TYPE_SUCCESS.
     */
    public static String getPaymentCallbackType(Uri uri) {
        String callbackType = "";
        if (!ValueUtils.isEmptyValue(uri) && "/payment/pay/result".equals(uri.getPath())) {
            if (uri.getQuery() != null && uri.getQuery().contains("google")) {
                callbackType = CALLBACK_TYPE_GOOGLE;
            } else if (TextUtils.equals("canceled", uri.getQueryParameter("status"))) {
                callbackType = CALLBACK_TYPE_CANCELED;
            } else {
                callbackType = CALLBACK_TYPE_SUCCESS;
            }
        }
        return callbackType;
    }

    public static String buildPaymentUrl(String accessToken, String productId) {
        // These writes go into the shared cached map, so the token, order fields and product_id
        // stay in it for later callers of getCommonParams.
        Map<String, Object> params = getCommonParams();
        params.put("token", accessToken);
        params.put("style", 0);
        params.put("otome", 0);
        params.put("cpOrderId", SdkState.cpOrderId);
        params.put("developerPayload", SdkState.developerPayload);
        if (!TextUtils.isEmpty(productId)) {
            params.put("product_id", productId);
        }
        return HttpUtils.buildUrl(SdkConfig.getBaseUrl() + "/payment/client", params);
    }



    public static Map<String, Object> getCommonParams() {
        Context context = SdkState.getContext();
        // The map is built only once. If the context is null on the first call, the package and
        // identifier keys are never added, because later calls skip this block.
        if (cachedParams == null) {
            cachedParams = new HashMap<>();
            cachedParams.put("os", HttpUtils.encodeParam(Build.VERSION.RELEASE));
            cachedParams.put("device", HttpUtils.encodeParam(Build.DEVICE));
            cachedParams.put("device_model", HttpUtils.encodeParam(Build.MODEL));
            cachedParams.put(SdkConfig.sdkVersionKey, SDK_VERSION);
            if (context != null) {
                cachedParams.put("package_id", context.getPackageName());
                cachedParams.put("device_id", HttpUtils.encodeParam(SdkUtils.getDeviceId(context)));
                cachedParams.put("android_id", SdkUtils.getAndroidId(context));
                cachedParams.put("adid", SdkPreferences.getAdId());
                cachedParams.put("uuid", InstallationId.getInstallationId());
                // These two values come from content provider queries in SdkPreferences; a failed
                // query stores null.
                cachedParams.put("garvevio_params", SdkPreferences.queryGarvevioUserId());
                cachedParams.put("garvevio_uuid", SdkPreferences.queryGarvevioUuid());
            }
        }

        // Refreshed on every call so that a language change made after the first build is still
        // sent.
        if (context != null) {
            cachedParams.put("locale", getLocale(context));
        }

        return cachedParams;
    }

    public static String getDownloadUrl() {
        // Carries whatever keys earlier calls added to the shared map, including the payment token
        // once buildPaymentUrl has run.
        return HttpUtils.buildUrl(DOWNLOAD_URL, getCommonParams());
    }

    /**
     * Uses the JVM default locale, not the context configuration that getLocale reads.
     */
    public static boolean isChinaRegion() {
        String country = Locale.getDefault().getCountry();
        return "CN".equals(country) || "HK".equals(country) || "TW".equals(country);
    }
}
