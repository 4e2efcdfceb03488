package com.norleno.catalistdigital.mobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
