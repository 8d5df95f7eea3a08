package com.cymevia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cymevia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidNative";
  public static final boolean IS_MULTI_ENV = false;
  public static final String SDK_VERSION = "10.1.3";
}
