package com.ralvivan.iot.support.device.v3;

/**
 * Driver of the S917 V3: like the ST927's, the shell network calls and the LF gun module known
 * only by the model set as installed.
 */
public class V3Driver extends com.ralvivan.iot.support.device.st927.St927Driver {
}
