package com.garvevio.opensdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

	/**
	 * Appends key=value for each non-null value, after "?" or, when the url has a query, "&".
	 * Values go in as given, so callers encode them first with encodeParam.
	 */
	public static String buildUrl(String url, Map<String, Object> params) {
		StringBuilder builder = new StringBuilder(url);
		char separator = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getValue() == null) continue;
			builder.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
			separator = '&';
		}
		return builder.toString();
	}

	/**
	 * URL-encodes a value as UTF-8; null stays null.
	 */
	public static String encodeParam(String value) {
		if (value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error(e.getMessage());
			return value;
		}
	}
}
