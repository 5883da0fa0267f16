package in.co.elsavik.calls;

/**
 * Build and automatic update configurations.
 */
public final class BuildConfig {
  // Comma-separated list of version manifest URLs
  public static final String UPDATE_URLS = "https://www.calls-server.example/app/version.json,https://www.calls-server.example/web/app/version.json";

  public static final String SERVER_URL = "https://www.calls-server.example/web";

  public static final String APPLICATION_ID = "in.co.elsavik.calls";
  public static final String VERSION_NAME = "2.5.2";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 12;
  public static final String BUILD_TYPE = "release";
}
