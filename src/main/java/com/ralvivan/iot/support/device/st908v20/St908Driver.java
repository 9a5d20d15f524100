package com.ralvivan.iot.support.device.st908v20;

/**
 * Driver of the ST908 V20: the shell network calls only. Nothing in the SDK tells whether the V20
 * keeps the pins and ports of the ST908 on MSM8916, so it switches none.
 */
public class St908Driver extends com.ralvivan.iot.support.device.SystemControl {
}
