package com.mimeren.guandu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
