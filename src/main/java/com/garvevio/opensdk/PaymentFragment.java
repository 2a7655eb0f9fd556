/*
 * Shows a purchase page in a dialog web view and reports the purchase outcome through a
 * PaymentCallback. On a fresh start it reads the session from SdkState; verifyAuth then loads the
 * payment URL built from the token and productId, or retries checkSession up to MAX_AUTH_RETRY
 * times before showing an error. handleUrl classifies each navigation with
 * SdkParams.getPaymentCallbackType: one type switches products, one cancels, and one queries the
 * order through AuthManager.checkPurchase. dismissedByCode separates closes made by code from user
 * dismissals, which onDestroy reports as cancellations. session is static and shared by every
 * instance.
 */
package com.garvevio.opensdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.util.AuthManager;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkState;

public class PaymentFragment extends WebViewDialogFragment {

    /**
     * Bundle key under which pendingUrl survives recreation.
     */
    private static final String KEY_DATA = "data";
    private static final int MAX_AUTH_RETRY = 3;

    private String productId;
    /**
     * Static, so all instances share it; it is re-read from SdkState before each payment page load
     * and on refresh.
     */
    private static PurchaseInfo session;
    /**
     * Counts checkSession attempts made by verifyAuth; reset to 0 once the limit is hit, so a
     * later call starts counting again.
     */
    private int authRetryCount;
    /**
     * Set by closeDialog and read in onDestroy, so code-driven closes are not also reported as
     * cancellations.
     */
    private boolean dismissedByCode;

    public PaymentCallback callback;

    /**
     * Acts only while attached to an activity. Code 8001 clears the token and re-enters
     * verifyAuth, which calls checkSession again until the retry count reaches 3.
     */
    private void showError(ResponseThrowable ex) {
        try {
            if (getActivity() != null) {
                errorMessage = ex.message;
                errorText.setText(ex.message);
                setErrorState(true);
                if (ex.code == 8001) {
                    session.setToken(null);
                    verifyAuth();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back navigates web-view history when possible; returning false otherwise lets the dialog
     * handle back normally.
     */
    private boolean handleBack(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBackInWebView()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * With no token, retries are counted. With count 0, 1 or 2, the count is incremented and
     * checkSession is called. With count 3, the error is shown (defaulting to
     * UNAUTHORIZED_MESSAGE) and the count resets to 0.
     */
    private void verifyAuth() {
        Logger.debug("isValid = " + session.hasToken() + ", trAuth = " + authRetryCount + ", productId = " + productId);
        if (session.hasToken()) {
            loadPaymentPage();
        } else {
            if (authRetryCount >= MAX_AUTH_RETRY) {
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = SdkParams.UNAUTHORIZED_MESSAGE;
                }
                errorText.setText(errorMessage);
                setErrorState(true);
                authRetryCount = 0;
            } else {
                authRetryCount++;
                setErrorState(false);
                checkSession();
            }
        }
    }

    /**
     * Re-reads the session; a missing token goes straight to checkSession without touching the
     * retry count.
     */
    private void onRefreshClick(View view) {
        webView.reload();
        session = SdkState.getSdk();
        if (!session.hasToken()) checkSession();
        else loadPaymentPage();
        setErrorState(false);
    }

    private boolean canGoBackInWebView() {
        // Pages whose URL contains "client?" are excluded from history back, as is any state with
        // no current URL.
        return webView != null && webView.getUrl() != null && !webView.getUrl().contains("client?") && webView.canGoBack();
    }

    /**
     * Re-reads the session so the newest token is used, and records the URL in pendingUrl for
     * saving and for onDestroy.
     */
    private void loadPaymentPage() {
        session = SdkState.getSdk();
        String token = session.getToken();
        pendingUrl = SdkParams.buildPaymentUrl(token, productId);
        loadPageUrl(pendingUrl);
    }

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    public void setCallback(PaymentCallback callback) {
        this.callback = callback;
    }

    /**
     * Forwards to the base onActivityResult and always reports the result as not handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        return false;
    }

    @Override
    public boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        //webView拦截处理
        Logger.debug("url  = " + url);
        String queryType = SdkParams.getPaymentCallbackType(uri);
        switch (queryType) {
            case SdkParams.CALLBACK_TYPE_GOOGLE:
                // For CALLBACK_TYPE_GOOGLE, the product_id query parameter replaces productId and
                // the payment page is rebuilt with it.
                productId = uri.getQueryParameter("product_id");
                loadPaymentPage();
                break;
            case SdkParams.CALLBACK_TYPE_CANCELED:
                if (callback != null) callback.onCancel();
                // closeDialog sets dismissedByCode, so onDestroy does not send onCancel a second
                // time.
                closeDialog();
                break;
            case SdkParams.CALLBACK_TYPE_SUCCESS:
                String message = uri.getQueryParameter("message");//支付后只会返回说明，不会返回其他字段
                if (progressView != null) progressView.setVisibility(View.VISIBLE);
                // An empty message means the order id is queried; a non-empty one becomes a 10003
                // error, and the dialog is closed here only when no callback exists.
                if (TextUtils.isEmpty(message)) {
                    String purchaseID = uri.getQueryParameter("order_id");
                    Logger.debug("purchaseID= " + purchaseID);
                    queryPaymentResult(purchaseID);
                } else {
                    ResponseThrowable throwable = new ResponseThrowable(10003, message);
                    if (callback != null) callback.onError(throwable.toString());
                    else closeDialog();
                }
                break;
        }

        return false;
    }

    /**
     * 查询支付结果
     *
     * @param purchaseID 支付返回信息
     */
    public void queryPaymentResult(String purchaseID) {
        // Both outcomes close the dialog first, marking it as closed by code, then report. The
        // error path also runs showError, which does nothing once the fragment is detached.
        AuthManager.checkPurchase(new GarveVioCallback() {
            @Override
            public void onError(String msg) {
                closeDialog();

                ResponseThrowable throwable = new ResponseThrowable(msg);
                showError(throwable);
                if (callback != null) callback.onError(msg);
            }

            @Override
            public void onSuccess(String jsonString) {
                closeDialog();
                if (callback != null) callback.onComplete(jsonString);
            }
        }, purchaseID);
    }

    public void closeDialog() {
        // The flag is set before dismissing, so onDestroy sees it even when the dialog is not
        // visible or dismiss throws.
        dismissedByCode = true;
        try {
            if (isVisible()) dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadPageUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Returns without action when there is no nonce. Success loads the page only while attached;
     * failure clears the token and shows the error, and code 8001 restarts verifyAuth.
     */
    protected void checkSession() {
        Logger.debug("UserId = " + session.getNonce());
        if (session == null || session.getNonce() == null) {
            return;
        }
        AuthManager.ensureAccessToken(new GarveVioCallback() {
            @Override
            public void onSuccess(String result) {
                if (getActivity() != null) loadPaymentPage();
            }

            @Override
            public void onError(String e) {
                if (session != null) session.setToken(null);
                showError(new ResponseThrowable(e));
            }
        });
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored instance reloads its saved URL without re-checking auth; a fresh one verifies
        // auth first.
        if (savedInstanceState != null) {
            pendingUrl = savedInstanceState.getString(KEY_DATA);
            loadPageUrl(pendingUrl);
        } else {
            session = SdkState.getSdk();
            verifyAuth();
        }
        retryButton.setOnClickListener(this::onRefreshClick);
        if (getDialog() != null)
            getDialog().setOnKeyListener((dialog, keyCode, event) -> handleBack(dialog, keyCode, event));
        dismissedByCode = false;


        progressView.setBackgroundColor(Color.parseColor("#00000000"));
        webView.setBackgroundColor(Color.parseColor("#00000000"));
        errorLayout.setBackgroundColor(Color.parseColor("#00000000"));
        // These white backgrounds replace the transparent ones set just above.
        progressView.setBackgroundColor(Color.WHITE);
        webView.setBackgroundColor(Color.WHITE);
        errorLayout.setBackgroundColor(Color.WHITE);
        errorText.setTextColor(Color.parseColor("#333333"));
        closeButton.setTextColor(Color.parseColor("#e6e6e6"));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Inherited flag marking this dialog as the payment view.
        isPaymentView = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            loadPageUrl(pendingUrl);
            webView.destroy();
        }
        // Only a dismissal not made through closeDialog counts as a cancellation; the flag is then
        // reset.
        if (callback != null && !dismissedByCode)
            callback.onCancel();
        dismissedByCode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An expired session is refreshed on every resume.
        if (session != null && session.isExpired()) checkSession();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_DATA, pendingUrl);
    }
}
