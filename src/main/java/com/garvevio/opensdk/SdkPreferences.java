/*
 * Stores SDK user, device and session data in one private SharedPreferences file and reads it
 * back, and queries a content provider for a shared user id and uuid. Savers take a context or use
 * SdkState.getContext(). Several getters also need SdkState.isInitialized() and return null before
 * it, while others check only the context. Writes use apply, so they take effect in memory at once
 * and reach disk later. clearSession removes the cached JSON and resets the matching in-memory
 * fields of SdkState.
 */
package com.garvevio.opensdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SdkState;

public class SdkPreferences {
    private static final String PREFS_NAME = "BOSSGA_DATA";
    private static final String GARVEVIO_USER_ID_KEY = "garvevio_user_id";
    private static final String ANDROID_ID_KEY = "android_id";
    private static final String APP_ID_KEY = "app_id";
    private static final String USER_ID_KEY = "user_id";
    private static final String GOOGLE_PUBLIC_KEY_KEY = "goole_public_key";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String APP_JSON_KEY = "app_json";
    private static final String LOGIN_JSON_KEY = "login_json";
    private static final String AD_ID_KEY = "ad_id";
    private static final String BIND_EMAIL_KEY = "KEY_BIND_EMAIL";
    /**
     * Set by queryGarvevioUuid only when the provider returns a non-empty value.
     */
    private static String cachedUuid;

    private SdkPreferences() {
    }

    /**
     * Ignores null input and does nothing before initialization or without a context, so a call
     * made too early is lost without notice.
     */
    public static void saveGarvevioUserId(String userId) {
        if (userId == null) {
            return;
        }
        if (!SdkState.isInitialized()) {
            return;
        }
        Context context = SdkState.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(GARVEVIO_USER_ID_KEY, userId);
        editor.apply();
    }

    public static String getGarvevioUserId() {
        if (!SdkState.isInitialized()) {
            return null;
        }
        Context context = SdkState.getContext();
        if (context == null) {
            return null;
        }
        // An absent entry gives an empty string here, while an uninitialized SDK gives null, so
        // callers may see either.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(GARVEVIO_USER_ID_KEY, "");
    }

    public static void saveAndroidId(String androidId) {
        if (androidId == null) {
            return;
        }
        if (!SdkState.isInitialized())
            return;
        Context context = SdkState.getContext();
        if (context == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(ANDROID_ID_KEY, androidId);
        editor.apply();
    }

    public static String getAndroidId() {
        if (!SdkState.isInitialized())
            return null;
        Context context = SdkState.getContext();
        if (context == null)
            return null;
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(ANDROID_ID_KEY, "");
    }

    /**
     * Fields map to keys as follows: user id under APP_ID_KEY, nonce under USER_ID_KEY, currency
     * under GOOGLE_PUBLIC_KEY_KEY and token under ACCESS_TOKEN_KEY; getAuthInfo reads them back
     * the same way.
     */
    public static void saveAuthInfo(Context context, PurchaseInfo purchaseInfo) {
        if (context == null || purchaseInfo == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Written even when null, which for SharedPreferences removes the key; the nonce and token
        // below are kept when their new value is null.
        editor.putString(APP_ID_KEY, purchaseInfo.getUserId());
        if (purchaseInfo.getNonce() != null) {
            editor.putString(USER_ID_KEY, purchaseInfo.getNonce());
        }
        editor.putString(GOOGLE_PUBLIC_KEY_KEY, purchaseInfo.getCurrency());
        if (purchaseInfo.getToken() != null) {
            editor.putString(ACCESS_TOKEN_KEY, purchaseInfo.getToken());
        }
        editor.apply();
    }

    /**
     * Shares the USER_ID_KEY slot with the nonce written by saveAuthInfo, so whichever write comes
     * later wins.
     */
    public static void saveUserId(Context context, String userId) {
        if (context == null || userId == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(USER_ID_KEY, userId);
        editor.apply();
    }

    /**
     * Reads the USER_ID_KEY slot filled by saveUserId or by the nonce from saveAuthInfo.
     */
    public static String getUserId() {
        if (!SdkState.isInitialized())
            return null;
        Context context = SdkState.getContext();
        if (context == null)
            return null;
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(USER_ID_KEY, "");
    }

    public static void saveAdId(Context context, String id) {
        if (context == null || id == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(AD_ID_KEY, id);
        editor.apply();
    }

    /**
     * Not gated on initialization, unlike getAndroidId; getCommonParams calls it once a context
     * exists.
     */
    public static String getAdId() {
        Context context = SdkState.getContext();
        if (context == null)
            return null;
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(AD_ID_KEY, "");
    }

    public static String getAccessToken() {
        if (!SdkState.isInitialized())
            return null;
        Context context = SdkState.getContext();
        if (context == null)
            return null;
        // The default here is null, not an empty string, so an absent token and an uninitialized
        // SDK look the same.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(ACCESS_TOKEN_KEY, null);
    }

    public static void saveAppJson(Context context, String appJson) {
        if (context == null || appJson == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(APP_JSON_KEY, appJson);
        editor.apply();
    }

    public static String getAppJson() {
        Context context = SdkState.getContext();
        if (context == null)
            return null;
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(APP_JSON_KEY, null);
    }

    /**
     * Always returns a new object; without a context, all four fields keep whatever the
     * PurchaseInfo constructor sets.
     */
    public static PurchaseInfo getAuthInfo() {
        PurchaseInfo purchaseInfo = new PurchaseInfo();
        Context context = SdkState.getContext();
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            purchaseInfo.setUserId(settings.getString(APP_ID_KEY, null));
            purchaseInfo.setNonce(settings.getString(USER_ID_KEY, null));
            purchaseInfo.setCurrency(settings.getString(GOOGLE_PUBLIC_KEY_KEY, null));
            purchaseInfo.setToken(settings.getString(ACCESS_TOKEN_KEY, null));
        }
        return purchaseInfo;
    }

    /**
     * Reads the stored values into the given object as getAuthInfo does, keeping its userId.
     */
    public static void loadPurchaseInfo(Context context, PurchaseInfo purchaseInfo) {
        // Has no null checks, so a null context or purchaseInfo throws NullPointerException.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        purchaseInfo.setNonce(settings.getString(USER_ID_KEY, null));
        purchaseInfo.setCurrency(settings.getString(GOOGLE_PUBLIC_KEY_KEY, null));
        purchaseInfo.setToken(settings.getString(ACCESS_TOKEN_KEY, null));
    }

    public static void saveLoginJson(Context context, String loginJson) {
        if (context == null || loginJson == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(LOGIN_JSON_KEY, loginJson);
        editor.apply();
    }

    public static String getLoginJson() {
        Context context = SdkState.getContext();
        if (context == null)
            return null;
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(LOGIN_JSON_KEY, null);
    }

    /**
     * The flag is stored per user by appending the id to the key, so "42" gives KEY_BIND_EMAIL42
     * and a null id gives the suffix "null".
     */
    public static void saveBindEmail(String userId, int state) {
        Context context = SdkState.getContext();
        if (context == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(BIND_EMAIL_KEY + userId, state);
        editor.apply();
    }

    public static int getBindEmail(String userId) {
        Context context = SdkState.getContext();
        if (context == null)
            return 0;
        // Returns 0 both when nothing is stored and when there is no context.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(BIND_EMAIL_KEY + userId, 0);
    }

    /**
     * All removals go through one editor and one apply; an empty array applies no change.
     */
    public static void removeKeys(Context context, String[] keys) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void clearSession(Context context) {
        // Only the two JSON entries are removed from disk; the stored token, user id and other
        // auth keys stay in the file.
        removeKeys(context, new String[]{APP_JSON_KEY, LOGIN_JSON_KEY});
        SdkState.getInstance().setAccessToken(null);
        SdkState.getInstance().setUserId(null);
        SdkState.getInstance().setUserInfo(null);
        // Email and nickname are reset to empty strings, not null, unlike the token, user id and
        // user info.
        SdkState.getInstance().setEmail("");
        SdkState.getInstance().setNickname("");
    }

    /**
     * The authority is rebuilt from SdkConfig.decodedValue on every call, so it follows the
     * current value.
     */
    private static Uri getProviderUri() {
        return Uri.parse("content://" + SdkConfig.decodedValue + ".provider/qoosdk");
    }

    /**
     * Unlike queryGarvevioUuid, the result is not cached, so every call queries the provider.
     */
    public static String queryGarvevioUserId() {
        String garvevioUserId = null;
        Cursor cursor = null;
        Logger.debug("isInitialized " + SdkState.isInitialized());
        try {
            // A null context throws here, and the catch below turns that into a null result.
            cursor = SdkState.getContext().getContentResolver().query(getProviderUri(), null, null, null, null);
            Logger.debug(" cursor = " + cursor);
            // Only the last row of the provider's result is used; an empty cursor leaves the
            // result null.
            if (cursor != null && cursor.moveToLast()) {
                garvevioUserId = cursor.getString(cursor.getColumnIndex(GARVEVIO_USER_ID_KEY));
                Logger.debug(GARVEVIO_USER_ID_KEY + " = " + garvevioUserId);
            }
            Logger.debug(GARVEVIO_USER_ID_KEY + " = " + garvevioUserId);
        } catch (Exception e) {
            // Every failure ends as a null result after logging, so callers cannot tell a missing
            // provider from an empty one.
            e.printStackTrace();
            Logger.debug(GARVEVIO_USER_ID_KEY + " 异常，" + e.getMessage());
        } finally {
            // Closed in finally so the cursor is released on both the success path and the
            // exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return garvevioUserId;
    }

    public static String queryGarvevioUuid() {
        // A null or empty cache triggers a query on every call until a non-empty value arrives;
        // once that is set, the provider is not asked again in this process.
        if (TextUtils.isEmpty(cachedUuid)) {
            Cursor cursor = null;
            try {
                cursor = SdkState.getContext().getContentResolver().query(getProviderUri(), null, null, null, null);
                if (cursor != null && cursor.moveToLast()) {
                    cachedUuid = cursor.getString(cursor.getColumnIndex("garvevio_uuid"));
                }
            } catch (Exception e) {
                // A failure leaves the cache unchanged, so whatever it already held, null or
                // empty, is returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return cachedUuid;
    }
}
