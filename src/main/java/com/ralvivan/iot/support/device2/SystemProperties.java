package com.ralvivan.iot.support.device2;

/**
 * Reads Android system properties; a missing property reads as "".
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    public static String get(String key) {
        // A missing property and one set to an empty value read the same.
        return android.os.SystemProperties.get(key, "");
    }

    /**
     * Where a device file (sysfs, /proc, /dev, storage) is found: under the folder named by the Java
     * property "device.root", which is unset on a device.
     */
    public static String devicePath(String path) {
        // The prefix is empty on a device. With device.root "/tmp/dev", "/data/" becomes
        // "/tmp/dev/data/".
        return System.getProperty("device.root", "") + path;
    }
}
