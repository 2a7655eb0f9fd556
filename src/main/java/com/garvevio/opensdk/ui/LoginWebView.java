/*
 * Builds, entirely in code, a login panel: a vertical container that centres one RelativeLayout
 * holding a WebView. Three layers sit above the WebView in this order: a white progress overlay, a
 * white error overlay with a retry button that starts hidden, and a close label pinned to the top
 * right. The only setting is the payment flag, given at construction, which decides the panel
 * height. The getters hand each child to calling code so it can load pages, switch the overlays
 * and attach click handlers, since this view registers no listeners itself.
 */
package com.garvevio.opensdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevio.opensdk.SdkParams;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkUtils;

/**
 * A View with a WebView to show the login workflow
 */
public class LoginWebView extends LinearLayout {
  private WebView webView;
  private RelativeLayout progressLayout, contentLayout;
  private LinearLayout errorLayout;
  private TextView errorText, closeButton;
  private Button retryButton;

  private Context context;

  /**
   * Read only inside init, so it must be set before init runs, as both constructors do; changing
   * it later has no effect on the layout.
   */
  private boolean isPayment;

  /**
   * Non-payment variant, so the panel gets the fixed portrait or landscape height.
   */
  public LoginWebView(Context context) {
    super(context);
    this.isPayment = false;
    init(context);
  }

  public LoginWebView(Context context, boolean isPayment) {
    super(context);
    this.isPayment = isPayment;
    init(context);
  }

  /**
   * initialize
   * @param context
   */
  @SuppressLint("ResourceType")
  private void init(Context context) {
    this.context = context;
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER);
    setBackgroundColor(Color.TRANSPARENT);

    contentLayout = new RelativeLayout(context);
    Logger.debug("isPayment = " + isPayment);
    // Payment panels fill the parent's height. Otherwise the height depends on orientation at
    // construction time: 300dp in landscape and 458dp in portrait. For example, at density 2.0
    // that is 600px or 916px. A later rotation does not resize the panel.
    int height = isPayment ? LinearLayout.LayoutParams.MATCH_PARENT : (this.context.getResources()
        .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? SdkUtils
        .dpToPx(context, 300) : SdkUtils.dpToPx(context, 458);

    // Width is 300dp in every case, so only the height varies.
    LinearLayout.LayoutParams relativeLayoutLayoutParams = new LinearLayout.LayoutParams(SdkUtils.dpToPx
        (context, 300), height);
    contentLayout.setLayoutParams(relativeLayoutLayoutParams);

    webView = new WebView(context);
    RelativeLayout.LayoutParams webViewLayoutParam = new RelativeLayout.LayoutParams(LayoutParams
        .MATCH_PARENT, LayoutParams.MATCH_PARENT);
    webView.setLayoutParams(webViewLayoutParam);
    // Children of contentLayout are drawn in the order they are added, so the WebView is the
    // bottom layer and everything added after it covers it.
    contentLayout.addView(webView);

    //adding ProgressBar
    progressLayout = new RelativeLayout(context);
    RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(LayoutParams
        .MATCH_PARENT, LayoutParams.MATCH_PARENT);
    progressLayout.setLayoutParams(progressLayoutParams);
    progressLayout.setBackgroundColor(Color.WHITE);
    ProgressBar pbBar = new ProgressBar(context);

    // there are two ways to change the ProgressBar's color:
    // 1. Add the property android:indeterminateDrawable when construct your ProgressBar
    // 2. Achieve by setColorFilter method of Drawable Class and setIndeterminateDrawable method of ProgressBar
    Drawable progressBarDrawableMutate = pbBar.getIndeterminateDrawable().mutate();
    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(Color.parseColor("#00c6e6"),
        PorterDuff.Mode.SRC_IN);
    progressBarDrawableMutate.setColorFilter(porterDuffColorFilter);
    pbBar.setIndeterminateDrawable(progressBarDrawableMutate);
    RelativeLayout.LayoutParams pbBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    pbBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    pbBar.setLayoutParams(pbBarLayoutParams);
    progressLayout.addView(pbBar);

    // The white progress layer fills the whole panel and hides the WebView until calling code
    // changes its visibility.
    contentLayout.addView(progressLayout);

    //adding ErrorMessage when loading error
    int marginDp = SdkUtils.dpToPx(context, 16);
    errorLayout = new LinearLayout(context);
    errorLayout.setOrientation(LinearLayout.VERTICAL);
    // Starts as GONE while the progress layer starts visible, so a fresh panel shows loading
    // rather than the error.
    errorLayout.setVisibility(View.GONE);
    errorLayout.setGravity(Gravity.CENTER);
    errorLayout.setBackgroundColor(Color.WHITE);
    RelativeLayout.LayoutParams errorLayoutParams = new RelativeLayout.LayoutParams(LayoutParams
        .MATCH_PARENT, LayoutParams.MATCH_PARENT);
    errorLayout.setLayoutParams(errorLayoutParams);

    errorText = new TextView(context);
    errorText.setTextSize(16);
    errorText.setText(SdkParams.NETWORK_ERROR_MESSAGE);
    LinearLayout.LayoutParams errorTextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    errorTextLayoutParams.setMargins(marginDp, 0, marginDp, marginDp);
    errorText.setLayoutParams(errorTextLayoutParams);
    errorLayout.addView(errorText);

    retryButton = new Button(context);
    // opaque #00c6e6
    int retryButtonColor = 0xFF00C6E6;
    retryButton.setBackground(SdkUtils.createRoundedDrawable(retryButtonColor, SdkUtils.dpToPx(this.context, 8)));
    retryButton.setPadding(SdkUtils.dpToPx(context, 44), 0, SdkUtils.dpToPx(context, 44), 0);
    retryButton.setTextColor(Color.WHITE);
    retryButton.setText(SdkParams.RETRY_LABEL);
    LinearLayout.LayoutParams retryButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams
        .WRAP_CONTENT, SdkUtils.dpToPx(context, 40));
    retryButton.setLayoutParams(retryButtonLayoutParams);
    errorLayout.addView(retryButton);
    // Added after the progress layer, so when shown it covers both the progress layer and the
    // WebView.
    contentLayout.addView(errorLayout);

    // closing button
    closeButton = new TextView(context);
    RelativeLayout.LayoutParams closeLayoutParam = new RelativeLayout.LayoutParams(LayoutParams
        .WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    closeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    closeButton.setLayoutParams(closeLayoutParam);
    int paddingDp = SdkUtils.dpToPx(context, 8);
    // The 16dp left and bottom padding and 8dp right padding enlarge the tappable area around the
    // small glyph.
    closeButton.setPadding(marginDp, 0, paddingDp, marginDp);
    closeButton.setTextSize(25.0f);
    closeButton.setText("\u00D7");
    // Added last so the close label stays on top of every overlay and can be tapped in any state.
    contentLayout.addView(closeButton);

    // contentLayout is this view's only child; the centre gravity set above centres it when the
    // parent is larger.
    addView(contentLayout);

  }

  public Button getBtnRetry() {
    return retryButton;
  }

  public TextView getClose() {
    return closeButton;
  }

  public LinearLayout getLayoutError() {
    return errorLayout;
  }

  public View getProgressLayout() {
    return progressLayout;
  }

  public RelativeLayout getRelativeLayout() {
    return contentLayout;
  }

  public TextView getTvError() {
    return errorText;
  }

  public WebView getWebView() {
    return webView;
  }


}
