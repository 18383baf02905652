package com.game.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obdemex.pristontalem";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.00.71";
  public static final int VERSION_CODE = 10071;
}
