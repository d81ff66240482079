package pl.telmetix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
