package com.pelvorix.shineclock;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
