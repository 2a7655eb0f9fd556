/*
 * Runs each SDK job end to end against the StandInServer that StandInTest provides. Most tests
 * begin with login() and call the GarveVioOpenSDK it returns, reading each callback through an
 * Answer. ExampleRun.tap plays the user on the SDK's login and payment pages, and ExampleRun.await
 * drives the main looper until a condition holds. Tests set SdkState and SdkConfig fields directly
 * to force a path, such as a missing token or a stopped server.
 */
package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvevio.example.ExampleRun;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SdkState;
import com.garvevio.opensdk.util.ValueUtils;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/**
 * One test a job, each through GarveVioOpenSDK against the server stand-in.
 */
public class JobsTest extends StandInTest {

    @Test
    public void initializeVerifiesTheAppAndActivates() {
        // Deactivated first, so isActive turning true can only come from this initialize.
        SdkState.deactivate();
        GarveVioOpenSDK.initialize(activity);
        ExampleRun.await(SdkState::isActive);
    }

    @Test
    public void webLoginBindsTheEmailThenLoginAnswersFromTheCache() throws Exception {
        login();
        loginFromCache("player");
    }

    @Test
    public void helperAppLoginGetsItsResultByBroadcast() throws Exception {
        // the helper app's scheme is the last part of its package name
        String helper = SdkConfig.decodedValue;
        // Registers a matching activity, so an intent for the helper app resolves and the SDK can
        // start it.
        IntentFilter filter = new IntentFilter(helper + ".action.VIEW");
        filter.addDataScheme(helper.substring(helper.lastIndexOf('.') + 1));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName helperActivity = new ComponentName(helper, helper + ".Auth");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(helperActivity);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(helperActivity, filter);

        Answer login = new Answer();
        GarveVioOpenSDK.initialize(login, activity, false);
        // Waits until the SDK has asked to start the helper activity.
        ExampleRun.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent's data URI carries the SDK version as a query parameter.
        assertEquals("1.2.1", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("sdk_version"));
        // Plays the helper's reply: the server's login result for "fan", sent as the broadcast
        // action the SDK registers for.
        activity.sendBroadcast(new Intent(helper + ".sdk.AUTH").putExtra("result", server.login("fan").toString()));
        // A helper login still passes the bind-email page, which must be tapped through before
        // login answers.
        ExampleRun.tap(activity, "Bind email");
        assertEquals("fan", login.await().json().getJSONObject("data").getString("user_id"));
        // Login also leaves an access token in the SDK.
        ExampleRun.await(() -> SdkState.getSdk().hasToken());
    }

    @Test
    public void checkLicenseAnswersTheUnpaidFlagAsError10003() throws Exception {
        Answer licence = new Answer();
        login().checkLicense(licence);
        // The server's unpaid flag reaches the game as error code 10003, not as a success.
        assertEquals(10003, licence.await().code());
    }

    @Test
    public void checkRewardAsksTheServerThenKeepsBindedRewardOne() throws Exception {
        GarveVioOpenSDK sdk = login();
        // Reset so that the 1 below can only come from the server's answer.
        SdkState.bindedReward = 0;
        Answer reward = new Answer();
        sdk.checkReward(reward);
        assertEquals(1, reward.await().json().getJSONObject("data").getInt("bindedReward"));

        // With the server stopped, the second answer must come from the value kept after the
        // first.
        server.stop();
        Answer cached = new Answer();
        sdk.checkReward(cached);
        assertEquals(1, cached.await().json().getJSONObject("data").getInt("bindedReward"));
    }

    @Test
    public void queryProductsFetchesAnAccessTokenFirst() throws Exception {
        GarveVioOpenSDK sdk = login();
        // Without a token, queryProducts has to fetch one before asking for products.
        SdkState.getSdk().setToken(null);
        Answer products = new Answer();
        sdk.queryProducts(products);
        // coins_100 is the first product the server was given for this app.
        assertEquals("coins_100", products.await().json().getJSONObject("data").getJSONArray("products")
                .getJSONObject(0).getString("product_id"));
    }

    @Test
    public void queryAndRestorePurchasesFindNone() throws Exception {
        GarveVioOpenSDK sdk = login();
        Answer purchases = new Answer();
        sdk.queryPurchases(purchases, "monthly", "subs");
        assertEquals(0, purchases.await().json().getJSONObject("data").getJSONArray("purchases").length());
        Answer restored = new Answer();
        sdk.restorePurchases(restored, "inapp");
        assertEquals(0, restored.await().json().getJSONObject("data").getJSONArray("purchases").length());
    }

    @Test
    public void getOrderInfoAndConsumePassTheServersAnswerOn() throws Exception {
        GarveVioOpenSDK sdk = login();
        Answer info = new Answer();
        sdk.getOrderInfoById(info, "no-such-order");
        // An unknown order gives the server's 404 through onError.
        assertEquals(404, info.await().code());
        Answer consume = new Answer();
        sdk.consume(consume, "coins_100", "no-such-order");
        assertEquals(404, consume.await().code());
    }

    @Test
    public void purchaseCompletesWithTheOrderThatStaysUnpaid() throws Exception {
        GarveVioOpenSDK sdk = login();
        Answer payment = new Answer();
        sdk.purchase(payment, activity, "coins_100");
        // The payment page's Pay link completes the purchase with the new order's id.
        ExampleRun.tap(activity, "Pay");
        String orderId = payment.await().json().getJSONObject("data").getString("order_id");

        Answer consume = new Answer();
        sdk.consume(consume, "coins_100", orderId);
        // The order exists but was never paid, so the server refuses to consume it.
        assertEquals("order is not paid", consume.await().json().getString("message"));
    }

    @Test
    public void purchaseCanceledOrFailedOnThePage() throws Exception {
        GarveVioOpenSDK sdk = login();
        Answer canceled = new Answer();
        sdk.purchase(canceled, activity, "coins_100");
        ExampleRun.tap(activity, "Cancel");
        assertTrue(canceled.await().canceled);
        // Waits until the cancel has taken the dialog down before the next purchase opens one.
        ExampleRun.await(() -> activity.getFragmentManager().findFragmentByTag("PaymentDialog") == null);

        Answer failed = new Answer();
        sdk.purchase(failed, activity, "no_such_product");
        // A product the server lacks gives an error page whose Back link reports 10003.
        ExampleRun.tap(activity, "Back");
        assertEquals(10003, failed.await().code());
        // The dialog stays after that error until closePaymentUI removes it.
        sdk.closePaymentUI();
        ExampleRun.await(() -> activity.getFragmentManager().findFragmentByTag("PaymentDialog") == null);
        // An error is not reported as a cancel.
        assertFalse(failed.canceled);
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        GarveVioOpenSDK sdk = login();
        Answer logout = new Answer();
        sdk.logout(logout, activity);
        // Read without awaiting, so logout answers before it returns.
        assertEquals(200, logout.code());
        // Logout clears the access token, the stored login JSON and the active flag.
        assertNull(SdkState.getInstance().getAccessToken());
        assertNull(SdkPreferences.getLoginJson());
        assertFalse(SdkState.isActive());
    }

    @Test
    public void bindUserIdGetsATokenForThatUser() throws Exception {
        GarveVioOpenSDK sdk = login();
        // Binding another user id fetches a token for it and stores that id.
        sdk.bindUserId("other");
        ExampleRun.await(() -> SdkState.getSdk().hasToken());
        assertEquals("other", SdkPreferences.getUserId());
    }

    @Test
    public void setSignMethodChoosesTheAlgorithmThatVerifiesSignatures() throws Exception {
        // A fresh RSA pair; initialize gets the public key as Base64 of its X.509 encoding from
        // getEncoded.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature sha1 = Signature.getInstance("SHA1withRSA");
        sha1.initSign(keys.getPrivate());
        sha1.update("order".getBytes("UTF-8"));
        // Signed with SHA1withRSA, so it verifies only while the SDK also uses SHA1.
        String signature = Base64.getEncoder().encodeToString(sha1.sign());

        // The method is set before each initialize call, then checked through verifySignature with
        // the key just given.
        GarveVioOpenSDK.setSignMethod(GarveVioOpenSDK.SIGN_METHOD_SHA1);
        GarveVioOpenSDK.initialize(null, activity, ExampleRun.APP_ID,
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        assertTrue(ValueUtils.verifySignature("order", signature));

        GarveVioOpenSDK.setSignMethod(GarveVioOpenSDK.SIGN_METHOD_SHA256);
        GarveVioOpenSDK.initialize(null, activity, ExampleRun.APP_ID,
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // SHA256withRSA rejects a SHA1withRSA signature over the same text.
        assertFalse(ValueUtils.verifySignature("order", signature));
    }
}
