/*
 * Checks the rules under the jobs, each test forcing one edge through the SDK's public calls or
 * its package-level types, against the server that StandInTest starts. Errors are checked by their
 * code, read through Answer. Several codes are read right after the call without waiting, which
 * shows that those paths answer synchronously. Two tests take the server out of the path: one
 * stops it, and one points SdkConfig.baseUrl at a local HttpServer that answers every path with an
 * empty data object.
 */
package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.garvevio.example.ExampleRun;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SdkState;
import com.garvevio.opensdk.util.SdkUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends StandInTest {

    @Test
    public void missingOrEmptyMetaDataReports1000AndThrows() throws Exception {
        // The metadata Bundle of the app's own package info, edited in place so initialize reads
        // the changed values.
        Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.garvevio.PUBLIC_KEY", "");
        Answer emptyKey = new Answer();
        assertThrows(RuntimeException.class, () -> GarveVioOpenSDK.initialize(emptyKey, activity, true));
        // Reported through the callback with code 1000 before initialize throws.
        assertEquals(1000, emptyKey.code());

        // The empty key is still set, yet the APP_ID message is the one reported, so a missing
        // APP_ID is checked first.
        metaData.remove("com.garvevio.APP_ID");
        Answer noAppId = new Answer();
        assertThrows(RuntimeException.class, () -> GarveVioOpenSDK.initialize(noAppId, activity, true));
        assertTrue(noAppId.json().getString("message").startsWith("APP_ID not defined"));
    }

    @Test
    public void unknownAppIdReports404() throws Exception {
        Answer answer = new Answer();
        // With a null public key, the unknown id comes back as the server's 404.
        GarveVioOpenSDK.initialize(answer, activity, "NO_SUCH_APP", null);
        assertEquals(404, answer.await().code());
    }

    @Test
    public void callsBeforeLoginReport401OrThrow() throws Exception {
        GarveVioOpenSDK sdk = GarveVioOpenSDK.initialize(activity);
        Answer licence = new Answer();
        sdk.checkLicense(licence);
        // Answered synchronously with 401, while purchase and bindUserId throw instead of
        // answering.
        assertEquals(401, licence.code());
        assertThrows(IllegalStateException.class, () -> sdk.purchase(new Answer(), activity, "coins_100"));
        assertThrows(IllegalStateException.class, () -> sdk.bindUserId("player"));
    }

    @Test
    public void loginDialogConfirmsPageAlertsAndCancelsWith1009WhenClosed() throws Exception {
        Answer login = new Answer();
        GarveVioOpenSDK.initialize(login, activity, false);
        ExampleRun.await(() -> activity.getFragmentManager().findFragmentByTag("GarveVioDialog") != null);
        LoginFragment dialog = (LoginFragment) activity.getFragmentManager().findFragmentByTag("GarveVioDialog");
        boolean[] confirmed = {false};
        // The JsResult's confirm goes to the lambda, so confirmed shows the dialog's chrome client
        // accepted the alert.
        shadowOf(dialog.webView).getWebChromeClient().onJsAlert(dialog.webView, server.url(), "hello",
                new JsResult(result -> confirmed[0] = true));
        assertTrue(confirmed[0]);
        dialog.closeButton.performClick();
        // Closing the dialog with its button ends login with 1009.
        assertEquals(1009, login.await().code());
    }

    @Test
    public void savedAuthInfoReadsBackWithItsToken() {
        SdkState.setContext(activity);
        PurchaseInfo info = new PurchaseInfo();
        info.setToken("token");
        SdkPreferences.saveAuthInfo(activity, info);
        // Cleared, so the token below has to come back from what saveAuthInfo stored.
        SdkState.setSdk(null);
        assertEquals("token", SdkState.getSdk().getToken());
    }

    @Test
    public void paymentPageFollowsAProductChangeAndFinishesAResultWithoutQuery() throws Exception {
        login().purchase(new Answer(), activity, "coins_100");
        ExampleRun.await(() -> activity.getFragmentManager().findFragmentByTag("PaymentDialog") != null);
        PaymentFragment dialog = (PaymentFragment) activity.getFragmentManager().findFragmentByTag("PaymentDialog");
        ExampleRun.await(() -> shadowOf(dialog.webView).getLastLoadedUrl() != null);
        WebViewClient client = shadowOf(dialog.webView).getWebViewClient();
        // A result URL naming another product makes the page load again with product_id vip_month.
        client.shouldOverrideUrlLoading(dialog.webView, server.url() + "/payment/pay/result?type=google&product_id=vip_month");
        assertEquals("vip_month", Uri.parse(shadowOf(dialog.webView).getLastLoadedUrl()).getQueryParameter("product_id"));
        // A result URL without a query must finish without throwing.
        client.onPageFinished(dialog.webView, server.url() + "/payment/pay/result");
    }

    @Test
    public void tokenAnswerWithoutItsFieldsReports1001() throws Exception {
        GarveVioOpenSDK sdk = login();
        // Port 0 takes any free port; every path answers code 200 with an empty data object.
        HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        blank.createContext("/", exchange -> {
            byte[] body = "{\"code\":200,\"message\":\"success\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        blank.start();
        SdkConfig.baseUrl = "http://127.0.0.1:" + blank.getAddress().getPort();
        // Without a token, getOrderInfoById first asks for one, and the answer's missing fields
        // report 1001.
        SdkState.getSdk().setToken(null);
        Answer order = new Answer();
        sdk.getOrderInfoById(order, "order");
        assertEquals(1001, order.await().code());
        blank.stop(0);
    }

    @Test
    public void cachedLoginAsksTheServerForTheLicence() throws Exception {
        login();
        GarveVioOpenSDK sdk = loginFromCache("player");
        // Stopping the server after a cached login shows that the licence check still goes to the
        // network, because the answer is the connect error message.
        server.stop();
        Answer licence = new Answer();
        sdk.checkLicense(licence);
        assertEquals(SdkParams.CONNECT_ERROR_MESSAGE, licence.await().json().getString("message"));
    }

    @Test
    public void paymentCheckWithARefusedTokenReportsAndFetchesANewOne() throws Exception {
        GarveVioOpenSDK sdk = login();
        Answer payment = new Answer();
        sdk.purchase(payment, activity, "coins_100");
        ExampleRun.await(() -> activity.getFragmentManager().findFragmentByTag("PaymentDialog") != null);
        // Swapped after the dialog opens, so the payment check is the first request to carry the
        // refused token.
        SdkState.getSdk().setToken("refused");
        ExampleRun.tap(activity, "Pay");
        // The refusal ends the payment with 8001, after which the SDK fetches a fresh token.
        assertEquals(8001, payment.await().code());
        ExampleRun.await(() -> SdkState.getSdk().hasToken() && !"refused".equals(SdkState.getSdk().getToken()));
    }

    @Test
    public void sessionChangesWithANewNonceOrStoredIdentity() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        login();
        String stored = SdkPreferences.getUserId();
        // An empty old value counts as changed. The next cases show that strings equal in their
        // first 16 characters count as unchanged: the second pair differs at index 15, the third
        // only at index 16.
        assertTrue(SdkUtils.isSessionChanged("", "a"));
        assertTrue(SdkUtils.isSessionChanged("0123456789abcdefX", "0123456789abcdeYY"));
        assertFalse(SdkUtils.isSessionChanged("0123456789abcdefX", "0123456789abcdefY"));
        // A nonce that differs from the stored user id makes even that third pair count as
        // changed.
        SdkState.getSdk().setNonce(stored + "-other");
        assertTrue(SdkUtils.isSessionChanged("0123456789abcdefX", "0123456789abcdefY"));
    }

    @Test
    public void signParamsHashesSortedPairsTimeAppIdAndToken() {
        GarveVioOpenSDK.initialize(null, activity, "u", null);
        Map<String, Object> params = new TreeMap<>(Map.of("b", "2", "a", 1, "Z", "z"));
        // TreeMap's natural order puts "Z" before "a" and "b", so the hashed text is Zz, a1, b2,
        // then time 100 and app id u.
        assertEquals(SdkUtils.md5("Zza1b2100u"), SdkUtils.signParams(params, 100));
        SdkState.getSdk().setToken("t");
        // A token is appended last, giving ...100ut.
        assertEquals(SdkUtils.md5("Zza1b2100ut"), SdkUtils.signParams(params, 100));
        // A time one second later gives a different sign.
        assertNotEquals(SdkUtils.signParams(params, 100), SdkUtils.signParams(params, 101));
    }
}
