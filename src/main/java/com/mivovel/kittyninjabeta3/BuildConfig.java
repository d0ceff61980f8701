package com.mivovel.kittyninjabeta3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
