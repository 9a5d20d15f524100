/*
 * Static helpers for device byte data: converting between byte arrays, boxed arrays and lists,
 * decoding and encoding integers of up to 4 or 8 bytes in big- or little-endian order, rendering
 * bytes as upper-case hex text and parsing it back, and joining, slicing or searching arrays. The
 * little-endian decoders reverse their input and reuse the big-endian path, which left-pads short
 * inputs with zero bytes. concat and concatBoxedBytes gather their output through the nested
 * ByteBuilder, which wraps a growable in-memory stream. The class keeps no state, so calls are
 * independent of one another.
 */
package com.ralvivan.iot.support.device2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ByteUtils {

    /**
     * Folds each signed byte into the result as result * 31 + element, starting from 1, the same
     * formula java.util.Arrays.hashCode(byte[]) uses; for {1, 2} this gives (1 * 31 + 1) * 31 + 2
     * = 994, and a null array hashes to 0.
     */
    public static int hash(byte[] array) {
        if (array == null) return 0;
        int result = 1;
        for (int element : array)
            result = result * 31 + element;
        return result;
    }


    /**
     * Unlike toSpacedHex, which returns the text "NULL" for a null array, this entry point rejects
     * null with an exception and otherwise delegates to it.
     */
    public static final String toHex(byte... bytes) {
        if (bytes == null)
            throw new NullPointerException();
        return toSpacedHex(bytes);
    }

    /**
     * Writes every char as four upper-case hex digits taken from its four nibbles, high nibble
     * first, separated by single spaces; 'A' (0x0041) becomes "0041".
     */
    public static final String charsToHex(char... str) {
        if (str == null)
            throw new NullPointerException();
        char[] s2h = new char[16];
        s2h[0] = "0".charAt(0);
        s2h[1] = "1".charAt(0);
        s2h[2] = "2".charAt(0);
        s2h[3] = "3".charAt(0);
        s2h[4] = "4".charAt(0);
        s2h[5] = "5".charAt(0);
        s2h[6] = "6".charAt(0);
        s2h[7] = "7".charAt(0);
        s2h[8] = "8".charAt(0);
        s2h[9] = "9".charAt(0);
        s2h[10] = "A".charAt(0);
        s2h[11] = "B".charAt(0);
        s2h[12] = "C".charAt(0);
        s2h[13] = "D".charAt(0);
        s2h[14] = "E".charAt(0);
        s2h[15] = "F".charAt(0);
        char blank = " ".charAt(0);
        // Four output characters per input char are reserved, which is less than the five each
        // char takes, so the buffer may still grow.
        StringBuffer sb = new StringBuffer(str.length * 4);
        sb.append(blank);
        for (int i = 0; str != null && i < str.length; i++) {
            sb.append(s2h[(0x000f & (str[i] >> 12))]);
            sb.append(s2h[(0x000f & (str[i] >> 8))]);
            sb.append(s2h[(0x000f & (str[i] >> 4))]);
            sb.append(s2h[(0x000f & str[i])]);
            sb.append(blank);
        }
        // The loop leaves a leading and a trailing space; trimming removes both, so an empty input
        // yields an empty string.
        String result = sb.toString().trim();
        return result;
    }

    /**
     * Applies the format to each byte separately and wraps the result in prefix and suffix; with
     * "%02X" a byte of -1 renders as "FF" because Formatter treats a negative Byte as unsigned for
     * hex. A null prefix or suffix is appended as the text "null".
     */
    public static final String formatBytes(String prefix, String format, String suffix, byte[] bytes) {
        if (format == null || bytes == null)
            throw new NullPointerException();
        StringBuffer result = new StringBuffer();
        result.append(prefix);
        for (int i = 0; bytes != null && i < bytes.length; i++)
            result.append(String.format(format, bytes[i]));
        return result.append(suffix).toString();
    }

    /**
     * Masking with 0xff drops the sign extension, so (byte) -1 becomes 255 instead of -1.
     */
    public static final int toUnsigned(byte bt) {
        return bt & 0xff;
    }

    /**
     * A null array gives null, but a null element throws, since it has no primitive value to unbox
     * into.
     */
    public static final byte[] unbox(Byte... boxedBytes) {
        if (boxedBytes == null) return null;
        byte[] bytes = new byte[boxedBytes.length];
        for (int i = 0; i < boxedBytes.length; i++) {
            if (boxedBytes[i] == null)
                throw new NullPointerException();
            bytes[i] = boxedBytes[i];
        }
        return bytes;
    }

    public static final byte[] concat(byte[]... args) {
        if (args == null) return null;
        // Every part is checked before anything is written, so a null part fails the call without
        // producing a partial result.
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) throw new IllegalArgumentException();
        }
        ByteUtils.ByteBuilder builder = ByteUtils.newBuilder();
        for (int i = 0; i < args.length; i++) {
            builder.append(args[i]);
        }
        return builder.toByteArray();
    }

    /**
     * Each inner array and each element must be non-null; a null inner array fails while the total
     * length is counted and a null element fails when it is unboxed.
     */
    public static final int[] concatInts(Integer[]... args) {
        if (args == null) return null;
        int count = 0;
        for (int i = 0; i < args.length; i++) {
            count += args[i].length;
        }
        int[] out = new int[count];
        int j = 0;
        for (int i = 0; i < args.length; i++) {
            for (int x : args[i]) {
                out[j++] = x;
            }
        }
        return out;
    }


    /**
     * Sizes the output from the summed lengths first, then copies the elements in argument order;
     * the same non-null preconditions as concatInts apply.
     */
    public static final boolean[] concatBooleans(Boolean[]... args) {
        if (args == null) return null;
        int count = 0;
        for (int i = 0; i < args.length; i++) {
            count += args[i].length;
        }
        boolean[] out = new boolean[count];
        int j = 0;
        for (int i = 0; i < args.length; i++) {
            for (boolean x : args[i]) {
                out[j++] = x;
            }
        }
        return out;
    }

    public static final byte[] concatBoxedBytes(Byte[]... args) {
        if (args == null) return null;
        // Both the part arrays and every element are validated up front, so unbox below never
        // meets a null element.
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) throw new IllegalArgumentException();
            for (int j = 0; j < args[i].length; j++) {
                if (args[i][j] == null) throw new IllegalArgumentException();
            }
        }
        ByteUtils.ByteBuilder builder = ByteUtils.newBuilder();
        for (int i = 0; i < args.length; i++) {
            builder.append(unbox(args[i]));
        }
        return builder.toByteArray();
    }

    /**
     * Copies the half-open range [start, end) into a new array; start == end gives an empty array,
     * and a null element in the range throws.
     */
    public static final byte[] subBytes(List<Byte> boxedSrc, int start, int end) {
        if (end < start)
            throw new IllegalArgumentException();
        if (start < 0)
            throw new IllegalArgumentException();
        if (end > boxedSrc.size())
            throw new IllegalArgumentException();
        byte[] rtn = new byte[end - start];
        for (int i = 0; i < rtn.length; i++)
            if (boxedSrc.get(start + i) != null)
                rtn[i] = boxedSrc.get(start + i);
            else
                throw new NullPointerException();
        return rtn;
    }

    /**
     * Same half-open range and bounds checks as the list version, applied to a primitive array.
     */
    public static final byte[] subBytes(byte[] byteSrc, int start, int end) {
        if (end < start)
            throw new IllegalArgumentException();
        if (start < 0)
            throw new IllegalArgumentException();
        if (end > byteSrc.length)
            throw new IllegalArgumentException();
        byte[] rtn = new byte[end - start];
        for (int i = 0; i < rtn.length; i++)
            rtn[i] = byteSrc[start + i];
        return rtn;
    }

    /**
     * Copies [from, to) with no argument checks of its own: to below from fails when the array is
     * created and an out-of-range index fails inside the loop.
     */
    public static final byte[] copyRange(byte[] original, int from, int to) {
        byte[] copy = new byte[to - from];
        for (int i = from; i < to; i++) {
            copy[i - from] = original[i];
        }
        return copy;
    }


    // Big-endian conversion of up to 4 bytes, left-padded with zeros.
    private static final Integer bytesToInt(byte... bs) {
        // null yields null here, whereas the public callers reject null before reaching this
        // method.
        if (bs == null)
            return null;
        if (bs.length > 4)
            throw new IllegalArgumentException();
        int byteMask = 0x000000FF;
        byte[] intBytes = new byte[4];
        // Shorter inputs are right-aligned so the missing high bytes stay zero; {0x01, 0x02}
        // becomes {0, 0, 0x01, 0x02} and decodes to 258.
        int start = 4 - bs.length;
        for (int i = 0; i < bs.length; i++) {
            intBytes[start + i] = bs[i];
        }
        // Each byte is masked before shifting so a negative byte does not smear sign bits across
        // the higher positions; a full 4-byte input with its top bit set still gives a negative
        // int.
        return (intBytes[0] & byteMask) << 24
                | (intBytes[1] & byteMask) << 16
                | (intBytes[2] & byteMask) << 8
                | (intBytes[3] & byteMask) << 0;
    }

    public static final int bigEndianToInt(byte... bs) {
        if (bs == null)
            throw new IllegalArgumentException();
        if (bs.length > 4)
            throw new IllegalArgumentException();
        // A single byte is returned directly as its unsigned value, matching what the padded path
        // below would produce.
        if (bs.length == 1)
            return bs[0] & 0xFF;
        else {
            // The copy is handed to bytesToInt, so the caller's array is never touched.
            byte[] newBs = new byte[bs.length];
            for (int i = 0; i < newBs.length; i++)
                newBs[i] = bs[i];
            return bytesToInt(newBs);
        }
    }

    /**
     * Reads exactly the first two bytes as a signed big-endian 16-bit value, widened with sign
     * extension; {0xFF, 0xFE} gives -2. At least two bytes must be supplied, and any extra ones
     * are ignored.
     */
    public static int bigEndianToShort(byte... buffer) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(buffer[0]);
        bb.put(buffer[1]);
        int result = bb.getShort(0);
        return result;
    }

    /**
     * Same as bigEndianToShort with the bytes in the opposite order; {0xFE, 0xFF} gives -2.
     */
    public static int littleEndianToShort(byte... buffer) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(buffer[0]);
        bb.put(buffer[1]);
        int result = bb.getShort(0);
        return result;
    }


    public static final int littleEndianToInt(byte... bs) {
        if (bs == null)
            throw new IllegalArgumentException();
        if (bs.length > 4)
            throw new IllegalArgumentException();
        // Reversing turns little-endian into big-endian order, so {0x02, 0x01} becomes {0x01,
        // 0x02} and decodes to 258.
        return ByteUtils.bytesToInt(reverse(bs));
    }

    /**
     * Emits the low len bytes of the value least significant first; 0x0102 with len 2 gives {0x02,
     * 0x01}, and len 1 keeps only 0x02, dropping the higher bytes.
     */
    public static final byte[] longToBytes(long l, int len) {
        if (len < 0)
            throw new IllegalArgumentException();
        if (len == 0)
            return new byte[]{};
        byte[] rtn = new byte[len];
        for (int i = 0; i < len; i++) {
            rtn[i] = (byte) (l >> (8 * i));
        }
        return rtn;
    }

    /**
     * Reversing the little-endian bytes puts the most significant byte first; 0x0102 with len 2
     * gives {0x01, 0x02}.
     */
    public static final byte[] longToBytesBigEndian(long l, int len) {
        return reverse(longToBytes(l, len));
    }


    /**
     * Always builds a new reversed array and leaves the input unchanged.
     */
    public static final byte[] reverse(byte... bs) {
        byte[] rtn = new byte[bs.length];
        for (int i = 0; i < bs.length; i++) {
            rtn[i] = bs[bs.length - 1 - i];
        }
        return rtn;
    }

    /**
     * Groups the input into consecutive pairs, each combined by BitUtils.toShort, so an odd length
     * cannot be split and is rejected.
     */
    public static final short[] bytesToShorts(byte... bs) {
        if (bs == null)
            return null;
        if ((bs.length % 2) != 0)
            throw new IllegalArgumentException();
        short[] rtn = new short[bs.length / 2];
        for (int i = 0; i < rtn.length; i++)
            rtn[i] = BitUtils.toShort(bs[i * 2], bs[i * 2 + 1]);
        return rtn;
    }

    /**
     * The null check keeps the unboxing of the boxed result below from ever seeing null.
     */
    public static final long littleEndianToLong(byte... bs) {
        if (bs == null)
            throw new IllegalArgumentException();
        return littleEndianToBoxedLong(bs);
    }

    public static final Long littleEndianToBoxedLong(byte... bs) {
        return bigEndianToBoxedLong(reverse(bs));
    }

    public static final long bigEndianToLong(byte... bs) {
        if (bs == null)
            throw new IllegalArgumentException();
        return bigEndianToBoxedLong(bs);
    }

    /**
     * Right-aligns up to 8 bytes in a zero-filled buffer and assembles them most significant
     * first; {0x01, 0x00} gives 256, and an empty input gives 0.
     */
    public static final Long bigEndianToBoxedLong(byte... bs) {
        if (bs == null)
            return null;
        if (bs.length > 8)
            throw new IllegalArgumentException();
        byte[] newBs = new byte[8];
        int start = 8 - bs.length;
        for (int i = 0; i < bs.length; i++) {
            newBs[start + i] = bs[i];
        }
        return ((long) (newBs[7] & 0xFF) << 0) |
                ((long) (newBs[6] & 0xFF) << 8) |
                ((long) (newBs[5] & 0xFF) << 16) |
                ((long) (newBs[4] & 0xFF) << 24) |
                ((long) (newBs[3] & 0xFF) << 32) |
                ((long) (newBs[2] & 0xFF) << 40) |
                ((long) (newBs[1] & 0xFF) << 48) |
                ((long) (newBs[0] & 0xFF) << 56);
    }


    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the default locale; negative values print as
     * their two's-complement bits, so -1 becomes "0xFFFFFFFF".
     */
    public static String intToHex(int dd) {
        return String.format(Locale.ENGLISH, "0x%X", dd);
    }

    /**
     * Same format for longs; -1 prints with sixteen F digits.
     */
    public static String longToHex(long dd) {
        return String.format(Locale.ENGLISH, "0x%X", dd);
    }

    /**
     * Only spaces are removed before parsing; an odd digit count returns null, and a pair that is
     * not hex throws NumberFormatException. "0A ff" parses to {0x0A, (byte) 0xFF}, since both
     * letter cases are accepted.
     */
    public static byte[] hexToBytes(String hexString) {
        String newStr = hexString.replaceAll(" ", "");
        int len = newStr.length();
        if (len % 2 == 1) {
            return null;
        }
        byte[] ret = new byte[len / 2];
        for (int i = 0; i < len / 2; i++) {
            String str = newStr.substring(2 * i, 2 * i + 2);
            ret[i] = (byte) (Integer.valueOf(str, 16).intValue() & 0xff);
        }
        return ret;
    }


    public static final String toCompactHex(byte... bytes) {
        if (bytes == null)
            return "NULL";
        char[] s2h = new char[16];
        s2h[0] = "0".charAt(0);
        s2h[1] = "1".charAt(0);
        s2h[2] = "2".charAt(0);
        s2h[3] = "3".charAt(0);
        s2h[4] = "4".charAt(0);
        s2h[5] = "5".charAt(0);
        s2h[6] = "6".charAt(0);
        s2h[7] = "7".charAt(0);
        s2h[8] = "8".charAt(0);
        s2h[9] = "9".charAt(0);
        s2h[10] = "A".charAt(0);
        s2h[11] = "B".charAt(0);
        s2h[12] = "C".charAt(0);
        s2h[13] = "D".charAt(0);
        s2h[14] = "E".charAt(0);
        s2h[15] = "F".charAt(0);
        StringBuffer sb = new StringBuffer(bytes.length * 4);
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            // The shift binds tighter than the mask, so the sign bits are shifted down and then
            // masked off; (byte) 0xAB gives 0xA and then 0xB.
            sb.append(s2h[bytes[i] >> 4 & 0x0f]);
            sb.append(s2h[bytes[i] & 0x0f]);
        }
        String result = sb.toString().trim();
        return result;
    }


    /**
     * Renders each byte as two upper-case hex digits separated by single spaces; {0x0A, (byte)
     * 0xFF} becomes "0A FF", while null returns the text "NULL".
     */
    public static final String toSpacedHex(byte... bytes) {
        if (bytes == null)
            return "NULL";
        char[] s2h = new char[16];
        s2h[0] = "0".charAt(0);
        s2h[1] = "1".charAt(0);
        s2h[2] = "2".charAt(0);
        s2h[3] = "3".charAt(0);
        s2h[4] = "4".charAt(0);
        s2h[5] = "5".charAt(0);
        s2h[6] = "6".charAt(0);
        s2h[7] = "7".charAt(0);
        s2h[8] = "8".charAt(0);
        s2h[9] = "9".charAt(0);
        s2h[10] = "A".charAt(0);
        s2h[11] = "B".charAt(0);
        s2h[12] = "C".charAt(0);
        s2h[13] = "D".charAt(0);
        s2h[14] = "E".charAt(0);
        s2h[15] = "F".charAt(0);
        char blank = " ".charAt(0);
        StringBuffer sb = new StringBuffer(bytes.length * 4);
        sb.append(blank);
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            sb.append(s2h[bytes[i] >> 4 & 0x0f]);
            sb.append(s2h[bytes[i] & 0x0f]);
            sb.append(blank);
        }
        String result = sb.toString().trim();
        return result;
    }


    /**
     * Renders the list like toSpacedHex but leaves the result untrimmed, so it keeps a leading and
     * a trailing space; a null element throws when it is unboxed.
     */
    public static final String listToHex(List<Byte> boxedBytes) {
        if (boxedBytes == null)
            return "NULL";
        char[] s2h = new char[16];
        s2h[0] = "0".charAt(0);
        s2h[1] = "1".charAt(0);
        s2h[2] = "2".charAt(0);
        s2h[3] = "3".charAt(0);
        s2h[4] = "4".charAt(0);
        s2h[5] = "5".charAt(0);
        s2h[6] = "6".charAt(0);
        s2h[7] = "7".charAt(0);
        s2h[8] = "8".charAt(0);
        s2h[9] = "9".charAt(0);
        s2h[10] = "A".charAt(0);
        s2h[11] = "B".charAt(0);
        s2h[12] = "C".charAt(0);
        s2h[13] = "D".charAt(0);
        s2h[14] = "E".charAt(0);
        s2h[15] = "F".charAt(0);
        char blank = " ".charAt(0);
        StringBuffer sb = new StringBuffer(boxedBytes.size() * 4);
        sb.append(blank);
        for (int i = 0; boxedBytes != null && i < boxedBytes.size(); i++) {
            sb.append(s2h[boxedBytes.get(i) >> 4 & 0x0f]);
            sb.append(s2h[boxedBytes.get(i) & 0x0f]);
            sb.append(blank);
        }
        String result = sb.toString();
        return result;
    }

    /**
     * Every element is autoboxed into a new Byte array of the same length.
     */
    public static final Byte[] box(byte... bytes) {
        int len = bytes.length;
        Byte[] rtn = new Byte[len];
        for (int i = 0; i < rtn.length; i++)
            rtn[i] = bytes[i];
        return rtn;
    }


    /**
     * Copies the list element by element; a null element throws instead of being skipped.
     */
    public static final byte[] listToBytes(List<Byte> boxedBytes) {
        int len = boxedBytes.size();
        byte[] rtn = new byte[len];
        for (int i = 0; i < rtn.length; i++)
            if (boxedBytes.get(i) != null)
                rtn[i] = boxedBytes.get(i);
            else
                throw new NullPointerException();
        return rtn;
    }


    /**
     * Returns the index of the first occurrence of find in arrays, or -1 if none; an empty pattern
     * is rejected. For arrays {1, 2, 3, 2, 3} and find {2, 3} the answer is 1.
     */
    public static final int indexOf(byte[] arrays, byte[] find) {
        if (arrays == null || find == null)
            throw new NullPointerException();
        if (find.length == 0)
            throw new IllegalArgumentException();
        int pos = -1;
        // max counts the bytes left from position i, so the loop stops once fewer than find.length
        // remain, which keeps arrays[i + posi] inside the array.
        for (int i = 0, max = arrays.length; max >= find.length; i++, max--) {
            if (arrays[i] == find[0]) {
                for (int posi = 0; posi < find.length; posi++) {
                    if (arrays[i + posi] == find[posi]) {
                        if (posi == find.length - 1) {
                            pos = i;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // The inner break only leaves the comparison loop; this second break ends the scan
                // at the first match.
                if (pos != -1)
                    break;
            }
        }
        return pos;
    }


    public static final List<Byte> toList(byte... bytes) {
        List<Byte> result = new ArrayList<Byte>();
        for (int i = 0; i < bytes.length; i++) {
            result.add(bytes[i]);
        }
        return result;
    }

    /**
     * Two null arrays count as equal and exactly one null as unequal; otherwise the lengths must
     * match and then every byte.
     */
    public static final boolean contentEquals(byte[] a1, byte[] a2) {
        if (a1 == null && a2 == null)
            return true;
        if (a1 == null || a2 == null)
            return false;
        if (a1.length != a2.length)
            return false;
        for (int i = 0; i < a2.length; i++)
            if (a1[i] != a2[i])
                return false;
        return true;
    }


    /**
     * 连接byte[]
     */
    public static byte[] join(byte[] a, byte[] b) {
        // When one side is null or empty the other array itself is returned rather than a copy, so
        // both null gives null.
        if (a == null || a.length < 1) {
            return b;
        } else if (b == null || b.length < 1) {
            return a;
        }
        byte[] r = new byte[a.length + b.length];
        for (int i = 0; i < a.length + b.length; i++) {
            if (i < a.length) {
                r[i] = a[i];
            } else {
                r[i] = b[i - a.length];
            }
        }
        return r;
    }


    public static final ByteBuilder newBuilder() {
        return new ByteBuilder();
    }

    public static final ByteBuilder newBuilder(int initialSize) {
        return new ByteBuilder(initialSize);
    }

    /**
     * Collects appended bytes in order in a ByteArrayOutputStream, and can only be created through
     * the newBuilder factories.
     */
    public static final class ByteBuilder {

        public ByteBuilder append(byte... bytes) {
            // A null argument is ignored, so chained appends carry on.
            if (bytes != null)
                try {
                    baos.write(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            return this;
        }

        /**
         * Returns a newly allocated copy of everything appended so far; the builder can keep being
         * appended to afterwards.
         */
        public byte[] toByteArray() {
            return baos.toByteArray();
        }


        private ByteArrayOutputStream baos;

        private ByteBuilder(int initialSize) {
            baos = new ByteArrayOutputStream(initialSize);
        }

        private ByteBuilder() {
            baos = new ByteArrayOutputStream();
        }
    }
}
