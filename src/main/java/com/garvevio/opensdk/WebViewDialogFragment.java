/*
 * Abstract full-screen dialog that hosts a WebView for SDK pages. onCreate sets the style and
 * stores the context. onCreateView builds a LoginWebView and keeps its child views, and
 * onActivityCreated then configures the WebView and puts the UI into the loading state. Page
 * callbacks switch the progress, error and WebView visibility through setErrorState and a per-load
 * hasError flag. Subclasses decide what happens to http(s) links through handleUrl, while other
 * schemes go to a system chooser.
 */
package com.garvevio.opensdk;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevio.opensdk.ui.LoginWebView;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkUtils;

public abstract class WebViewDialogFragment extends DialogFragment {

    public static final String TAG = "g";

    /**
     * Appended to the WebView's own user agent together with the version, giving "<default UA>
     * ;GarveVioOpenSDK/<SDK_VERSION>".
     */
    public static final String USER_AGENT_SUFFIX = " ;GarveVioOpenSDK/";

    public static final String CONTENT_TYPE = "text/html; charset=UTF-8";


    public String pendingUrl;
    public String errorMessage;
    public Context context;


    /**
     * Read in onCreateView, so it must be set before the view is created; when true, the content
     * gets 30dp of padding at the top and bottom.
     */
    public boolean isPaymentView = false;

    public TextView closeButton;
    public RelativeLayout rootLayout;
    public WebView webView;
    public View progressView;
    public View errorLayout;
    public TextView errorText;
    public Button retryButton;

    public String appendUserAgent(String originUserAgent) {
        return originUserAgent + USER_AGENT_SUFFIX + SdkParams.SDK_VERSION;
    }


    /**
     * Returns true when the subclass handled the http(s) URL itself, so the WebView does not load
     * it.
     */
    public abstract boolean handleUrl(String url);


    /**
     * Falls back to the generic network message, then clears errorMessage so a one-off message
     * such as "Ssl error" is not reused for a later failure.
     */
    private void showErrorText() {
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = SdkParams.NETWORK_ERROR_MESSAGE;
        }
        errorText.setText(errorMessage);
        errorMessage = null;
    }

    /**
     * Both states hide the WebView; false means loading (progress shown). The WebView becomes
     * visible again only in onPageFinished.
     */
    public void setErrorState(boolean isError) {
        if (isError) {

            showErrorText();
            progressView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        } else {

            progressView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }
        webView.setVisibility(View.INVISIBLE);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // webView was assigned in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        String userAgent = webSettings.getUserAgentString();
        webSettings.setUserAgentString(appendUserAgent(userAgent));
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebDialogViewClient());
        webView.setWebChromeClient(new WebDialogChromeClient());
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
        setErrorState(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Stored here because onCreateView and the JS alert toast both use it.
        context = getActivity();


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LoginWebView loginWebView = new LoginWebView(context, isPaymentView);
        rootLayout = loginWebView.getRelativeLayout();
        webView = loginWebView.getWebView();
        progressView = loginWebView.getProgressLayout();
        errorLayout = loginWebView.getLayoutError();
        retryButton = loginWebView.getBtnRetry();
        errorText = loginWebView.getTvError();
        closeButton = loginWebView.getClose();
        // Retry reloads the page and returns to the loading state; close simply dismisses the
        // dialog.
        retryButton.setOnClickListener(view -> onRetryClicked(view));
        Logger.debug("isPaymentView = " + isPaymentView);
        if (isPaymentView) {
            int padding = SdkUtils.dpToPx(getActivity(), 30);
            loginWebView.setPadding(0, padding, 0, padding);
        }

        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(view -> onCloseClicked(view));

        return loginWebView;
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    private void onRetryClicked(View view) {
        webView.reload();
        setErrorState(false);
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }


    private class WebDialogChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            SdkUtils.showToast(context, message);
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    }

    private class WebDialogViewClient extends WebViewClient {
        /**
         * Set by the error callbacks during a load, then read and reset in onPageFinished, so each
         * page load starts clean.
         */
        boolean hasError;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The progress view stays up when the URL's payment callback type equals the success
            // type; on any other page it is hidden.
            boolean isSuccess = TextUtils.equals(SdkParams.getPaymentCallbackType(Uri.parse(url)), SdkParams.CALLBACK_TYPE_SUCCESS);

            if (!isSuccess) {
                progressView.setVisibility(View.GONE);
            }
            if (!hasError) {
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            } else {
                errorLayout.setVisibility(View.VISIBLE);
            }
            hasError = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setErrorState(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            hasError = true;
            showErrorText();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            hasError = true;
            handler.cancel();
            errorMessage = "Ssl error";
            showErrorText();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri uri = Uri.parse(url);
                // Non-http links open through a chooser and return true so the WebView does not
                // try to load them; http(s) links are passed to handleUrl, and a parsing or launch
                // exception falls back to the default behaviour.
                if (!url.startsWith("http") && !url.startsWith("https")) {

                    Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
                    startActivity(Intent.createChooser(i, ""));
                    return true;
                }

                return handleUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debugWithTag(TAG, "url:" + url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
}
