package com.tech.mymusicapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.tech.mymusicapp";
    public static final String BASE_URL = "https://shop.example/";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.1.0";
    public static final int VERSION_CODE = 14;
}
