package com.garvevio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garvevio.opensdk.WebViewDialogFragment;
import com.garvevio.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the example under Robolectric, which is the host here: starts the server stand-in, starts
 * ExampleActivity against it and does the player's part on the SDK's web dialogs, handing the
 * dialog's WebViewClient the link that its page shows, as a tap on it would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    public static final String APP_ID = "SANDBOX_EXAMPLE_APP";

    @Test
    public void run() throws IOException {
        StandInServer server = new StandInServer(0, Map.of(APP_ID, List.of("coins_100", "vip_month")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_SERVER, server.url());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        tap(activity, "Log in");
        tap(activity, "Bind email");
        tap(activity, "Pay");
        await(() -> activity.done);
        server.stop();
    }

    /**
     * Waits until a dialog of the SDK shows a page with a link of this label, then taps it.
     */
    public static void tap(Activity activity, String label) {
        Map<String, String> pages = new HashMap<>();
        await(() -> {
            for (String tag : new String[]{"GarveVioDialog", "PaymentDialog"}) {
                WebViewDialogFragment dialog = (WebViewDialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
                WebView webView = dialog == null ? null : dialog.webView;
                String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
                if (url == null) continue;
                Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + label + "</a>")
                        .matcher(pages.computeIfAbsent(url, ExampleRun::fetch));
                if (link.find()) {
                    if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1))) {
                        webView.loadUrl(link.group(1));
                    }
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Runs the main looper, where the SDK answers, until the condition holds; 20 seconds at most.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
