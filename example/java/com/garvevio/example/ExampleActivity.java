/*
 * Drives the example's SDK calls as a fixed chain. onCreate points both SDK URLs at the server
 * named in the intent, queues the jobs, then initialises the SDK with a login callback. Every
 * answer, from login onward, goes through answer. It records the answer, pulls a product id and an
 * order id out of its JSON and runs the next queued job, so each job starts only after the one
 * before it has answered. The jobs read productId and orderId when they run, not when they are
 * queued, so purchase, getOrderInfoById and consume see ids found in earlier answers.
 */
package com.garvevio.example;

import android.app.Activity;
import android.os.Bundle;

import com.garvevio.opensdk.GarveVioOpenSDK;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.util.SdkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A game's host Activity: points the SDK at the server named in EXTRA_SERVER, initialises it with
 * login, then calls each job in turn and prints each answer.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_SERVER = "server";

    public final List<String> answers = new ArrayList<>();
    /**
     * Becomes true only after the last queued job has answered; ExampleRun waits on it.
     */
    public boolean done;

    private final Deque<Runnable> jobs = new ArrayDeque<>();
    private GarveVioOpenSDK sdk;
    private String productId;
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig.productionUrl = getIntent().getStringExtra(EXTRA_SERVER);
        // Sandbox and production go to the same server, so the SDK's choice between them changes
        // nothing here.
        SdkConfig.sandboxUrl = SdkConfig.productionUrl;

        jobs.add(() -> sdk.checkLicense(print("checkLicense")));
        jobs.add(() -> sdk.queryProducts(print("queryProducts")));
        jobs.add(() -> sdk.checkReward(print("checkReward")));
        jobs.add(() -> sdk.queryPurchases(print("queryPurchases"), "", ""));
        jobs.add(() -> sdk.restorePurchases(print("restorePurchases")));
        jobs.add(() -> sdk.purchase(new PaymentCallback() {
            @Override
            public void onComplete(String response) {
                answer("purchase", response);
            }

            @Override
            public void onCancel() {
                answer("purchase", "canceled");
            }

            @Override
            public void onError(String error) {
                answer("purchase", error);
            }
        }, this, productId));
        jobs.add(() -> sdk.getOrderInfoById(print("getOrderInfoById"), orderId));
        jobs.add(() -> sdk.consume(print("consume"), productId, orderId));
        jobs.add(() -> {
            sdk.closePaymentUI();
            sdk.bindUserId("player");
            answer("closePaymentUI, bindUserId", "done");
        });
        jobs.add(() -> sdk.logout(print("logout"), this));

        // Initialised last because the login answer is what starts the first job, so the queue
        // must already be full.
        sdk = GarveVioOpenSDK.initialize(print("login"), this, true);
    }

    private GarveVioCallback print(String job) {
        return new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                answer(job, response);
            }

            @Override
            public void onError(String error) {
                answer(job + " error", error);
            }
        };
    }

    /**
     * Prints the answer, keeps the product and order ids that it names, and starts the next job.
     */
    private void answer(String job, String answer) {
        System.out.println(job + ": " + answer);
        answers.add(job + ": " + answer);
        try {
            JSONObject data = new JSONObject(answer).getJSONObject("data");
            JSONArray products = data.optJSONArray("products");
            // Only the first product is kept. An empty array throws JSONException, which also
            // skips the order id line below.
            if (products != null) productId = products.getJSONObject(0).getString("product_id");
            // Keeps the previous orderId when this answer has none.
            orderId = data.optString("order_id", orderId);
        } catch (JSONException e) {
            // this answer names neither
        }
        // Runs on the thread that delivered this answer; an answer that never comes leaves done
        // false.
        Runnable next = jobs.poll();
        if (next != null) next.run();
        else done = true;
    }
}
