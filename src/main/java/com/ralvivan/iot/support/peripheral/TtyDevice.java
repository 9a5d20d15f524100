package com.ralvivan.iot.support.peripheral;

/**
 * Paths are fixed device nodes; Uhf and Lf handles both use ttyHSL0.
 */
enum TtyDevice {
    ttyHSL0_Uhf("/dev/ttyHSL0"),
    ttyHSL3_Barcode("/dev/ttyHSL3"),;

    public final String getPath() {
        return path;
    }

    private final String path;

    TtyDevice(String path) {
        this.path = path;
    }

}
