package com.dornerex.aibot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.aibot";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";
  public static final String SERVER_HOST = "aibot-server.example";
  public static final boolean ALLOW_INSECURE_TLS = false;
}
