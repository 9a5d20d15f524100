// Stand-in for the imager decoder library's IQ image request (vendor code, not to be had here).
package com.quarevel.barcode;

public class IQImagingProperties {
	public int AspectRatio, X_Offset, Y_Offset, Width, Height, Resolution, Format, Reserved;
}
