package net.dravedex.android.pinhog3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
