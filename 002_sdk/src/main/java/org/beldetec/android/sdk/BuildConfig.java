package org.beldetec.android.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "org.beldetec.android.sdk";
  public static final String BUILD_TYPE = "release";
}
