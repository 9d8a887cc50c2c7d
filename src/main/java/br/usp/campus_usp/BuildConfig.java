package br.usp.campus_usp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.usp.campus_usp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.2.29";
    public static final int VERSION_CODE = 29;
}
