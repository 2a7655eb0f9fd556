/*
 * Runs a login flow inside a dialog web view and returns the login result JSON to a
 * GarveVioCallback when the fragment is destroyed. With no arguments, it asks
 * ApiService.requestConnection for a new loginToken and start URL. With arguments, it opens the
 * given URL and keeps the supplied response. handleUrl intercepts navigation. Third-party pages
 * open outside the dialog and set needCheck, so the next onResume polls requestConnection with the
 * stored token. Result and transit URLs fetch the SDK result into response. A null response at
 * onDestroy is reported as a cancellation, and a non-null one as success.
 */
package com.garvevio.opensdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.net.ApiService;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkUtils;
import com.garvevio.opensdk.util.ValueUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends WebViewDialogFragment {

    /**
     * Captured in onCreate; used as the context for dp conversion and as the host for external
     * pages.
     */
    private Activity activity;
    /**
     * Receives the single final outcome in onDestroy, so it has to be set before the fragment is
     * destroyed.
     */
    private GarveVioCallback callback;
    /**
     * An empty value means there is no connection yet; checkLoginResult polls only when this is
     * non-empty, and requestLoginToken clears it before asking for a new one.
     */
    private String loginToken = "";
    /**
     * Outcome holder: a non-null JSON string is delivered as success at destroy time, and null is
     * reported as a cancellation.
     */
    private String response;


    /**
     * Attaches arguments only when both url and response are non-empty; otherwise
     * onActivityCreated starts a fresh token request. The response is re-serialised with
     * bindEmailUrl set to url, e.g. {"uid":1} with url u becomes {"uid":1,"bindEmailUrl":"u"}; if
     * it does not parse, the raw text is stored.
     */
    public static LoginFragment newInstance(String url, String response) {
        LoginFragment fragment = new LoginFragment();
        if (ValueUtils.isNotEmptyValue(url) && ValueUtils.isNotEmptyValue(response)) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response);
                jsonObject.put("bindEmailUrl", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bundle.putString("response", jsonObject != null ? jsonObject.toString() : response);

            fragment.setArguments(bundle);
        }
        return fragment;
    }


    private static final String LOGIN_DATA_KEY = "login_data";
    /**
     * Set when a third-party page is opened and cleared as soon as a poll starts, so each opening
     * yields at most one poll on resume.
     */
    private boolean needCheck = false;

    /**
     * Consumes every back-key event, both down and up, so the back key cannot close this dialog;
     * all other keys pass through.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    /**
     * Polls the connection with the current token after the user returns from an external page,
     * then either closes with a result or loads the next page.
     */
    private void checkLoginResult() {
        Logger.debug("checkLoginResult: " + loginToken + ", needCheck " + needCheck);
        if (needCheck && ValueUtils.isNotEmptyValue(loginToken)) {
            // Cleared before the request so a second onResume while the request is in flight does
            // not start another poll.
            needCheck = false;
            ApiService.getInstance().requestConnection(loginToken, new GarveVioCallback() {

                @Override
                public void onError(String msg) {
                    Logger.debug("dbg onResume onError: " + msg);
                    errorMessage = msg;
                    setErrorState(true);
                }

                @Override
                public void onSuccess(String jsonString) {
                    Logger.debug("dbg " + jsonString);

                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            loginToken = data.optString("loginToken");
                            pendingUrl = data.optString("url");

                            // SUCCESS with a result lacking bindEmailUrl stores the result and
                            // closes. SUCCESS with bindEmailUrl keeps the result but loads the
                            // binding page. Any other type, or a missing result, loads data.url.
                            if ("SUCCESS".equals(data.optString("type"))) {
                                JSONObject jsonObjectResult = data.optJSONObject("result");
                                if (ValueUtils.isNotEmptyValue(jsonObjectResult)) {
                                    String bindUrl = jsonObjectResult.optString("bindEmailUrl");
                                    if (!ValueUtils.isNotEmptyValue(bindUrl)) {
                                        response = jsonObjectResult.toString();
                                        dismissSafely();
                                        return;
                                    }
                                    pendingUrl = bindUrl;
                                    response = jsonObjectResult.toString();
                                }else {
                                    pendingUrl = data.optString("url");
                                }
                            } else pendingUrl = data.optString("url");
                            // Runs only when data is present; a reply without data changes nothing
                            // on screen.
                            loadPageUrl(pendingUrl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorMessage = e.getMessage();
                        setErrorState(true);
                    }

                }
            });
        }
    }

    /**
     * A known pendingUrl means a page was already obtained, so it is reloaded; otherwise the whole
     * connection is restarted from a new token.
     */
    private void onRefreshClick(View view) {
        if (pendingUrl != null) {
            webView.reload();
        } else {
            requestLoginToken();
        }
        setErrorState(false);
    }

    /**
     * Stores data as response before branching. Even while the email-binding page is still
     * showing, closing the dialog therefore reports success with that data.
     */
    private void fetchSdkResult(String url) {
        ApiService.getInstance().getSdkResult(url, new GarveVioCallback() {

            @Override
            public void onSuccess(String result) {
                Logger.debug("获取SDK result成功" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject data = jsonObject.optJSONObject("data");
                    String bindEmailUrl = data.optString("bindEmailUrl");
                    response = data.toString();
                    if (ValueUtils.isNotEmptyValue(bindEmailUrl)) {
                        pendingUrl = bindEmailUrl;
                        loadPageUrl(pendingUrl);
                    } else {
                        dismissSafely();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    setErrorState(true);
                }
            }

            @Override
            public void onError(String errorMsg) {
                Logger.debug("获取SDK result失败 " + errorMsg);
                errorMessage = errorMsg;
                setErrorState(true);
            }
        });
    }

    private void requestLoginToken() {
        loginToken = "";
        // An empty token asks the server to open a new connection, and the reply carries the token
        // and the page to show.
        ApiService.getInstance().requestConnection("", new GarveVioCallback() {

            @Override
            public void onError(String msg) {
                Logger.debug("dbg onError: " + msg);
                errorMessage = msg;
                setErrorState(true);
            }

            @Override
            public void onSuccess(String jsonString) {
                Logger.debug("dbg connectionStart " + jsonString);

                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        loginToken = data.optString("loginToken");
                        pendingUrl = data.optString("url");
                    } else {
                        // With no data, pendingUrl keeps any earlier value; the error state below
                        // appears only when it is still null.
                        errorMessage = SdkParams.NETWORK_ERROR_MESSAGE;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
                if (pendingUrl != null) {
                    loadPageUrl(pendingUrl);
                } else {
                    setErrorState(true);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayout.LayoutParams rootLayoutParams;
        Logger.debug("dbg 横竖切换：" + newConfig.orientation);
        // Landscape gets a 300x300 dp box and portrait gets 300x458 dp.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug("横屏");
            rootLayoutParams = new LinearLayout.LayoutParams(SdkUtils.dpToPx(context, 300), SdkUtils.dpToPx(context, 300));
        } else {
            Logger.debug("竖屏");
            rootLayoutParams = new LinearLayout.LayoutParams(SdkUtils.dpToPx(context, 300), SdkUtils.dpToPx(context, 458));
        }
        // Replaces the root layout params on every change, so the dialog box follows the new
        // orientation.
        rootLayout.setLayoutParams(rootLayoutParams);
    }

    public void setCallback(GarveVioCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        Logger.debug("url  = " + url);
        if (ValueUtils.isEmptyValue(uri)) return false;

        //webview拦截处理
        String path = uri.getPath();
        Logger.debug("path = " + path);

        //第三方获取url
        if (path.contains("/connection/sdk/third")) {
            setErrorState(false);
            // Arms the resume-time poll, because the login finishes outside this dialog.
            needCheck = true;
            SdkUtils.openLoginPage(activity, url);
            return true;
        }

        //第三方登录结果
        else if (path.contains("/connection/sdk/result")) {
            setErrorState(false);
            // Cleared so that if the fetch fails and the dialog is closed, the outcome is reported
            // as a cancellation rather than a stale result.
            response = null;
            fetchSdkResult(url);//处理登录结果
            return true;
        }

        //跳转中间url，获取其上的真实地址
        else if (path.contains("/transit")) {
            // The real target is carried in the r query parameter and passed on unchanged; it may
            // be null if the parameter is absent.
            String realUrl = uri.getQueryParameter("r");
            setErrorState(false);
            Logger.debug("realUrl = " + realUrl);
            response = null;
            fetchSdkResult(realUrl);//处理登录结果
            return true;

        } else if (path.contains("/terms") || path.contains("/privacy")) {
            SdkUtils.openLoginPage(activity, url);
            return true;
        }
        return false;
    }

    // 安全的关闭窗口
    public void dismissSafely() {
        try {
            if (isVisible()) dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadPageUrl(String url) {
        Logger.debug("webview 开始加载url = " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Three start paths: a restored instance reloads its saved URL; no arguments starts a new
        // connection; arguments load the given URL with the supplied response.
        if (savedInstanceState != null) {
            pendingUrl = savedInstanceState.getString(LOGIN_DATA_KEY);
            loadPageUrl(pendingUrl);
        } else {
            Bundle bundle = getArguments();
            if (bundle == null) {
                response = null;
                requestLoginToken();
            } else {
                pendingUrl = bundle.getString("url");
                response = bundle.getString("response");
                Logger.debug("应该是绑定邮箱：" + response);
                loadPageUrl(pendingUrl);
            }
        }

        retryButton.setOnClickListener(this::onRefreshClick);
        if (getDialog() != null)
            getDialog().setOnKeyListener(LoginFragment::isBackKey);
        // Plain backgrounds are cleared first, so only the rounded 8 dp semi-transparent black
        // drawables below show.
        progressView.setBackgroundColor(Color.parseColor("#00000000"));
        webView.setBackgroundColor(Color.parseColor("#00000000"));
        errorLayout.setBackgroundColor(Color.parseColor("#00000000"));
        progressView.setBackground(SdkUtils.createRoundedDrawable(0xCC000000, SdkUtils.dpToPx(context, 8)));
        webView.setBackground(SdkUtils.createRoundedDrawable(0xCC000000, SdkUtils.dpToPx(context, 8)));
        errorLayout.setBackground(SdkUtils.createRoundedDrawable(0xCC000000, SdkUtils.dpToPx(context, 8)));
        errorText.setTextColor(Color.WHITE);
        closeButton.setTextColor(Color.parseColor("#33ffffff"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are set here because onActivityCreated and onConfigurationChanged use
        // context for dp conversion.
        activity = getActivity();
        context = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy in LoginFragment,  " + response);
        // The web view is pointed at pendingUrl once more before it is destroyed.
        if (webView != null) {
            loadPageUrl(pendingUrl);
            webView.destroy();
        }
        // Success carries the stored JSON; otherwise a ResponseThrowable with code 1009 and "login
        // canceled!" is sent as an error string.
        if (response != null) {
            callback.onSuccess(response);
        } else callback.onError(new ResponseThrowable(1009,
                "login canceled!").toString());

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("onResume!");
        // Runs on every resume, but checkLoginResult acts only when needCheck is set and a token
        // exists.
        checkLoginResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only pendingUrl is saved; loginToken, response and needCheck start from defaults after
        // recreation, so a restored dialog that closes reports cancellation unless a new result
        // arrives.
        outState.putString(LOGIN_DATA_KEY, pendingUrl);
    }

}
