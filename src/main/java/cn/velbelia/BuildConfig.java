package cn.velbelia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
