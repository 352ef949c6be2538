package cz.zalnevia.magent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final java.util.Date buildTime = new java.util.Date(1775816956279L);
  public static final String APPLICATION_ID = "cz.zalnevia.magent";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.9947";
  public static final int VERSION_CODE = 9947;
}
