package com.brother.ptouch.sdk;

/**
 * Stand-in for the Brother label printer SDK's PrinterInfo (not to be had here): the print
 * settings the app sets, and the status codes its print screen tells apart.
 */
public class PrinterInfo {
    public enum Model { PT_E550W }
    public enum Port { NET }
    public enum Align { LEFT, CENTER }
    public enum VAlign { TOP, MIDDLE }
    public enum Orientation { LANDSCAPE }
    public enum PrintMode { FIT_TO_PAPER }
    public enum PaperSize { CUSTOM }
    public enum ErrorCode {
        ERROR_NONE, ERROR_BROTHER_PRINTER_NOT_FOUND, ERROR_OUT_OF_MEMORY, ERROR_BUSY, ERROR_PRINTER_OFFLINE,
        ERROR_WRONG_PAPER, ERROR_CANCEL, ERROR_BAD_ARGUMENT, ERROR_OVERHEAT, ERROR_BATTERY_EMPTY,
        ERROR_COMMUNICATION_ERROR, ERROR_COVER_OPEN, ERROR_CANNOT_PRINT_7_INCHI_ONLY, ERROR_NO_CONNECTED_DEVICE,
        ERROR_CAN_NOT_CONNECT_WITH_PRINTER
    }

    public Model printerModel = Model.PT_E550W;
    public Port port = Port.NET;
    public Align align = Align.LEFT;
    public VAlign valign = VAlign.TOP;
    public Orientation orientation = Orientation.LANDSCAPE;
    public PrintMode printMode = PrintMode.FIT_TO_PAPER;
    public PaperSize paperSize = PaperSize.CUSTOM;
    public int numberOfCopies = 1;
    public boolean isAutoCut;
    public boolean isCutAtEnd;
    public boolean isCutMark;
    public boolean isHalfCut;
    public boolean isSpecialTape;
    public String ipAddress;
    public int labelNameIndex;
}
