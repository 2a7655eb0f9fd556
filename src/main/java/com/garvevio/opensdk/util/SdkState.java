/*
 * Keeps process-wide SDK state in static fields: the application context, the cached PurchaseInfo,
 * payment flags, a parsed RSA public key and a lazily created ApiClient. A singleton holds the
 * current user's id and token fields. getContext throws until setContext has run, and getSdk loads
 * PurchaseInfo from SdkPreferences on first use.
 */
package com.garvevio.opensdk.util;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import com.garvevio.opensdk.PurchaseInfo;
import com.garvevio.opensdk.SdkPreferences;
import com.garvevio.opensdk.net.ApiClient;

public class SdkState {

	/**
	 * Only ever set to the application context, through setContext.
	 */
	private static Context context;

	public static PurchaseInfo sdk;
	private static boolean active;

	public static boolean debugMode;
	public static String token;
	public static int bindedReward;
	/**
	 * Set by AuthManager.loadUserInfo from the server's purchased flag.
	 */
	public static boolean purchased;
	public static String version;
	public static String cpOrderId;
	public static String developerPayload;
	public static String subscription;
	public static String productType;

	/**
	 * The last PEM text accepted, kept so setPublicKeyPem can skip parsing the same key again.
	 */
	private static String publicKeyPem;
	private static RSAPublicKey publicKey;
	private static ApiClient apiClient;
	private static final SdkState instance = new SdkState();

	private String userId;
	private String accessToken;
	private String userInfo;
	private String email;
	private String nickname;

	/**
	 * The logged-in user: its id and login token, cleared by SdkPreferences.clearSession.
	 */
	public static SdkState getInstance() {
		return instance;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * True once GarveVioOpenSDK.initialize has set the context.
	 */
	public static boolean isInitialized() {
		return context != null;
	}

	public static PurchaseInfo getSdk() {
		if (sdk == null) {
			// Preferences are read again on every call while the loaded value is null.
			sdk = SdkPreferences.getAuthInfo();
		}
		return sdk;
	}

	public static void setContext(Context context) {
		// A null context throws NullPointerException here.
		SdkState.context = context.getApplicationContext();
	}

	public static void setSdk(PurchaseInfo sdk) {
		SdkState.sdk = sdk;
	}

	public static void setPublicKeyPem(String mPublicKey) {
		// Blank input clears both the PEM and the parsed key.
		if (ValueUtils.isEmptyValue(mPublicKey)) {
			publicKeyPem = null;
			publicKey = null;
			return;
		}

		if (mPublicKey.equals(publicKeyPem)) return;

		// The PEM is recorded before parsing, so a failed parse keeps the previous publicKey and
		// the same text is skipped on a later call.
		publicKeyPem = mPublicKey;
		String message = "";
		try {
			publicKey = ValueUtils.parsePublicKey(mPublicKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			message = "无此算法";
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			message = "公钥非法";
		} catch (NullPointerException e) {
			e.printStackTrace();
			message = "公钥数据为空";
		} catch (Exception e) {
			Logger.error("验签异常：" + e.getMessage());
			e.printStackTrace();
		}

		if (!ValueUtils.isEmptyValue(message)) {
			Logger.error(message);
		}
	}

	public static ApiClient getApiClient() {
		// Created on first request and reused afterwards.
		if(apiClient == null){
			apiClient = new ApiClient();
		}
		return apiClient;
	}

	public static Context getContext() {
		if (context == null) {
			throw new RuntimeException("Context is null. You must call GarveVioOpenSDK.initialize(Context) before using the GarveVioOpenSDK library.");
		}
		return context;
	}

	public static RSAPublicKey getPublicKey() {
		return publicKey;
	}

	public static boolean isActive() {
		return active;
	}

	public static void activate() {
		active = true;
	}

	public static void deactivate() {
		active = false;
	}
}
