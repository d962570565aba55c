package ru.landator.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.landator.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.1.9";
  public static final String RADIO_API_BASE_URL = "https://radio-api.example";
}
