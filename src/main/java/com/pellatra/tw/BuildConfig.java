package com.pellatra.tw;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
