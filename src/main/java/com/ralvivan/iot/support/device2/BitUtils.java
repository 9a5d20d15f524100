/*
 * Provides static helpers for bit reads, bit-range masks and extraction on byte and int values,
 * range-checked narrowing to byte and short, and binary-string formatting, plus an enum-keyed
 * mapper for packed long values. A BitMapper is made through newMapperBuilder: addField or
 * addFieldOffset registers each named bit range, and build copies those definitions into a mapper.
 * On the mapper, withValue and setBits change the single long it holds, and getBits and its
 * narrowing variants read fields back out of it. The byte and int range helpers treat end as
 * exclusive, while mapper fields treat end as inclusive.
 */
package com.ralvivan.iot.support.device2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Java位（bit）操作、转换工具类<br>
 * Java语言中，使用char、byte、short、int、long数值类型。<br>
 * 为方便位操作，特定义BitMapper来方便位操作；同时，提供了常用的位操作函数<br>
 * 本类定义的函数规则：<br>
 * get**,set**:get和set类操作<br>
 * is**:boolean类操作<br>
 * **Mask,extract**:bit的起始位和数据操作<br>
 * toByte,toShort:强制转换<br>
 */
public final class BitUtils {
	public static final <T extends Enum<T>> BitMapper.BitMapperBuilder<T> newMapperBuilder() {
		return new BitMapper.BitMapperBuilder<T>();
	}

	/**
	 * @param data         要转换的数据
	 * @param prefix       转换后的字符串前缀（头部），null表示无
	 * @param byteSplitter 转换后的字符串每隔一个8-bit，需要加入的分隔（分割）符。null表示没有
	 * @param suffix       转换后的字符串后缀（尾部），null表示无
	 */
	public static final String toBinaryString(final byte[] data, final String prefix, final String byteSplitter, final String suffix) {
		final StringBuilder s = new StringBuilder();
		if (prefix != null)
			s.append(prefix);
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF stops a negative byte from widening into a 32-digit string, so the
			// byte -1 prints as 11111111.
			final String s1 = Integer.toBinaryString((int) data[i] & 0xFF);
			// Integer.toBinaryString drops leading zeros, so each byte is padded back to eight
			// digits: 5 gives 101, which becomes 00000101.
			for (int j = 0; j < (8 - s1.length()); j++)
				s.append("0");

			s.append(s1);
			// The splitter is placed only between bytes and never after the last one, so an empty
			// array yields just the prefix plus the suffix.
			if (i != data.length - 1 && byteSplitter != null)
				s.append(byteSplitter);
		}
		if (suffix != null)
			s.append(suffix);
		return s.toString();
	}

	public static final boolean getLongBit(long value, int index) {
		if (index < 0 || index > 64)
			throw new IllegalArgumentException();
		return (((value >> index) & 1) == 1);
	}

	public static final boolean getIntBit(int value, int index) {
		if (index < 0 || index > 32)
			throw new IllegalArgumentException();
		return (((value >> index) & 1) == 1);
	}

	/**
	 * Bits from start up to but not including end are shifted down to bit 0. For example,
	 * 0b10110100 with start 2 and end 5 shifts to 0b101101, and the three-bit mask leaves 0b101
	 * (5); the mask also removes the sign extension of a negative byte.
	 */
	public static final byte extractByteBits(byte fromByte, int start, int end) {
		if (start < 0 || start > 7)
			throw new IllegalArgumentException();
		if (end < 0 || end > 8)
			throw new IllegalArgumentException();
		if (start > end)
			throw new IllegalArgumentException();
		return (byte) ((fromByte >> start) & byteMask(0, end - start));
	}

	/**
	 * This uses the same scheme as extractByteBits with end exclusive, so start equal to end gives
	 * an empty mask and a result of 0.
	 */
	public static final int extractIntBits(int fromInt, int start, int end) {
		if (start < 0 || start > 31)
			throw new IllegalArgumentException();
		if (end < 0 || end > 32)
			throw new IllegalArgumentException();
		if (start > end)
			throw new IllegalArgumentException();
		return ((fromInt >> start) & intMask(0, end - start));
	}

	public static final byte setByteBits(byte toByte, int start, int end, boolean high) {
		if (start < 0 || start > 7)
			throw new IllegalArgumentException();
		if (end < 0 || end > 8)
			throw new IllegalArgumentException();
		if (start > end)
			throw new IllegalArgumentException();
		// When high is true the mask is ORed in, otherwise the value is ANDed with its complement.
		// For example, 0x0F with start 0, end 2 and high false uses mask 0x03 and gives 0x0C.
		final byte mask = byteMask(start, end);
		return (byte) (high ? (toByte | mask) : (toByte & ((byte) (~mask))));
	}

	/**
	 * Sets bits start through end-1, so byteMask(2,5) gives 0x1C. byteMask(0,8) also sets bit 7,
	 * and the compound assignment narrows that to the byte -1 (0xFF).
	 */
	public static final byte byteMask(int start, int end) {
		if (start < 0 || start > 7)
			throw new IllegalArgumentException();
		if (end < 0 || end > 8)
			throw new IllegalArgumentException();
		if (start > end)
			throw new IllegalArgumentException();
		byte mask = 0;
		for (int i = start; i < end; i++)
			mask |= (((int) 1) << i);
		return mask;
	}

	public static final int intMask(int start, int end) {
		if (start < 0 || start > 31)
			throw new IllegalArgumentException();
		if (end < 0 || end > 32)
			throw new IllegalArgumentException();
		if (start > end)
			throw new IllegalArgumentException();
		int mask = 0;
		for (int i = start; i < end; i++)
			mask |= (((int) 1) << i);
		return mask;
	}

	// ////////////////////////////////////////////////////
	// <STRONG>Big-endian字节转换函数：强制转换</STRONG><BR>
	// ////////////////////////////////////////////////////
	public static final byte toByte(byte value) {
		return value;
	}

	/**
	 * Like the short, int and long overloads, this narrows only when isByteRange accepts 0..255,
	 * so toByte(200) returns the byte -56 while toByte(-1) throws.
	 */
	public static final byte toByte(char value) {
		if (isByteRange(value))
			return (byte) value;
		else
			throw new IllegalArgumentException();
	}

	public static final byte toByte(short value) {
		if (isByteRange(value))
			return (byte) value;
		else
			throw new IllegalArgumentException();
	}

	public static final byte toByte(final int value) {
		if (isByteRange(value))
			return (byte) value;
		else
			throw new IllegalArgumentException();
	}

	public static final byte toByte(long value) {
		if (isByteRange(value))
			return (byte) value;
		else
			throw new IllegalArgumentException();
	}

	/**
	 * The byte is read as unsigned, so toShort((byte) -1) returns 255.
	 */
	public static final short toShort(byte value) {
		if (isShortRange(value))
			return (short) (value & 0xFF);
		else
			throw new IllegalArgumentException();
	}

	public static final short toShort(char value) {
		if (isShortRange(value))
			return (short) (value & 0xFFFF);
		else
			throw new IllegalArgumentException();
	}

	public static final short toShort(short value) {
		if (isShortRange(value))
			return (short) (value & 0xFFFF);
		else
			throw new IllegalArgumentException();
	}

	/**
	 * Only 0..65535 passes the check, and values above 32767 wrap to negative shorts, so 40000
	 * becomes -25536.
	 */
	public static final short toShort(int value) {
		if (isShortRange(value))
			return (short) value;
		else
			throw new IllegalArgumentException();
	}

	public static final short toShort(long value) {
		if (isShortRange(value))
			return (short) value;
		else
			throw new IllegalArgumentException();
	}

	/**
	 * 返回Big-Endian编码的值。
	 */
	public static final short toShort(byte high, byte low) {
		// Both bytes are masked to 0..255 before they are combined, so a negative low byte cannot
		// sign-extend over the high bits; high 0x12 and low 0x34 give 0x1234.
		return ((short) (((high & 0xff) << 8) | (low & 0xff)));
	}

	// ////////////////////////////////////////////////////
	// <STRONG>Big-endian字节转换函数：合法性判断</STRONG><BR>
	// ////////////////////////////////////////////////////
	public static final boolean isByteRange(char value) {
		// Any set bit above the lowest eight fails the test, including the sign bits of a negative
		// value, so only 0..255 is accepted.
		return ((value & ~0xFF) == 0x00);
	}

	public static final boolean isByteRange(byte value) {
		return true;
	}

	public static final boolean isByteRange(short value) {
		return ((value & ~0xFF) == 0x0);
	}

	public static final boolean isByteRange(final int value) {
		return ((value & ~0xFF) == 0x00);
	}

	public static final boolean isByteRange(long value) {
		return ((value & ~0xFF) == 0x00);
	}

	public static final boolean isShortRange(char value) {
		return true;
	}

	public static final boolean isShortRange(byte value) {
		return true;
	}

	public static final boolean isShortRange(short value) {
		return true;
	}

	public static final boolean isShortRange(int value) {
		return ((value & ~0xFFFF) == 0x00);
	}

	public static final boolean isShortRange(long value) {
		return ((value & ~0xFFFF) == 0x00);
	}

	/**
	 * 基于枚举类型TOfMapper，对long数值按位段（开始位、结束位，从0开始）进行提取和设置。
	 *
	 * @param <TOfMapper> 用作位段名称的枚举类型
	 */
	public final static class BitMapper<TOfMapper extends Enum<TOfMapper>> implements Cloneable {
		/**
		 * Maps each enum constant to its bit range, and every accessor throws
		 * IllegalArgumentException for a key that was never registered.
		 */
		private final HashMap<TOfMapper, BitField<TOfMapper>> fieldMap = new HashMap<TOfMapper, BitField<TOfMapper>>();
		/**
		 * Keeps fields in registration order for toString, including any duplicate keys passed to
		 * the builder.
		 */
		private final ArrayList<BitField<TOfMapper>> fieldList = new ArrayList<BitField<TOfMapper>>();
		/**
		 * The packed value that every getter reads and setBits rewrites; calls chained on the same
		 * mapper share it.
		 */
		private long value = 0;

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Delegates to copy, so the clone shares the field definitions but starts at value 0
			// instead of taking this mapper's value.
			return copy();
		}

		/**
		 * 使用给定的位段定义创建Mapper，数值初始为0
		 */
		private BitMapper(ArrayList<BitField<TOfMapper>> fieldList, Map<TOfMapper, BitField<TOfMapper>> fieldMap) {
			// The entries are copied into this mapper's own collections, so later builder calls
			// leave an already built mapper unchanged.
			this.fieldList.addAll(fieldList);
			this.fieldMap.putAll(fieldMap);
		}

		 public BitMapper<TOfMapper> withValue(final long value) {
		 	this.value = value;
		 	return this;
		 }

		public long getBits(final TOfMapper field) {
			final BitField<TOfMapper> spec = this.fieldMap.get(field);
			if (spec == null)
				throw new IllegalArgumentException();
			if ((spec.end - spec.start + 1) > 64)
				throw new IllegalArgumentException();

			long mask = 0;
			for (int i = spec.start; i <= spec.end; i++)
				mask |= ((long) 1) << i;
			// The mask covers start through end inclusive, and the unsigned shift keeps a field
			// that ends at bit 63 from sign-extending. For field [4,7] over 0xAB, the mask gives
			// 0xA0 and the result is 0xA.
			return (value & mask) >>> spec.start;
		}

		public short getShort(final TOfMapper field) {
			final BitField<TOfMapper> spec = this.fieldMap.get(field);
			if (spec == null)
				throw new IllegalArgumentException();
			if ((spec.end - spec.start + 1) > 16)
				throw new IllegalArgumentException();

			// The width is checked before narrowing, so a 16-bit field whose top bit is set comes
			// back as a negative short.
			return (short) getBits(field);
		}

		public int getInt(final TOfMapper field) {
			final BitField<TOfMapper> spec = this.fieldMap.get(field);
			if (spec == null)
				throw new IllegalArgumentException();
			if ((spec.end - spec.start + 1) > 32)
				throw new IllegalArgumentException();

			return (int) (getBits(field));
		}

		public boolean getBool(final TOfMapper field) {
			final BitField<TOfMapper> spec = this.fieldMap.get(field);
			if (spec == null)
				throw new IllegalArgumentException();
			if (spec.start != spec.end)
				throw new IllegalArgumentException();

			return (getBits(field) == 1);
		}

		public BitMapper<TOfMapper> setBits(final TOfMapper field, final long value) {
			final BitField<TOfMapper> spec = this.fieldMap.get(field);
			if (spec == null)
				throw new IllegalArgumentException();

			// maskFrom0 holds size low bits, and the new value must fit inside them or the call
			// throws with the stray bits in the message; a 4-bit field rejects 0x10.
			final long size = spec.end - spec.start + 1;
			long maskFrom0 = 0;
			for (int i = 0; i < size; i++)
				maskFrom0 |= (((long) 1) << i);
			if ((value & (~maskFrom0)) != 0)
				throw new IllegalArgumentException("TOfMapper:" + field + " putValueOrg:" + Long.toHexString(value) + " maskFrom0:" + Long.toHexString(maskFrom0) + " (putValueOrg&(~maskFrom0)):" + Long.toHexString((value & (~maskFrom0))));
			final long maskFrom0Move = maskFrom0 << spec.start;
			// Clears the field's old bits and ORs in the new ones, leaving all other bits alone.
			// For field [4,7], current value 0xAB and new value 3, the mask is 0xF0, the cleared
			// value is 0x0B and the result is 0x3B.
			final long removeOrgValue = this.value & ((~0L) ^ maskFrom0Move);
			this.value = removeOrgValue | ((value & maskFrom0) << spec.start);
			return this;
		}

		public long getValue() {
			return value;
		}

		public int getIntValue() {
			return (int) value;
		}

		public BitMapper<TOfMapper> copy() {
			return new BitMapper<TOfMapper>(this.fieldList, this.fieldMap);
		}

		@Override
		public String toString() {
			final StringBuilder s = new StringBuilder();
			s.append("BitsMapper:" + ByteUtils.longToHex(getValue()) + "[");
			for (int i = 0; i < fieldList.size(); i++) {
				final BitField<TOfMapper> b = fieldList.get(i);
				s.append(b.key.name() + "[" + b.start + "," + b.end + "]" + ":" + ByteUtils.longToHex(getBits(b.key)));
				s.append("  ");
			}
			s.append("]");
			return s.toString();
		}

		private final static class BitField<TOfMap extends Enum<TOfMap>> {
			public final TOfMap key;
			public final int start, end;

			public BitField(final TOfMap key, final int start, final int end) {
				// Requires start in 0..63 with start not above end and end below 64, so every
				// field fits inside a long.
				if (key == null)
					throw new IllegalArgumentException();
				if (start < 0)
					throw new IllegalArgumentException();
				if (start > end)
					throw new IllegalArgumentException();
				if (end >= 64)
					throw new IllegalArgumentException();
				this.key = key;
				this.start = start;
				this.end = end;
			}
		}

		public final static class BitMapperBuilder<TOfBuilder extends Enum<TOfBuilder>> {
			private final HashMap<TOfBuilder, BitField<TOfBuilder>> fieldMap = new HashMap<TOfBuilder, BitField<TOfBuilder>>();
			private final ArrayList<BitField<TOfBuilder>> fieldList = new ArrayList<BitField<TOfBuilder>>();

			private BitMapperBuilder() {
			}


			/**
			 * Adding a key twice replaces its map entry but appends a second list entry, so
			 * lookups use the latest range while toString shows both.
			 */
			public BitMapperBuilder<TOfBuilder> addField(final TOfBuilder key, final int start, final int end) {
				final BitField<TOfBuilder> b = new BitField<>(key, start, end);
				fieldMap.put(key, b);
				fieldList.add(b);
				return this;
			}

			// 开始位、结束位从1开始
			public BitMapperBuilder<TOfBuilder> addFieldOffset(final TOfBuilder key, final int start, final int end) {
				// Converts one-based positions to zero-based ones, so 1..8 becomes bits 0..7; a
				// start of 0 becomes -1, which BitField rejects.
				final BitField<TOfBuilder> b = new BitField<>(key, start - 1, end - 1);
				fieldMap.put(key, b);
				fieldList.add(b);
				return this;
			}

			public BitMapper<TOfBuilder> build() {
				return new BitMapper<TOfBuilder>(fieldList, fieldMap);
			}
		}
	}
}
