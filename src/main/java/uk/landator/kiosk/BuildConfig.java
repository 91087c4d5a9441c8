package uk.landator.kiosk;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "uk.landator.kiosk.lite";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "lite";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "1.2.0-lite";

  public static final String KIOSK_URL = "https://kiosk-site.example/kiosk";

  public static final String CONNECTION_TOKEN_URL = "https://backend-project.example/functions/v1/terminal-connection-token";

  public static final String ALLOWED_ORIGINS = "https://kiosk-site.example,https://www.kiosk-site.example,https://kiosk-preview.example";
}
