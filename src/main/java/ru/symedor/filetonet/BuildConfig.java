package ru.symedor.filetonet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
