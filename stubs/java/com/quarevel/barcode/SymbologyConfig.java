// Stand-in for the imager decoder library's symbology settings (vendor code, not to be had here).
package com.quarevel.barcode;

public class SymbologyConfig {
	public int symID, Mask, Flags, MinLength, MaxLength;

	public SymbologyConfig(int symID) {
		this.symID = symID;
	}
}
