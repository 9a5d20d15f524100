/*
 * Writes a message to the Android log at the level each method names, with no enable switch, so
 * every call builds the string and logs it. buildMessage concatenates the values in order,
 * rendering byte and Byte arrays as spaced uppercase hex and exceptions as their full stack
 * traces.
 */
package com.ralvivan.iot.support.device2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class PlainLog {

	public static void wtf(String tag, Object... msg) {
		Log.println(Log.ASSERT, tag, buildMessage(msg));
	}

	public static void error(String tag, Object... msg) {
		Log.e(tag, buildMessage(msg));
	}

	public static void warn(String tag, Object... msg) {
		Log.w(tag, buildMessage(msg));
	}

	public static void info(String tag, Object... msg) {
		Log.i(tag, buildMessage(msg));
	}

	public static void debug(String tag, Object... msg) {
		Log.d(tag, buildMessage(msg));
	}

	public static void verbose(String tag, Object... msg) {
		Log.v(tag, buildMessage(msg));
	}

	/**
	 * Value order is kept and nothing is inserted between values. A null element becomes "null",
	 * while a Byte[] holding a null element throws NullPointerException from unboxBytes.
	 */
	private static String buildMessage(Object... msg) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < msg.length; i++) {
			Object object = msg[i];
			if (object == null) {
				sb.append("null");
			} else if (object instanceof byte[]) {
				sb.append(PlainHexCodec.formatHex(((byte[]) object)));
			} else if (object instanceof Byte[]) {
				sb.append(PlainHexCodec
						.formatHex(PlainHexCodec.unboxBytes(((Byte[]) object))));
				continue;
			} else if (object instanceof Exception) {
				Exception exception = (Exception) object;
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				// Closing the PrintWriter flushes the trace into bao; if bao were read before the
				// close, the buffered text might not be there yet.
				PrintWriter pw = new PrintWriter(bao);
				exception.printStackTrace(pw);
				pw.close();
				sb.append(new String(bao.toByteArray()));
			} else {
				sb.append(object.toString());
			}
		}
		return sb.toString();
	}

	private final static class PlainHexCodec {
		/**
		 * buildMessage only ever passes non-null arrays here; throw null raises
		 * NullPointerException for a null argument.
		 */
		public static final String formatHex(byte... bytes) {
			if (bytes == null)
				throw null;
			return toHexString(bytes);
		}

		public static final byte[] unboxBytes(Byte... ba) {
			if (ba == null)
				return null;
			byte result[] = new byte[ba.length];
			for (int i = 0; i < ba.length; ++i) {
				if (ba[i] == null)
					throw null;
				result[i] = ba[i].byteValue();
			}

			return result;
		}

		public static final String toHexString(byte... bytes) {
			if (bytes == null) {
				return "NULL";
			} else {
				char hexDigits[] = new char[16];
				hexDigits[0] = "0".charAt(0);
				hexDigits[1] = "1".charAt(0);
				hexDigits[2] = "2".charAt(0);
				hexDigits[3] = "3".charAt(0);
				hexDigits[4] = "4".charAt(0);
				hexDigits[5] = "5".charAt(0);
				hexDigits[6] = "6".charAt(0);
				hexDigits[7] = "7".charAt(0);
				hexDigits[8] = "8".charAt(0);
				hexDigits[9] = "9".charAt(0);
				hexDigits[10] = "A".charAt(0);
				hexDigits[11] = "B".charAt(0);
				hexDigits[12] = "C".charAt(0);
				hexDigits[13] = "D".charAt(0);
				hexDigits[14] = "E".charAt(0);
				hexDigits[15] = "F".charAt(0);
				char sep = " ".charAt(0);
				StringBuffer sb = new StringBuffer(bytes.length * 4);
				sb.append(sep);
				for (int i = 0; bytes != null && i < bytes.length; i++) {
					byte b = bytes[i];
					// b >> 4 keeps the sign, and & 0xf cuts the result to the high nibble: for
					// (byte)0xFF, -1 >> 4 is -1 and -1 & 0xf is 15, which gives 'F'.
					sb.append(hexDigits[b >> 4 & 0xf]);
					sb.append(hexDigits[b & 0xf]);
					sb.append(sep);
				}

				// Trim drops the leading and trailing spaces, so {0x01, 0x2B} gives " 01 2B " and
				// then "01 2B".
				return sb.toString().trim();
			}
		}

		private PlainHexCodec() {
		}
	}
}
