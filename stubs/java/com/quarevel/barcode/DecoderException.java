// Stand-in for the imager decoder library's exception (vendor code, not to be had here).
package com.quarevel.barcode;

public class DecoderException extends Exception {
	private final int errorCode;

	public DecoderException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
