/*
 * Decodes Base64 text to a UTF-8 string, returning an empty string if UTF-8 is unsupported.
 */
package com.garvevio.opensdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class StringDecoder {
	public static String decodeBase64(String str) {
		String s = "";
		try {
			s = new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error(e.getMessage());
		}
		return s;
	}
}
