// Stand-in for the imager decoder library's callback type (vendor code, not to be had here).
package com.quarevel.barcode;

public interface NativeDecoderListener {
	boolean onKeepGoingCallback();

	boolean onMultiReadCallback();
}
