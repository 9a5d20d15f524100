/*
 * Turns a list of values into one message string and writes it to the Android log at the level
 * each method names, but only when the static gate is on. Every level method checks ENABLED first,
 * so when the gate is off no message is ever built. buildMessage joins the values and uses the
 * nested codec to turn byte arrays into spaced uppercase hex.
 */
package com.ralvivan.iot.support.device2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class GatedLog {

	/**
	 * Fixed once, when the class loads: true only if this class's simple name at run time equals
	 * "SenterLog". isEnabled exposes it so callers can skip their own logging work.
	 */
	private static final boolean ENABLED = "SenterLog".equals(GatedLog.class.getSimpleName());

	public static boolean isEnabled() {
		return ENABLED;
	}

	public static void wtf(String tag, Object... msg) {
		if (ENABLED)
			Log.println(Log.ASSERT, tag, buildMessage(msg));
	}

	public static void error(String tag, Object... msg) {
		if (ENABLED)
			Log.e(tag, buildMessage(msg));
	}

	public static void warn(String tag, Object... msg) {
		if (ENABLED)
			Log.w(tag, buildMessage(msg));
	}

	public static void info(String tag, Object... msg) {
		if (ENABLED)
			Log.i(tag, buildMessage(msg));
	}

	public static void debug(String tag, Object... msg) {
		if (ENABLED)
			Log.d(tag, buildMessage(msg));
	}

	public static void verbose(String tag, Object... msg) {
		if (ENABLED)
			Log.v(tag, buildMessage(msg));
	}

	/**
	 * Values are appended with nothing between them, so callers supply their own separators such
	 * as ":". A null element prints as "null", and msg itself must not be null.
	 */
	static String buildMessage(Object... msg) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < msg.length; i++) {
			Object object = msg[i];
			if (object == null) {
				sb.append("null");
			} else if (object instanceof byte[]) {
				sb.append(GatedHexCodec.formatHex(((byte[]) object)));
			} else if (object instanceof Byte[]) {
				sb.append(GatedHexCodec.formatHex(GatedHexCodec.unboxBytes(((Byte[]) object))));
				continue;
			} else if (object instanceof Exception) {
				// The trace is printed into an in-memory buffer, and closing the writer flushes it
				// before the bytes are read back.
				Exception exception = (Exception) object;
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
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

	private final static class GatedHexCodec {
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
					// Shifting and then masking picks the high nibble even for a negative byte:
					// (byte)0xA0 is -96, -96 >> 4 is -6, and -6 & 0xf is 10, which gives 'A'.
					sb.append(hexDigits[b >> 4 & 0xf]);
					sb.append(hexDigits[b & 0xf]);
					sb.append(sep);
				}

				// Each hex pair is framed by spaces, so {0x0F, 0xA0} builds " 0F A0 " and trim
				// leaves "0F A0". An empty array yields "".
				return sb.toString().trim();
			}
		}

		private GatedHexCodec() {
		}
	}
}
