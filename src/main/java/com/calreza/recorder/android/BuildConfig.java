package com.calreza.recorder.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.calreza.recorder.android";
    public static final String BUILD_TYPE = "release";
    public static final String Build_Time = "20211201_163434";
}
