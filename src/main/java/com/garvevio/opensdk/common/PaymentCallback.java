package com.garvevio.opensdk.common;

/**
 * Outcome of the payment dialog.
 */
public interface PaymentCallback {
    void onComplete(String response);

    void onCancel();

    void onError(String error);
}
