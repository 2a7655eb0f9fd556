/*
 * Holds one user's purchase and session values as plain fields, kept by SdkState. The SDK sets
 * userId from the app id, and other code fills the remaining fields through the setters.
 * isInitialized reads the nonce, and queryProducts and queryPurchases call hasToken to decide
 * whether an access token must be fetched first. isExpired compares expireTime with the current
 * time.
 */
package com.garvevio.opensdk;

public class PurchaseInfo {
    private String currency;
    private long expireTime;
    private String orderId;
    private String token;

    private String nonce;
    private String payload;
    private String signature;
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }


    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }


    /**
     * An expireTime of zero or below never counts as expired. Otherwise expireTime is compared
     * with the current millisecond time divided by 1000000, and a value at or below that counts as
     * expired.
     */
    public boolean isExpired() {
        long timestamp = System.currentTimeMillis() / 1000000;
        return expireTime > 0 && expireTime <= timestamp;
    }

    /**
     * Checks only for null, so an empty token still counts as present.
     */
    public boolean hasToken() {
        return token != null;
    }
}
