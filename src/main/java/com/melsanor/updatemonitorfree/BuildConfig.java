package com.melsanor.updatemonitorfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
