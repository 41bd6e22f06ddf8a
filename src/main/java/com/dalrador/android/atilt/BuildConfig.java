package com.dalrador.android.atilt;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
