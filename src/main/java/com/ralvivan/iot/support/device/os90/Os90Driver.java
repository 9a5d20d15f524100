package com.ralvivan.iot.support.device.os90;

/**
 * Driver of the S917 on Android 9, which product detection never picks: the shell network calls
 * only; nothing in the SDK tells its pins or serial ports.
 */
public class Os90Driver extends com.ralvivan.iot.support.device.SystemControl {
}
