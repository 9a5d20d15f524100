package com.ralvivan.obfuscation;

/**
 * Marker interfaces telling the shrinker which classes keep their names and members.
 */
public final class KeepMarkerInterfaces {

    private KeepMarkerInterfaces() {
    }

    /**
     * The class and its field names stay as written; native code reads them by name.
     */
    public interface KeepJustThisClass {
    }
}
