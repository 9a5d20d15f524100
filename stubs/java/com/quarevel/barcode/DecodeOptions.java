// Stand-in for the imager decoder library's decode options (vendor code, not to be had here).
package com.quarevel.barcode;

public class DecodeOptions {
	public int PrintWeight, DecodeMode, LinearRange, VideoReverse, DecAttemptLimit, SearchLimit,
			CallbackWaitTimeout, MultiReadCount;
}
