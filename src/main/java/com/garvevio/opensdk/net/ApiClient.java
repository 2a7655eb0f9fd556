package com.garvevio.opensdk.net;

import android.app.Activity;

import com.garvevio.opensdk.GarveVioOpenSDK;

/**
 * Keeps the sign method chosen with GarveVioOpenSDK.setSignMethod.
 */
public class ApiClient {
    private String signMethod = GarveVioOpenSDK.SIGN_METHOD_SHA256;

    public void init(Activity activity, String signMethod) {
        this.signMethod = signMethod;
    }

    /**
     * SHA1withRSA for sha1; SHA256withRSA otherwise.
     */
    public String getSignAlgorithm() {
        return GarveVioOpenSDK.SIGN_METHOD_SHA1.equals(signMethod) ? "SHA1withRSA" : "SHA256withRSA";
    }
}
