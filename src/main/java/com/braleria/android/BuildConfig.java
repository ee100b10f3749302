package com.braleria.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
