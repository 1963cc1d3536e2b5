package com.zaltarix.ixgyro.android.demo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
