package com.valrinix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valrinix.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6.0";
  public static final String SERVER_HOST = "203.0.113.10";
  public static final int SERVER_PORT = 8443;
}
