package com.garvevio.opensdk.common.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error as code and message; toString gives it as {"code":..,"message":..}.
 */
public class ResponseThrowable {
    public int code;
    public String message;

    public ResponseThrowable(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Reads a JSON error string; text that is not JSON becomes the message, with code -1.
     */
    public ResponseThrowable(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            code = jsonObject.optInt("code", -1);
            message = jsonObject.optString("message");
        } catch (JSONException e) {
            code = -1;
            message = json;
        }
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            return "{\"code\":" + code + "}";
        }
    }
}
