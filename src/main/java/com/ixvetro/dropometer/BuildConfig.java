package com.ixvetro.dropometer;

/**
 * Build values of this build (see README, "Build values").
 */
public final class BuildConfig {
    public static final int DROP = 1;
    public static final boolean PREACT = false;
    public static final boolean ONLINE_ACTIVATION = false;
}
