package com.sellavik.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.flashback.repository";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flashback";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "1.0.74";
  public static final boolean RELAY_LOCK_ORIGIN = true;
  public static final String RELAY_DEFAULT_ORIGIN = "https://origin.example";
}
