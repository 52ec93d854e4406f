package cloud.zenvora.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cloud.zenvora.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.3.10-preview";
}
