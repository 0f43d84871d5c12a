package com.CysaVik.Cricket;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
