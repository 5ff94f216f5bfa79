package in.bririro.chitti;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "in.bririro.chitti.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.1.0-debug";
  public static final int VERSION_CODE = 2;
}
