package com.quarevel.barcode;

import com.ralvivan.iot.support.device2.GatedLog;

/**
 * The decoder wrapper's log: the same gate and calls as GatedLog (isEnabled, info, error).
 */
final class DebugLogger extends GatedLog {
	/**
	 * Private, so no instance of this log is made outside this class.
	 */
	private DebugLogger() {
	}
}
