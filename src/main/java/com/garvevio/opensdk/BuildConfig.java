package com.garvevio.opensdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.garvevio.opensdk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.1";
}
