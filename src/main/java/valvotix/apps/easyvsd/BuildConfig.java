package valvotix.apps.easyvsd;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "valvotix.apps.easyvsd";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.65";
  public static final int VERSION_CODE = 163;
}
