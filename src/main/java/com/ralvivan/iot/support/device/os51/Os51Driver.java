package com.ralvivan.iot.support.device.os51;

/**
 * Driver of the ST917 on Android 5.1 without the expander: the shell network calls only; nothing
 * in the SDK tells its pins or serial ports.
 */
public class Os51Driver extends com.ralvivan.iot.support.device.SystemControl {
}
