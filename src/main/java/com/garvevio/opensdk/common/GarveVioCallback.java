package com.garvevio.opensdk.common;

/**
 * Answer of an SDK call: a JSON string on success, a ResponseThrowable JSON string on error.
 */
public interface GarveVioCallback {
    void onSuccess(String response);

    void onError(String error);
}
