/*
 * Build constants for the low-frequency function package: package name, build type, version code
 * and name, user, port and debug flag.
 */
package com.ralvivan.support.buildinfo.lowfrequency;

public final class LowFrequencyBuildInfo {

    public static final String PACKAGE_NAME = "com.ralvivan.support.iot.baselibrary.pkg.function.lowfrequency";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String BUILD_USER = "devuser";
    public static final int PORT = 7172;
    /**
     * Unlike the other fields this is not a compile-time constant, so callers read it at run time
     * instead of copying it in.
     */
    public static final boolean DEBUGGABLE = Boolean.parseBoolean("true");

}
