/*
 * Reports to a caller-supplied callback whether the user holds a license, based on SdkState.
 * checkLicense stores the callback, then either answers at once from SdkState.purchased or first
 * has AuthManager.loadUserInfo check the stored user id and token, and answers when that reply
 * arrives.
 */
package com.garvevio.opensdk;

import android.content.Context;
import android.text.TextUtils;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.util.AuthManager;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SdkState;

/**
 * Reports the license state through a GarveVioCallback. A failure is reported as a JSON payload with
 * code 10003.
 */
public class LicenseChecker {
    private Context context;
    private GarveVioCallback callback;

    public LicenseChecker(Context context) {
        this.context = context;
    }

    /**
     * The outcome depends only on SdkState.purchased at the moment of the call.
     */
    private void notifyLicenseResult() {
        if (SdkState.purchased) {
            callback.onSuccess(SdkConfig.successResponse);
        } else {
            callback.onError("{\"code\":10003,\"message\":\"failed\"}");
        }
    }

    public synchronized void checkLicense(GarveVioCallback callback) {
        if (callback == null) {
            throw new RuntimeException("callback(LicenseCheckerCallback) must be not null");
        }

        // Kept in a field because notifyLicenseResult reads it, including from the asynchronous
        // reply; a newer call replaces it.
        this.callback = callback;

        String userId = SdkState.getInstance().getUserId();
        String accessToken = SdkState.getInstance().getAccessToken();

        // the token itself is never written to the log
        Logger.debug("userId = " + userId + ", token = " + (TextUtils.isEmpty(accessToken) ? accessToken : "***")
                + ", hadCheckToken：" + SdkState.debugMode);
        // Missing credentials or debugMode skip the remote step, and the answer comes from the
        // current purchased flag alone.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(accessToken) || SdkState.debugMode) {
            notifyLicenseResult();
        } else {
            AuthManager.loadUserInfo(context, userId, accessToken, new GarveVioCallback() {
                @Override
                public void onError(String error) {
                    // The remote error text is passed through unchanged, so it need not be the
                    // 10003 payload.
                    LicenseChecker.this.callback.onError(error);
                }

                @Override
                public void onSuccess(String content) {
                    // A successful reply does not by itself mean success; the purchased flag still
                    // decides.
                    notifyLicenseResult();
                }
            });
        }
    }

}
