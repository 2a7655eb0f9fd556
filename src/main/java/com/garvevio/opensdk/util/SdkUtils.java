/*
 * Static helpers for the SDK. They convert dp to pixels, build rounded drawables and read device
 * identifiers: the Android ID, the Google advertising ID and an installation-ID fallback. They
 * also MD5-sign request parameters using the user and token held by SdkState, and detect a session
 * change by comparing nonces and stored values from SdkPreferences. URLs open through Custom Tabs,
 * using a browser package chosen once and cached in a static field, with a plain VIEW intent as
 * the fallback. The static toast field holds the most recently shown toast.
 */
package com.garvevio.opensdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garvevio.opensdk.PurchaseInfo;
import com.garvevio.opensdk.SdkPreferences;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * provide various useful methods and defined some constant names
 */
public class SdkUtils {


  private static final String CHROME_PACKAGE = "com.android.chrome";

  private static final String CHROME_BETA_PACKAGE = "com.chrome.beta";

  private static final String CHROME_DEV_PACKAGE = "com.chrome.dev";

  private static final String CHROME_GOOGLE_PACKAGE = "com.google.android.apps.chrome";

  private static final String CUSTOM_TABS_ACTION = "android.support.customtabs.action.CustomTabsService";

  /**
   * Cache for getCustomTabsPackage; it is only written there, and while it stays null every call
   * re-queries the package manager.
   */
  private static String preferredPackage;

  public static Toast toast;

  public static int dpToPx(Context context, int dp) {
    // Multiplies dp by the display density, and the cast truncates the result. For example, 300dp
    // at density 2.625 is 787.5, which becomes 787px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * create a rectangle drawable with round corners
   * @return drawable
   */
  public static GradientDrawable createRoundedDrawable(@ColorInt int color, int roundSize) {
    try {
      GradientDrawable gradientDrawable = new GradientDrawable();
      gradientDrawable.setShape(GradientDrawable.RECTANGLE);
      gradientDrawable.setColor(color);
      // Eight values give the x and y radius for each of the four corners, so every corner is
      // rounded equally by roundSize pixels.
      gradientDrawable.setCornerRadii(new float[]{roundSize, roundSize, roundSize, roundSize, roundSize, roundSize,
          roundSize, roundSize});
      return gradientDrawable;
    } catch (Exception e) {
    }
    // Reached only if building the drawable throws; callers then get a default GradientDrawable
    // with no colour or rounding.
    return new GradientDrawable();
  }

  /**
   * return Android ID
   * @param context
   * @return
   */
  public static String getAndroidId(Context context) {
    try {
      return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
      Logger.error(e.getMessage());
    }
    // Returns an empty string when the lookup throws, which getDeviceId treats the same as a
    // missing ID.
    return "";
  }

  /**
   * encode a string into md5
   * @param string text
   * @return hex string
   */
  public static String md5(String string) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      md = null;
    }
    md.update(string.getBytes());
    byte[] digest = md.digest();
    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < digest.length; i++) {
      // Each byte is masked to 0 to 255 and printed as hex, with a 0 prepended to single digits.
      // For example, byte 0x0A becomes "0a", so the 16-byte digest always yields 32 characters.
      String hex = Integer.toHexString(0xFF & digest[i]);
      if (hex.length() == 1) hexString.append('0');
      hexString.append(hex);
    }
    return hexString.toString();
  }

  /**
   * To generate an MD5 signature of the request parameters
   * @param params request parameters
   * @param time   timestamp
   * @return signature, or null when params is null
   */
  public static String signParams(Map<String, Object> params, long time) {
    StringBuffer stringBuffer = new StringBuffer();
    String sign = null;
    // Read before the null check, but only used when params is non-null.
    PurchaseInfo qooSdk = SdkState.getSdk();

    if (null != params) {
      List<Map.Entry<String, Object>> infoIds = new ArrayList<Map.Entry<String, Object>>(params.entrySet());

      // 对所有传入参数按照字段名从小到大排序
      Collections.sort(infoIds, new Comparator<Map.Entry<String, Object>>() {
        @Override
        public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
          return (o1.getKey()).compareTo(o2.getKey());
        }
      });

      for (int i = 0; i < infoIds.size(); i++) {
        Map.Entry<String, Object> item = infoIds.get(i);
        // Builds key and value pairs with no separators. For example, {b=2, a=1} with time 100 and
        // user u gives "a1b2100u", followed by the token when one exists.
        stringBuffer.append(item.getKey()).append(item.getValue());
      }
      stringBuffer.append(time);
      stringBuffer.append(qooSdk.getUserId());
      if (qooSdk.hasToken()) {
        stringBuffer.append(qooSdk.getToken());
      }
      sign = md5(stringBuffer.toString());
    }
    return sign;
  }

  private static void openInCustomTabs(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
    String packageName = getCustomTabsPackage(activity);
    // With no Custom Tabs capable browser, falls back to a plain VIEW intent so the page still
    // opens in whatever app handles the URL.
    if (packageName == null) {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      activity.startActivity(intent);
    } else {
      // Pins the Custom Tabs intent to the chosen browser so the system does not show a chooser or
      // pick a different app.
      customTabsIntent.intent.setPackage(packageName);
      customTabsIntent.launchUrl(activity, uri);
    }

  }

  public static void openLoginPage(Activity activity, String webpage) {
    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
        .setShowTitle(true)
        .build();
    Logger.debug("sdklog 網頁登錄 url = " + webpage);
    openInCustomTabs(activity, customTabsIntent, Uri.parse(webpage));
  }


  public static void showToast(Context context, CharSequence toastText) {
    if (context == null || toastText == null) {
      return;
    }
    toast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
    toast.show();
  }

  public static void closeQuietly(Closeable closeable) {
    if (null != closeable) {
      try {
        // Any IOException from close is printed and swallowed, so callers can use this in cleanup
        // without a try block.
        closeable.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * whether or not the Google Play services classes are on the classpath
   * @return
   */
  private static boolean isGooglePlayServicesAvailable() {
    // Looks up the classes by name, so a host app without Play services reports false here instead
    // of failing with a missing class later in getAdvertisingId.
    try {
      Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
      Class.forName("com.google.android.gms.common.ConnectionResult");
      Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
    } catch (ClassNotFoundException e) {
      return false;
    }
    return true;
  }

  private static boolean hasVerifiedHandler(Context context, Intent intent) {
    boolean bResult = false;
    try {
      List<ResolveInfo> list = context.getPackageManager()
          .queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
      if (list == null || list.size() == 0) {
        return false;
      }
      Iterator<ResolveInfo> it = list.iterator();
      while (it.hasNext()) {
        ResolveInfo resolveinfo = it.next();
        IntentFilter intentfilter = resolveinfo.filter;
        // A matching filter must declare both data authorities and data paths. This marks an
        // app-specific link handler, as distinct from a browser that accepts any web URL.
        if (intentfilter != null
            && intentfilter.countDataAuthorities() != 0
            && intentfilter.countDataPaths() != 0
            && resolveinfo.activityInfo != null) {
          bResult = true;
          break;
        }
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      Logger.error("Runtime exception while getting specialized handlers");
    }
    return bResult;
  }

  public static boolean isSessionChanged(String oldNonce, String nonce) {
    boolean changed;
    // Nonce stage. An empty old nonce with a non-empty new one counts as changed. When both are
    // longer than 16 characters, only their first 16 are compared. Every other combination counts
    // as unchanged here, including a new nonce that is empty or exactly 16 characters.
    if (TextUtils.isEmpty(oldNonce) && !TextUtils.isEmpty(nonce)) {
      changed = true;
    } else if (!TextUtils.isEmpty(oldNonce) && !TextUtils.isEmpty(nonce) && oldNonce.length() > 16 && nonce.length() > 16) {
      String oldKey = oldNonce.substring(0, 16);
      String newKey = nonce.substring(0, 16);
      if (TextUtils.equals(oldKey, newKey)) {
        changed = false;
      } else {
        changed = true;
      }
    } else {
      changed = false;
    }
    // Even with matching nonces, the session counts as changed if the stored user ID differs from
    // the SDK's getNonce() value or if the stored Android ID differs from the current one.
    if (!changed) {
      String oldUserId = SdkPreferences.getUserId();
      String newUserId = SdkState.getSdk().getNonce();
      String oldDeviceId = SdkPreferences.getAndroidId();
      String newDeviceId = SdkUtils.getAndroidId(SdkState.getContext());
      changed = !(TextUtils.equals(oldUserId, newUserId) && TextUtils.equals(oldDeviceId, newDeviceId));
    }
    return changed;
  }

  /**
   * AndroidManifest.xml meta-data
   * @param context
   * @return
   */
  public static Bundle getMetaData(Context context) {
    // Returns null when the package cannot be found or the manifest declares no meta-data.
    Bundle bundle = null;
    try {
      ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA);
      if (null != applicationInfo) {
        bundle = applicationInfo.metaData;
      }
    } catch (PackageManager.NameNotFoundException e) {
      //ignore it
    }
    return bundle;
  }

  /**
   * Return adid
   * @param context
   * @return
   */
  public static String getAdvertisingId(final Context context) {
    if (isGooglePlayServicesAvailable()) {
      try {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS returns null before the advertising ID client is called.
        if (result != ConnectionResult.SUCCESS) {
          return null;
        }
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        if (null != adInfo) {
          String id = adInfo.getId();
          Logger.debug("getClientAdvertingID adid>" + id);
          return id;
        }
      } catch (IOException e) {
        Logger.error(
            "getClientAdvertingID Unrecoverable error connecting to Google Play services (e.g. the old version of the service doesn't support getting AdvertisingId)");
      } catch (Exception e) {
        Logger.error("getClientAdvertingID string adid : unknow exception(" + e.getMessage() + ")");
      }
    }
    // Also reached when adInfo is null or an exception was caught, so this debug line does not by
    // itself mean the classes are missing.
    Logger.debug("getClientAdvertingID no google class path");
    return null;
  }

  /**
   * Return device id
   * @param context
   * @return deviceId
   */
  public static String getDeviceId(final Context context) {
    String deviceId = SdkUtils.getAndroidId(context);
    // isEmpty covers both the empty string returned on failure and a null from the settings
    // lookup.
    if (TextUtils.isEmpty(deviceId)) {
      deviceId = InstallationId.getInstallationId();
    }
    return deviceId;
  }

  /**
   * Goes through all apps that handle VIEW intents and have a warmup service. Picks
   * the one chosen by the user if there is one, otherwise makes a best effort to return a
   * valid package name.
   * <p>
   * This is <strong>not</strong> threadsafe.
   * @param context {@link Context} to use for accessing {@link PackageManager}.
   * @return The package name recommended to use for connecting to custom tabs related components.
   */
  public static String getCustomTabsPackage(Context context) {
    if (preferredPackage != null) return preferredPackage;

    PackageManager pm = context.getPackageManager();
    // The URL only serves to ask which apps handle a generic http VIEW intent; it is never opened.
    Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
    ResolveInfo defaultResolveInfo;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      defaultResolveInfo = pm.resolveActivity(activityIntent, PackageManager.MATCH_ALL);
    } else {
      defaultResolveInfo = pm.resolveActivity(activityIntent, 0);
    }
    String defaultBrowserPackageName = (defaultResolveInfo != null) ?
        defaultResolveInfo.activityInfo.packageName : null;

    List<ResolveInfo> resolvedActivityList;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      resolvedActivityList = pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL);
    } else {
      resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
    }

    List<String> packagesSupportingCustomTabs = new ArrayList<>();
    for (ResolveInfo info : resolvedActivityList) {
      Intent serviceIntent = new Intent();
      serviceIntent.setAction(CUSTOM_TABS_ACTION);
      serviceIntent.setPackage(info.activityInfo.packageName);
      // An app qualifies only if it also exposes the Custom Tabs service, so a browser without
      // that service is skipped.
      if (pm.resolveService(serviceIntent, 0) != null) {
        packagesSupportingCustomTabs.add(info.activityInfo.packageName);
      }
    }
    // Selection order: none gives null and one gives that package. With several, the default
    // browser wins if it supports Custom Tabs and no app-specific handler was found; otherwise the
    // first Chrome package present wins, in the order stable, beta, dev, then the Google package
    // name. If none of these match, the cached value is left as it was, which here is null.
    if (packagesSupportingCustomTabs.isEmpty()) {
      preferredPackage = null;
    } else if (packagesSupportingCustomTabs.size() == 1) {
      preferredPackage = packagesSupportingCustomTabs.get(0);
    } else if (!TextUtils.isEmpty(defaultBrowserPackageName)
        && !hasVerifiedHandler(context, activityIntent)
        && packagesSupportingCustomTabs.contains(defaultBrowserPackageName)) {
      preferredPackage = defaultBrowserPackageName;
    } else if (packagesSupportingCustomTabs.contains(CHROME_PACKAGE)) {
      preferredPackage = CHROME_PACKAGE;
    } else if (packagesSupportingCustomTabs.contains(CHROME_BETA_PACKAGE)) {
      preferredPackage = CHROME_BETA_PACKAGE;
    } else if (packagesSupportingCustomTabs.contains(CHROME_DEV_PACKAGE)) {
      preferredPackage = CHROME_DEV_PACKAGE;
    } else if (packagesSupportingCustomTabs.contains(CHROME_GOOGLE_PACKAGE)) {
      preferredPackage = CHROME_GOOGLE_PACKAGE;
    }
    return preferredPackage;
  }

}
