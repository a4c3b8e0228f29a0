package dbg.de.konapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dbg.de.konapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "2.4.6";
  // Field from the project's build-script:
  public static final long TIMESTAMP = 1772015054292L;
}
