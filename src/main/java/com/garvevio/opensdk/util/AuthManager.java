/*
 * Gets an access token and user info through ApiService, storing results in SdkState and
 * SdkPreferences. ensureAccessToken keeps waiting callers in one static list, so overlapping
 * requests send a single network call. Its result goes to every queued callback, and then the list
 * is cleared. checkPurchase and updateAccount both go through ensureAccessToken first, and
 * checkPurchase calls itself again once a token arrives.
 */
package com.garvevio.opensdk.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garvevio.opensdk.SdkPreferences;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.net.ApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {

	/**
	 * Callers waiting on the pending token request. The first one added starts the request, and
	 * both response paths empty the list after notifying them.
	 */
	private static List<GarveVioCallback> callbacks = new ArrayList<GarveVioCallback>();

	/**
	 * Sets SdkState.purchased from data.purchased and saves the full response JSON. If parsing
	 * throws, result stays null and callback.onSuccess still receives null.
	 */
	public static void loadUserInfo(final Context context, String orderId, String token, final GarveVioCallback callback) {
		ApiService.getInstance().getUserInfo(orderId, token, new GarveVioCallback() {
			@Override
			public void onError(String msg) {
				callback.onError(msg);
			}

			@Override
			public void onSuccess(String json) {
				Logger.debug("结果：" + json);
				String result = null;

				try {
					JSONObject jsonObject = new JSONObject(json);
					JSONObject data = jsonObject.optJSONObject("data");
					SdkState.purchased = data.optBoolean("purchased");
					data.optBoolean("is_anonymous", false);

					// Serialises the parsed object again, so the saved text is the parsed form
					// rather than the raw response.
					result = jsonObject.toString();
					SdkPreferences.saveLoginJson(context, result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onSuccess(result);
			}
		});
	}

	/**
	 * With a token already held, this answers at once with SdkConfig.successResponse. Otherwise it
	 * queues the callback, ignoring a duplicate, and sends a request only when that callback is
	 * the sole entry.
	 */
	public static void ensureAccessToken( final GarveVioCallback callback) {
		if (!SdkState.getSdk().hasToken()) {

			if (!callbacks.contains(callback)) callbacks.add(callback);

			final String nonce = SdkState.getSdk().getNonce();
			String queriedUserId = SdkPreferences.getGarvevioUserId();
			final String newUserId = SdkPreferences.queryGarvevioUserId();
			String oldNonce = SdkPreferences.getUserId();

			boolean isSessionChanged = SdkUtils.isSessionChanged(queriedUserId, newUserId);
			boolean isAccountChanged = !TextUtils.equals(oldNonce, nonce);

			// Sends 1 when either the stored user id or the nonce differs from the saved value.
			// For example, saved nonce "a" and current nonce "b" gives 1, and matching values give
			// 0.
			int isAccountIdChanged = isSessionChanged || isAccountChanged ? 1 : 0;

			// A size above one means a request is already pending, so this caller just waits in
			// the list for its result.
			if (callbacks.size() == 1) {
				ApiService.getInstance().requestAccessToken(nonce, isAccountIdChanged, new GarveVioCallback() {

					@Override
					public void onError(String s) {
						Logger.error("dddddd onError: " + callbacks.size() + ", " + s);
						if (callbacks.size() > 0) {
							for (GarveVioCallback garveVioCallback : callbacks) {
								if (garveVioCallback != null) garveVioCallback.onError(s);
							}
						}
						callbacks.clear();
					}

					@Override
					public void onSuccess(String s) {
						Logger.debug("get auth token success：" + callbacks.size());
						try {
							JSONObject resultObject = new JSONObject(s);
							JSONObject data = resultObject.getJSONObject("data");
							String token = data.getString("access_token");
							long expireTime = data.getLong("expire_in");
							SdkState.getSdk().setToken(token);
							SdkState.getSdk().setExpireTime(expireTime);
						} catch (JSONException e) {
							e.printStackTrace();
							Logger.error(e.getMessage());
							// A parse failure goes through onError, so every waiter is still
							// notified and the list is cleared.
							onError(new ResponseThrowable(1001, "parse data error: " + s).toString());
							return;
						}

						// The ids are saved only after a valid token, so the next change check
						// compares against the values this token was issued for.
						SdkPreferences.saveGarvevioUserId(newUserId);
						SdkPreferences.saveUserId(SdkState.getContext(), nonce);
						SdkPreferences.saveAndroidId(SdkUtils.getAndroidId(SdkState.getContext()));

						if (callbacks.size() > 0) {
							for (GarveVioCallback garveVioCallback : callbacks) {
								if (garveVioCallback != null) garveVioCallback.onSuccess(s);
							}
						}
						callbacks.clear();
					}
				});
			} else {
				Logger.debug("ddddddsize > 1 ");
			}
		} else {
			callback.onSuccess(SdkConfig.successResponse);
		}

	}

	/**
	 * Without a token, this calls itself again after ensureAccessToken succeeds, and that second
	 * pass goes to ApiService.checkPurchase. Errors from either step go straight to
	 * callback.onError.
	 */
	public static void checkPurchase(@NonNull final GarveVioCallback callback, @NonNull final String orderId) {
		if (SdkState.getSdk() == null || !SdkState.getSdk().hasToken()) {
			ensureAccessToken(new GarveVioCallback() {
				@Override
				public void onError(String message) {
					callback.onError(message);
				}

				@Override
				public void onSuccess(String result) {
					checkPurchase(callback, orderId);
				}
			});
		} else {
			ApiService.getInstance().checkPurchase(orderId, new GarveVioCallback() {
				@Override
				public void onError(String message) {
					callback.onError(message);
				}

				@Override
				public void onSuccess(String result) {
					callback.onSuccess(result);
				}
			});
		}
	}

	/**
	 * Stores the nonce as both the SDK nonce and the user id. The token is dropped only when the
	 * nonce differs from the saved user id, which makes ensureAccessToken request a new one.
	 * Results are only logged.
	 */
	public static void updateAccount(String nonce) {
		SdkState.getSdk().setNonce(nonce);
		SdkState.getInstance().setUserId(nonce);
		if (!TextUtils.equals(nonce, SdkPreferences.getUserId())) {
			SdkState.getSdk().setToken(null);
		}
		ensureAccessToken(new GarveVioCallback() {
			@Override
			public void onError(String msg) {
				Logger.debug("onError do noting");
			}

			@Override
			public void onSuccess(String result) {
				Logger.debug("onSuccess do noting");
			}
		});
	}

}
