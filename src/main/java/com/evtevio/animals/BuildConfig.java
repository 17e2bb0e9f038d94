package com.evtevio.animals;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evtevio.animals";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "normalXxhdpi";
    public static final int VERSION_CODE = 2500201;
    public static final String VERSION_NAME = "2.0.0";
}
