package fendania.btcontrollereditor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
