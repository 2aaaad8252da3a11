package com.elteza.remote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elteza.remote";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL = "https://www.vendor.example";
  public static final String VERSION_NAME = "0.4.2";
  public static final int VERSION_CODE = 15;
}
