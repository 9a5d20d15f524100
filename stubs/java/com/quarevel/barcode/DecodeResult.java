// Stand-in for the imager decoder library's decode result (vendor code, not to be had here).
package com.quarevel.barcode;

public class DecodeResult {
	public String barcodeData;
	public byte codeId, aimId, aimModifier;
	public int length;
	public byte[] byteBarcodeData;
}
