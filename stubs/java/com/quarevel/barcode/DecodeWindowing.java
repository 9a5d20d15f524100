// Stand-in for the imager decoder library's decode-window holders (vendor code, not to be had
// here).
package com.quarevel.barcode;

public class DecodeWindowing {
	public static class Window {
		public int upperLeftX, upperLeftY, lowerRightX, lowerRightY;
	}

	public static class WindowLimits {
		public int upperLeftXMin, upperLeftXMax, upperLeftYMin, upperLeftYMax, lowerRightXMin,
				lowerRightXMax, lowerRightYMin, lowerRightYMax;
	}
}
