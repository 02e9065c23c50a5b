package com.evvirio.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
