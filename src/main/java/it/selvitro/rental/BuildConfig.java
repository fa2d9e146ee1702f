package it.selvitro.rental;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.selvitro.rental";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0.7";
  public static final String API_BASE_OVERRIDE = "";
  public static final String GOTRUE_BASE_OVERRIDE = "";
}
