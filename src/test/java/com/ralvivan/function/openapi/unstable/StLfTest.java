/*
 * Drives each StLf transceiver model against a FakeLfReader on the product's LF port. Every test
 * builds the fake's answers for its model's protocol, initializes the reader, registers a listener
 * that feeds a queue, and waits on the queue with a timeout. The reader is uninitialized inside
 * the try, so it lets go of the port before the fake's pseudo-terminal is closed.
 */
package com.ralvivan.function.openapi.unstable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvivan.iot.support.device.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The LF readers through StLf on an S917V9_GMS product, each talking to a fake module over a
 * pseudo-terminal linked at the product's LF port.
 */
@RunWith(RobolectricTestRunner.class)
public class StLfTest {
    private static final String PORT = "/dev/ttyHSL0";
    /**
     * Power rail of the LF module; TestDevice.read returns what the driver last wrote there, and
     * it is checked by its last character.
     */
    private static final String LDO = "/sys/class/senter_ctrl/LDO_FB_EN/value";

    @Before
    public void product() throws Exception {
        // Runs before every test, so each one starts from the same product properties.
        TestDevice.use("ST-T012", "", "V1.0OG");
    }

    @Test
    public void listsTheUsableModels() {
        assertEquals(EnumSet.allOf(StLf.TransceiverModel.class), StLf.getOptionalTransceiverModel());
    }

    @Test
    public void modelAAnswersResearch() throws Exception {
        StLf.TransceiverModelA reader = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelA)
                .getTransceiverAs(StLf.TransceiverModelA.class);
        BlockingQueue<StLf.TransceiverModelA.TagInfo> tags = new LinkedBlockingQueue<>();
        String frame = "F528123456789012";
        int sum = 0;
        for (char c : frame.toCharArray()) sum ^= c;
        // The answer is $, the frame, two hex digits of the XOR of its characters, and #; here the
        // XOR comes to 0x7B, so the fake sends $F5281234567890127B#.
        byte[] answer = ("$" + frame + String.format("%02X", sum) + "#").getBytes();
        // Only a command containing $R# gets the tag frame; any other command gets no reply, and
        // ticks send nothing.
        try (FakeLfReader fake = new FakeLfReader(PORT, cmd -> new String(cmd).contains("$R#") ? answer : null, () -> null)) {
            assertTrue(reader.init());
            reader.setTagListener(new StLf.TransceiverModelA.TagInfoListener() {
                @Override
                public void onNewTag(StLf.TransceiverModelA.TagInfo tag) {
                    tags.add(tag);
                }
            });
            StLf.TransceiverModelA.TagInfo tag = null;
            // The reader drops the first packet after opening, so it is asked until one comes.
            for (int i = 0; i < 30 && tag == null; i++) {
                reader.research();
                tag = tags.poll(100, TimeUnit.MILLISECONDS);
            }
            reader.uninit();
            assertNotNull(tag);
            // The test expects the frame's leading F, then 528, then twelve digits to be read as
            // FDX-B type, country code and uid.
            assertEquals(StLf.TransceiverModelA.TagInfo.TagType.FDX_B, tag.type());
            assertEquals(528, tag.countryCode());
            assertEquals(123456789012L, tag.uid());
        }
    }

    @Test
    public void modelBAnswersATrigger() throws Exception {
        StLf.TransceiverModelB reader = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelB)
                .getTransceiverAs(StLf.TransceiverModelB.class);
        BlockingQueue<StLf.TransceiverModelB.TagInfo> tags = new LinkedBlockingQueue<>();
        // country 528 and uid 1234567890, little-endian; the last byte makes the XOR of all zero
        byte[] packet = {0x10, 0x02, (byte) 0xD2, 0x02, (byte) 0x96, 0x49, 0x00, 0};
        for (int i = 0; i < 7; i++) packet[7] ^= packet[i];
        try (FakeLfReader fake = new FakeLfReader(PORT,
                cmd -> cmd[0] == (byte) 0xAA ? packet : cmd[0] == (byte) 0xBB ? new byte[]{(byte) 0xB1} : null, () -> null)) {
            assertTrue(reader.init());
            reader.setTagListener(new StLf.TransceiverModelB.TagInfoListener() {
                @Override
                public void onNewTag(StLf.TransceiverModelB.TagInfo tag) {
                    tags.add(tag);
                }
            });
            reader.trigInventoryOnce();
            StLf.TransceiverModelB.TagInfo tag = tags.poll(3, TimeUnit.SECONDS);
            reader.stopInventory();
            reader.uninit();
            assertNotNull(tag);
            assertEquals(528, tag.countryCode());
            assertEquals(1234567890L, tag.uid());
        }
    }

    @Test
    public void modelCReadsUntilStopped() throws Exception {
        StLf.TransceiverModelC reader = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelC)
                .getTransceiverAs(StLf.TransceiverModelC.class);
        BlockingQueue<StLf.TransceiverModelC.TagInfo> tags = new LinkedBlockingQueue<>();
        // A flag shared by both lambdas; both run on the fake's one thread, so a plain array
        // suffices.
        boolean[] reading = {false};
        try (FakeLfReader fake = new FakeLfReader(PORT, cmd -> {
            // Every command sets the flag: on for a first byte of 0xAA, off for any other first
            // byte.
            reading[0] = cmd[0] == (byte) 0xAA;
            return cmd[0] == (byte) 0xBB ? new byte[]{(byte) 0xB2} : null;
        }, () -> reading[0] ? new byte[]{1, 2, 3, 4, 5, 0} : null)) {
            assertTrue(reader.init());
            reader.setTagListener(new StLf.TransceiverModelC.TagInfoListener() {
                @Override
                public void onNewTag(StLf.TransceiverModelC.TagInfo tag) {
                    tags.add(tag);
                }
            });
            reader.startInventory();
            StLf.TransceiverModelC.TagInfo first = tags.poll(3, TimeUnit.SECONDS);
            StLf.TransceiverModelC.TagInfo second = tags.poll(3, TimeUnit.SECONDS);
            reader.stopInventory();
            reader.uninit();
            // A second tag shows the reader keeps reading after the first one instead of stopping.
            assertNotNull(second);
            assertEquals(0x0102030405L, first.uid());
        }
    }

    @Test
    public void modelDReadsATagAndPowersTheModule() throws Exception {
        StLf.TransceiverModelD reader = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelD)
                .getTransceiverAs(StLf.TransceiverModelD.class);
        BlockingQueue<StLf.TransceiverModelD.TagInfo> tags = new LinkedBlockingQueue<>();
        // No command is answered; each tick sends a well-formed model D frame for serial
        // 1234567890.
        try (FakeLfReader fake = new FakeLfReader(PORT, cmd -> null, () -> frameD(1234567890L, true))) {
            assertTrue(reader.init());
            // init is expected to switch the LDO_FB_EN rail on, and uninit to switch it off again.
            assertTrue(TestDevice.read(LDO).endsWith("1"));
            reader.setTagListener(tags::add);
            StLf.TransceiverModelD.TagInfo tag = tags.poll(3, TimeUnit.SECONDS);
            reader.uninit();
            assertTrue(TestDevice.read(LDO).endsWith("0"));
            assertNotNull(tag);
            // 0x80008400499602D2 is 1L << 63 for the animal flag, plus 528 << 38
            // (0x0000840000000000), plus the serial 0x499602D2.
            assertEquals(0x80008400499602D2L, tag.getFirst64BitsAsLong());
            assertEquals(1234567890L, tag.uid());
            assertEquals(528, tag.countryCode());
            assertTrue(tag.animalFlag());
        }
    }

    @Test
    public void modelDRejectsAFrameWithABadChecksum() throws Exception {
        StLf.TransceiverModelD reader = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelD)
                .getTransceiverAs(StLf.TransceiverModelD.class);
        BlockingQueue<StLf.TransceiverModelD.TagInfo> tags = new LinkedBlockingQueue<>();
        boolean[] good = {false};
        try (FakeLfReader fake = new FakeLfReader(PORT, cmd -> null,
                () -> (good[0] = !good[0]) ? frameD(111L, false) : frameD(222L, true))) {
            assertTrue(reader.init());
            reader.setTagListener(tags::add);
            for (int i = 0; i < 3; i++) {
                StLf.TransceiverModelD.TagInfo tag = tags.poll(3, TimeUnit.SECONDS);
                assertNotNull(tag);
                assertEquals(222L, tag.uid());
            }
            reader.uninit();
        }
    }

    /**
     * A model D frame: 0x02, 26 hex digits (serial 10, country 4, data block, animal, reserved 4,
     * expansion 6; each field least significant digit first), XOR of them, its complement, 0x03.
     */
    private static byte[] frameD(long serial, boolean goodChecksum) {
        // For serial 1234567890 the digits 00499602D2 reversed give 2D20699400, then 0210 reversed
        // gives 0120, data block 0, animal 1, and zero reserved and expansion digits: 26 in all.
        String text = reversed(String.format("%010X", serial)) + reversed(String.format("%04X", 528)) + "01" + "0000" + "000000";
        byte[] frame = new byte[30];
        frame[0] = 0x02;
        byte sum = 0;
        for (int i = 0; i < 26; i++) sum ^= frame[i + 1] = (byte) text.charAt(i);
        // A bad frame flips the checksum's low bit while byte 28 stays the complement of the true
        // sum, so the two no longer match.
        frame[27] = goodChecksum ? sum : (byte) (sum ^ 0x01);
        frame[28] = (byte) ~sum;
        frame[29] = 0x03;
        return frame;
    }

    private static String reversed(String digits) {
        return new StringBuilder(digits).reverse().toString();
    }
}
