package com.ralvivan.iot.support.device.expander;

/**
 * Driver of the ST917 with the serial port expander, on Android 4.4 and 5.1: the shell network
 * calls only, since nothing in the SDK tells the expander's ports or the pins behind them.
 */
public class SerialExpanderDriver extends com.ralvivan.iot.support.device.SystemControl {
}
