/*
 * Runs a login flow for a host Activity and reports the outcome through one stored callback. When
 * cached app JSON and login JSON both exist, it reuses them; otherwise it clears the session and
 * either launches an external auth app or shows a web login dialog. The external app answers with
 * a broadcast that a receiver registered at launch picks up. The cached path and the broadcast
 * path both check a per-user email-binding flag and may call fetchBindEmail, which can open
 * LoginFragment with a binding URL. Results from the dialog or the broadcast go through
 * onAuthSuccess, which saves the JSON and then loads user info. login must run first, because it
 * sets the callback, both action strings and the filter that the other methods read.
 */
package com.garvevio.opensdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.net.ApiService;
import com.garvevio.opensdk.util.AuthManager;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SdkState;
import com.garvevio.opensdk.util.ValueUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GarveVioAuth {

    private static final String TAG = GarveVioAuth.class.getSimpleName();
    /**
     * Receiver for the external app's result; it exists only between registerResultReceiver and
     * its own unregister after one broadcast.
     */
    private AuthResultReceiver resultReceiver;
    private IntentFilter resultFilter;
    /**
     * Set by login and shared by every later path (receiver, dialog, requestAuthorization), so
     * only the most recent login call gets results.
     */
    private GarveVioCallback callback;
    /**
     * Both action names are built from the same SdkConfig.decodedValue prefix; the receiver
     * listens only for successAction, while loginAction is only ever sent.
     */
    private String successAction;
    private String loginAction;

    private Activity activity;

    public GarveVioAuth(Activity activity) {
        this.activity = activity;
    }

    private void registerResultReceiver() {
        try {
            // Unregistering first keeps at most one receiver registered if login runs again; any
            // exception from either call is swallowed.
            unregisterResultReceiver();
            resultReceiver = new AuthResultReceiver();
            activity.registerReceiver(resultReceiver, resultFilter);
        } catch (Exception ignore) {
        }
    }

    private void unregisterResultReceiver() {
        try {
            if (resultReceiver != null) {
                activity.unregisterReceiver(resultReceiver);
            }
            resultReceiver = null;
        } catch (Exception ignore) {
        }
    }

    public void login(@NonNull GarveVioCallback loginCallback, boolean forbidVisitor) {
        callback = loginCallback;
        // These are rebuilt on every login call so resultFilter and later broadcasts use the
        // current prefix.
        successAction = SdkConfig.decodedValue + ".sdk.AUTH";
        loginAction = SdkConfig.decodedValue + ".sdk.LOGIN";

        resultFilter = new IntentFilter();
        resultFilter.addAction(successAction);

        String appInfo = SdkPreferences.getAppJson();
        String loginJson = SdkPreferences.getLoginJson();
        Logger.debug("==缓存数据：" + loginJson + ", appInfo: " + appInfo + ",ACTION_START_LOGIN = " + loginAction);
        SdkState.debugMode = false;
        // The cached path needs both strings to be non-empty; a JSONException (for example a
        // missing user_id or token) falls through to a fresh login below.
        if (ValueUtils.isNotEmptyValue(appInfo)
                && ValueUtils.isNotEmptyValue(loginJson)) {
            try {
                JSONObject jsonObject = new JSONObject(appInfo);
                String user_id = jsonObject.getString("user_id");
                SdkState.getInstance().setAccessToken(jsonObject.getString("token"));
                SdkState.bindedReward = jsonObject.optInt("bindedReward");
                int bindEmail = SdkPreferences.getBindEmail(user_id);
                Logger.debug("綁定郵箱狀態：" + bindEmail);
                // A stored value of 1 means the user is already recorded as bound, so the network
                // check is skipped and the cached login JSON is returned directly.
                if (bindEmail == 1) {
                    AuthManager.updateAccount(user_id);
                    loginCallback.onSuccess(loginJson);
                } else {
                    // A non-empty URL from fetchBindEmail opens the dialog with that URL and the
                    // cached app JSON; an empty answer or a failed request still counts as a
                    // successful login.
                    fetchBindEmail(user_id, SdkState.getInstance().getAccessToken(),
                            new GarveVioCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    if (ValueUtils.isNotEmptyValue(response)) {
                                        showLoginDialog(response, appInfo);
                                    } else {
                                        AuthManager.updateAccount(user_id);
                                        loginCallback.onSuccess(loginJson);
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    AuthManager.updateAccount(user_id);
                                    loginCallback.onSuccess(loginJson);
                                }
                            });
                }

                // Returning here stops the fresh-login steps below, even while fetchBindEmail is
                // still pending.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Fresh login: the reward count and the stored session are reset before authorisation
        // starts.
        SdkState.bindedReward = 0;
        SdkPreferences.clearSession(activity);
        // Produces a custom-scheme URL of the form auth?package=<host package>&<version
        // key>=<SDK_VERSION>&<visitor key>=true|false.
        String url = "qoohelper://auth?package=" + activity.getPackageName() + "&" + SdkConfig.sdkVersionKey + "="
                + SdkParams.SDK_VERSION + "&" + SdkConfig.forbidVisitorKey + "=" + forbidVisitor;

        Logger.debug("授权url = " + url + "， packageId = " + SdkConfig.decodedValue);

        Intent i = new Intent();
        i.setAction(SdkConfig.decodedValue + ".action.VIEW");
        i.setData(Uri.parse(url));

        // A null result means nothing installed handles this action and URL, so the web dialog
        // opens with no URL and no app JSON.
        if (i.resolveActivity(activity.getPackageManager()) == null) {
            Logger.debug("没安装，使用web登入");
            showLoginDialog(null, null);
        } else {
            // The receiver is registered before the app is launched so an early result broadcast
            // is not missed; NEW_TASK is set because the target is another app.
            registerResultReceiver();
            Intent intent = new Intent(loginAction);
            activity.sendBroadcast(intent);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        }
    }

    /**
     * Loads user info for the token; both outcomes broadcast loginAction. A non-empty result
     * updates the account and reports success; an empty one is reported as error 1001 and the
     * session is cleared.
     */
    private void requestAuthorization(String userId, String token) {
        AuthManager.loadUserInfo(activity, userId, token,
                new GarveVioCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Logger.debug("结果：" + result);
                        SdkState.debugMode = true;
                        activity.sendBroadcast(new Intent(loginAction));
                        if (ValueUtils.isNotEmptyValue(result)) {
                            AuthManager.updateAccount(userId);
                            callback.onSuccess(result);
                            // The access token is stored only after callback.onSuccess returns, so
                            // code inside the callback still sees the previous token.
                            SdkState.getInstance().setAccessToken(token);
                        } else {
                            callback.onError(new ResponseThrowable(1001, "parse data error: " + result).toString());
                            SdkPreferences.clearSession(activity);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Logger.error("错误：" + error);
                        activity.sendBroadcast(new Intent(loginAction));
                        callback.onError(error);
                        SdkPreferences.clearSession(activity);
                    }
                });
    }

    /**
     * Resolves a binding URL from the user-info response. If data.type is "SUCCESS" and a
     * non-empty result object is present, its bindEmailUrl is used, and an empty value marks the
     * user as bound (saved as 1). In the other cases data.url is used. A missing data object or a
     * parse failure passes null, which callers treat as nothing to bind.
     */
    private void fetchBindEmail(String user_id, String token, GarveVioCallback bindEmailCallback) {
        ApiService.getInstance().getUserInfo(token,
                new GarveVioCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Logger.debug("根据token获取用户信息成功" + response);
                        String bindEmailResult = null;
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {

                                if ("SUCCESS".equals(data.optString("type"))) {
                                    JSONObject resultObj = data.optJSONObject("result");

                                    if (ValueUtils.isNotEmptyValue(resultObj)) {
                                        bindEmailResult = resultObj.optString("bindEmailUrl");
                                        if (ValueUtils.isEmptyValue(bindEmailResult)) {
                                            Logger.debug("已經綁定了郵箱，記錄到本地去");
                                            SdkPreferences.saveBindEmail(user_id, 1);
                                        }
                                    } else {
                                        bindEmailResult = data.optString("url");
                                    }
                                } else {
                                    bindEmailResult = data.optString("url");
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Logger.debug("有没有找到绑定邮箱：" + bindEmailResult);
                        bindEmailCallback.onSuccess(bindEmailResult);
                    }

                    @Override
                    public void onError(String error) {
                        Logger.debug("根据token获取用户信息失敗" + error);

                        bindEmailCallback.onError(error);

                    }
                });

    }

    /**
     * Saves the raw auth JSON as the cached app JSON before loading user info, so a later login
     * can take the cached path.
     */
    private void onAuthSuccess(String user_id, String token, String result) {
        Logger.debug("user_id = " + user_id);

        SdkPreferences.saveAppJson(activity, result);
        requestAuthorization(user_id, token);

    }

    /**
     * The dialog callback parses the returned JSON, stores bindedReward and the bind flag (1 when
     * bindEmailUrl is empty, else 0), then goes through onAuthSuccess; unparseable text is
     * reported as error 1001 carrying that text.
     */
    private void showLoginDialog(String url, String appInfo) {

        LoginFragment loginFragment = LoginFragment.newInstance(url, appInfo);
        loginFragment.setCallback(new GarveVioCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    SdkState.bindedReward = jsonObject.optInt("bindedReward");
                    String token = jsonObject.optString("token");
                    String userId = jsonObject.optString("user_id");
                    SdkPreferences.saveBindEmail(userId, ValueUtils.isEmptyValue(jsonObject.optString("bindEmailUrl")) ? 1 : 0);
                    onAuthSuccess(userId, token, s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new ResponseThrowable(1001, s).toString());
                }
            }

            @Override
            public void onError(String s) {
                callback.onError(s);
            }
        });
        FragmentManager fm = activity.getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        // Any existing dialog with the same tag is removed first; if commit throws
        // IllegalStateException because state was already saved, the removal is retried with
        // commitAllowingStateLoss.
        Fragment prev = fm.findFragmentByTag("GarveVioDialog");
        if (prev != null) {
            try {
                ft.remove(prev).commit();
            } catch (IllegalStateException e) {
                fm.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
        }

        loginFragment.show(fm, "GarveVioDialog");

    }


    /**
     * Handles one result broadcast: an empty "result" extra reports the "error" extra, and a
     * result JSON goes through the same bind check as the cached path. Any exception broadcasts
     * loginAction and reports error 1001.
     */
    class AuthResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");

            Logger.debugWithTag(TAG, result);
            if (callback != null) {
                if (TextUtils.isEmpty(result)) {
                    callback.onError(intent.getStringExtra("error"));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String user_id = jsonObject.getString("user_id");
                        String token = jsonObject.getString("token");
                        int bindEmail = SdkPreferences.getBindEmail(user_id);
                        Logger.debug("bindEmail = " + bindEmail);
                        if (bindEmail == 1) {
                            onAuthSuccess(user_id, token, result);

                        } else {
                            fetchBindEmail(user_id, token,
                                    new GarveVioCallback() {
                                        @Override
                                        public void onSuccess(String response) {
                                            if (ValueUtils.isNotEmptyValue(response)) {
                                                // loginAction is broadcast before the binding dialog
                                                // opens, as on the other exits from this receiver.
                                                activity.sendBroadcast(new Intent(loginAction));
                                                showLoginDialog(response, result);
                                            } else {
                                                onAuthSuccess(user_id, token, result);
                                            }
                                        }

                                        @Override
                                        public void onError(String error) {
                                            onAuthSuccess(user_id, token, result);
                                        }
                                    });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        activity.sendBroadcast(new Intent(loginAction));
                        callback.onError(new ResponseThrowable(1001, e.getMessage()).toString());
                    }

                }
            }
            // The receiver unregisters itself after every broadcast, including when callback is
            // null, so each login waits for at most one result.
            unregisterResultReceiver();
        }
    }

}
