package com.dalrolio;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
