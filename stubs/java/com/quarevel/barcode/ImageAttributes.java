// Stand-in for the imager decoder library's image attributes (vendor code, not to be had here).
package com.quarevel.barcode;

public class ImageAttributes {
	public int ImageSize, ExposureValue, GainValue, IlluminationValue, IlluminationMaxValue,
			IlluminationClipValue;
}
