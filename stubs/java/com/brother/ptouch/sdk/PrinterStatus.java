package com.brother.ptouch.sdk;

/**
 * Stand-in for the Brother SDK's PrinterStatus: the outcome of one print job.
 */
public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
