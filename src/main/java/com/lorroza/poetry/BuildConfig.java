package com.lorroza.poetry;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorroza.poetry";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20202;
  public static final String VERSION_NAME = "2.2.2";
}
