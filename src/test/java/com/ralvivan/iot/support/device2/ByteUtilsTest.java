package com.ralvivan.iot.support.device2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The conversions the serial and socket protocols use to build and read their frames.
 */
public class ByteUtilsTest {
    enum Field {LOW, FLAG, HIGH}

    @Test
    public void convertsBytesAndBits() {
        byte[] frame = ByteUtils.hexToBytes("02 10 FF 80");
        assertEquals("02 10 FF 80", ByteUtils.toSpacedHex(frame));
        assertEquals(0x0210, ByteUtils.bigEndianToInt(ByteUtils.subBytes(frame, 0, 2)));
        assertEquals(0xFF1002, ByteUtils.littleEndianToInt(ByteUtils.subBytes(frame, 0, 3)));
        assertEquals(0x80FF, ByteUtils.littleEndianToShort(ByteUtils.subBytes(frame, 2, 4)) & 0xFFFF);
        assertEquals(0x0210FF80L, ByteUtils.bigEndianToLong(frame));
        // written as the local socket protocol does, read back big-endian
        assertEquals(-2L, ByteUtils.bigEndianToLong(ByteUtils.longToBytesLittleEndian(-2L, 8)));
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xFF}, ByteUtils.longToBytes(0xFF80, 2));
        assertEquals(2, ByteUtils.indexOf(frame, new byte[]{(byte) 0xFF, (byte) 0x80}));
        assertTrue(ByteUtils.contentEquals(frame, ByteUtils.listToBytes(ByteUtils.toList(frame))));

        BitUtils.BitMapper<Field> bits = BitUtils.<Field>newMapperBuilder()
                .addField(Field.LOW, 0, 3).addField(Field.FLAG, 4, 4).addField(Field.HIGH, 5, 63).build();
        bits.setBits(Field.LOW, 0xA).setBits(Field.FLAG, 1).setBits(Field.HIGH, (1L << 59) - 1);
        assertEquals(-6L, bits.getValue());
        assertEquals(0xA, bits.getInt(Field.LOW));
        assertTrue(bits.getBool(Field.FLAG));
        assertEquals((1L << 59) - 1, bits.getBits(Field.HIGH));
        assertEquals((short) 0xFF80, BitUtils.toShort((byte) 0xFF, (byte) 0x80));
    }
}
