package com.cyvobex.tracking.service_binder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.cyvobex.tracking.service_binder";
  public static final String BUILD_TYPE = "release";
}
