/*
 * Sets up Robolectric tests that drive the SDK against a local StandInServer. Before each test it
 * starts the server for the example app id selling "coins_100", points both SdkConfig URLs at it
 * and builds a host Activity; after each test it stops the server. Subclasses call login() for a
 * web-dialog sign-in, or loginFromCache() for a later initialize. Each helper waits first on its
 * Answer callback and then on SdkState holding a token.
 */
package com.garvevio.opensdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.garvevio.example.ExampleRun;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SdkState;
import com.garvevio.stub.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A host Activity and the server stand-in, which the SDK is pointed at as the example does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected StandInServer server;
    protected Activity activity;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so the URLs must be read from server.url()
        // after construction.
        server = new StandInServer(0, Map.of(ExampleRun.APP_ID, List.of("coins_100")));
        // Both URLs go to the one server, so requests reach it whichever of the two the SDK uses.
        SdkConfig.productionUrl = server.url();
        SdkConfig.sandboxUrl = server.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Initialises from the manifest and logs the player in on the web dialog, binding an email.
     */
    protected GarveVioOpenSDK login() throws JSONException {
        Answer login = new Answer();
        GarveVioOpenSDK sdk = GarveVioOpenSDK.initialize(login, activity, false);
        ExampleRun.tap(activity, "Log in");
        ExampleRun.tap(activity, "Bind email");
        // The server's login page links to the fixed user "player", so that is the id expected in
        // the callback's data.
        assertEquals("player", login.await().json().getJSONObject("data").getString("user_id"));
        // Returning only after SdkState has a token lets callers make token-guarded calls straight
        // away.
        ExampleRun.await(() -> SdkState.getSdk().hasToken());
        return sdk;
    }

    /**
     * Initialises again, which logs in from the cached login, and waits for its access token.
     */
    protected GarveVioOpenSDK loginFromCache(String user) throws JSONException {
        Answer login = new Answer();
        GarveVioOpenSDK sdk = GarveVioOpenSDK.initialize(login, activity, false);
        // Unlike login(), nothing is tapped, so the callback must arrive without any page
        // interaction.
        assertEquals(user, login.await().json().getJSONObject("data").getString("user_id"));
        ExampleRun.await(() -> SdkState.getSdk().hasToken());
        return sdk;
    }

    /**
     * The first answer that a callback gets.
     */
    protected static class Answer implements GarveVioCallback, PaymentCallback {
        String success;
        String error;
        boolean canceled;

        @Override
        public void onSuccess(String response) {
            // A later callback overwrites the stored value, and await() returns once any of the
            // three is set.
            success = response;
        }

        @Override
        public void onComplete(String response) {
            success = response;
        }

        @Override
        public void onCancel() {
            canceled = true;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }

        Answer await() {
            ExampleRun.await(() -> success != null || error != null || canceled);
            return this;
        }

        JSONObject json() throws JSONException {
            // When both are set, json() reads the success response, not the error.
            return new JSONObject(success != null ? success : error);
        }

        int code() throws JSONException {
            return json().getInt("code");
        }
    }
}
