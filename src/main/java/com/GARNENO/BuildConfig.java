package com.GARNENO;

public final class BuildConfig {
  /** Fully qualified package name for the application. */
  public static final String APPLICATION_ID = "com.GARNENO";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  /** The build type. */
  public static final String BUILD_TYPE = "debug";
  /** Current version code. */
  public static final int VERSION_CODE = 1;
  /** Current version name. */
  public static final String VERSION_NAME = "2.7";
}
