package app.teldara.teldara;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.teldara.teldara.staging060";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.6.0-stage.1";
  public static final String TELDARA_API_BASE = "https://api-host.example";
  public static final boolean TELDARA_TEST_SCREENSHOTS = true;
}
