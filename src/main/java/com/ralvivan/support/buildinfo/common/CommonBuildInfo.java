/*
 * Build constants for the common base package; its version fields hold the same 1, 2, 3, 104 and
 * release as ApiInfo.Version.
 */
package com.ralvivan.support.buildinfo.common;

public final class CommonBuildInfo {

    public static final String PACKAGE_NAME = "com.ralvivan.support.iot.baselibrary.pkg.commonbase";
    public static final String BUILD_TYPE = "debug";
    public static final int BUILD_NUMBER = -1;
    public static final String FLAVOR = "";
    public static final String BUILD_USER = "devuser";
    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 2;
    public static final int VERSION_PATCH = 3;
    public static final int VERSION_REVISION = 104;
    public static final String VERSION_SUFFIX = "release";
    public static final int PORT = 7222;
    /**
     * Parsed from the string "true", so the value is true; as a method result it is not a
     * compile-time constant and is read at run time rather than inlined into callers.
     */
    public static final boolean DEBUGGABLE = Boolean.parseBoolean("true");

}
