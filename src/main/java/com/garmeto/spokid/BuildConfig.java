package com.garmeto.spokid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garmeto.spokid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 427;
  public static final String VERSION_NAME = "4.2.7";
  // Fields from build type: release
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "46423535463346";
}
