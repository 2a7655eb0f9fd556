/*
 * Holds the server base URLs, version constants and a fixed success reply, and setEnvironment
 * chooses the base URL.
 */
package com.garvevio.opensdk.util;

import java.io.File;

public class SdkConfig {

	public static String productionUrl = "https://open-sdk.vendor.example";
	public static String sandboxUrl = "https://open-sdk-sandbox.vendor.example";
	public static String ssoUrl = "https://sso.vendor.example";

	/**
	 * Starts at production until setEnvironment runs.
	 */
	public static String baseUrl = productionUrl;
	public static String currentSsoUrl = ssoUrl;

	public static final String sdkVersionKey = "sdk_version";
	public static final String forbidVisitorKey = "forbid_visitor";
	public static final int sdkVersionCode = 226;
	/**
	 * Decoded once when the class initialises. StringDecoder gives an empty string if the charset
	 * is unavailable.
	 */
	public static String decodedValue = StringDecoder.decodeBase64("Y29tLnFvb2FwcC5xb29oZWxwZXI=");

	/**
	 * Returned by AuthManager.ensureAccessToken when a token is already held.
	 */
	public static String successResponse = "{\"code\":200,\"message\":\"success\"}";

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static void setEnvironment(String Environment) {
		// A marker file on external storage turns logging on
		if (new File("/sdcard/zlogfile").exists()) Logger.enabled = true;
		Logger.debug("isSandbox = " + Environment);

		// The prefix check is case-sensitive: "SANDBOX" selects sandboxUrl and "sandbox" selects
		// production. A null argument throws NullPointerException earlier, at the log call.
		baseUrl = Environment.startsWith("SAND") ? sandboxUrl : productionUrl;
		currentSsoUrl = ssoUrl;
	}
}
