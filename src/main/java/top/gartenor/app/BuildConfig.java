package top.gartenor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "top.gartenor.app";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "0.0.20";
    public static final String ZG_API_BASE = "https://backend.example/api";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
