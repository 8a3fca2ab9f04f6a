package vn.torvotia.tvhub;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "vn.torvotia.tvhub";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;

    // Default hub server address.
    public static final String DEFAULT_SERVER = "https://tvhub.example";
}
