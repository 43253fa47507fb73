package com.fennotix.m56c64613ae404b35ae56d277cff9de85;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
