package com.elbetor.gabbysdollhouse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elbetor.gabbysdollhouse";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7149;
  public static final String VERSION_NAME = "3.3.1";
}
