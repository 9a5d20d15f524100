/*
 * Tests the device2 helpers. A fake serial module answers each PING line with a PONG line, and a
 * CommandDispatcher parses those bytes into Pong responses. The Ping executor takes its answer
 * from a queue that it waits on. Other tests run a shell command under TimeoutRunner, check how it
 * retries after an interrupt, and pin down the byte and bit conversions with worked values.
 */
package com.ralvivan.iot.support.device2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvivan.function.openapi.unstable.FakeLfReader;
import com.ralvivan.iot.support.device.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device2 utilities: commands through CommandDispatcher, shell commands under TimeoutRunner,
 * the byte and bit conversions of the protocols.
 */
@RunWith(RobolectricTestRunner.class)
public class Device2Test {

    /**
     * The dispatcher's command key, under which the Ping executor is registered and looked up
     * again.
     */
    enum Command {PING}

    /**
     * The response type that Pong reports and that Ping is built to handle.
     */
    enum Kind {PONG}

    static final class Pong extends CommandDispatcher.Response<Kind> {
        final String text;

        Pong(String text) {
            this.text = text;
        }

        @Override
        public Kind getType() {
            return Kind.PONG;
        }
    }

    /**
     * Sends "PING <word>" and waits for the module's "PONG <word>" line.
     */
    static final class Ping extends CommandDispatcher.CommandExecutor<Kind, Pong, String, String> {
        /**
         * Answers pass from handleResponse to execute through this queue, so each execute call
         * blocks until its own line comes back.
         */
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        Ping() {
            super(Kind.PONG);
        }

        @Override
        public String execute(String word) throws Exception {
            // Registers the response types before each send, so a restarted dispatcher still
            // routes PONG to this executor.
            registerResponseTypes();
            send(("PING " + word + "\n").getBytes());
            // Returns null if no answer comes within 3 seconds, which makes the caller's
            // assertEquals fail.
            return answers.poll(3, TimeUnit.SECONDS);
        }

        @Override
        protected void handleResponse(Pong response) {
            answers.add(response.text);
        }
    }

    @Test
    public void dispatchesAResponseToTheCommandThatAwaitsIt() throws Exception {
        String port = "/dev/ttyCmd";
        // The module echoes every command with PING replaced by PONG, so "PING one\n" comes back
        // as "PONG one\n".
        try (FakeLfReader module = new FakeLfReader(port, cmd -> new String(cmd).replace("PING", "PONG").getBytes(), () -> null)) {
            CommandDispatcher<Command, Kind, Pong> dispatcher = CommandDispatcher.create(new File(TestDevice.root(), port).getPath(), 9600);
            dispatcher.registerExecutor(Command.PING, new Ping()).setParser(new CommandDispatcher.FrameParser<Pong>() {
                @Override
                public void parse(List<Byte> buffer, List<Pong> responses) {
                    // Splits the buffer at each newline and drops the first 5 characters, "PONG ".
                    // For "PONG one\n", end is 8, the text is "one", and clearing 9 bytes also
                    // removes the newline, ready for the next frame.
                    for (int end; (end = buffer.indexOf((byte) '\n')) >= 0; buffer.subList(0, end + 1).clear())
                        responses.add(new Pong(new String(ByteUtils.listToBytes(buffer.subList(0, end))).substring(5)));
                }
            }).start();
            Ping ping = (Ping) dispatcher.getExecutor(Command.PING);
            assertEquals("one", ping.execute("one"));
            assertEquals("two", ping.execute("two"));
            dispatcher.stop();
            // a stopped dispatcher starts again
            dispatcher.start();
            assertEquals("three", ping.execute("three"));
            dispatcher.stop();
        }
    }

    @Test
    public void runsAShellCommandWithATimeLimit() throws Exception {
        // The shell works out $((6*7)), so the single output line is "42"; 5000 is the limit given
        // to awaitResult.
        List<String> output = TimeoutRunner.awaitResult(() -> ShellCommander.runShellCommand("echo $((6*7))", null), 5000);
        assertEquals(Collections.singletonList("42"), output);
    }

    @Test(timeout = 5000)
    public void retriesAnInterruptedCallWithTheInterruptSetAside() throws Exception {
        // A one-element array serves as a counter that the lambda is allowed to change.
        int[] calls = {0};
        String result = TimeoutRunner.awaitResult(() -> {
            // The first call throws. The second call would throw too if the interrupt flag were
            // still set, so a count of 2 shows the retry ran with the interrupt cleared.
            if (calls[0]++ == 0 || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            return "done";
        }, Long.MAX_VALUE);
        assertEquals("done", result);
        assertEquals(2, calls[0]);
        // Thread.interrupted() reads the flag and clears it, so this checks that the interrupt was
        // set again after the retry.
        assertTrue(Thread.interrupted());
    }

    @Test
    public void convertsTheProtocolsBytesAndBits() {
        // The five bytes are read most significant first, giving 0x0102030405.
        assertEquals(0x0102030405L, ByteUtils.bigEndianToLong((byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5));
        // Each byte counts as unsigned, so five -1 bytes give 0xFFFFFFFFFF with no sign extension.
        assertEquals(0xFFFFFFFFFFL, ByteUtils.bigEndianToLong((byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1));
        // Least significant first: bytes 2 and 1 make 0x0102.
        assertEquals(0x0102, ByteUtils.littleEndianToInt((byte) 2, (byte) 1));
        // The end index 3 is exclusive, so indexes 1 and 2 give {2, 3}.
        assertArrayEquals(new byte[]{2, 3}, ByteUtils.subBytes(new byte[]{1, 2, 3, 4}, 1, 3));
        assertArrayEquals(new byte[]{0x0a, 0x1b}, ByteUtils.hexToBytes("0a1b"));
        assertEquals("0A 1B", ByteUtils.toSpacedHex((byte) 0x0a, (byte) 0x1b).trim());
        // A four-bit field covering bits 60 through 63 of a long.
        BitUtils.BitMapper<Kind> bits = BitUtils.<Kind>newMapperBuilder().addField(Kind.PONG, 60, 63).build();
        // 0xA shifted to bit 60 gives 0xA000000000000000.
        assertEquals(0xA000000000000000L, bits.withValue(0).setBits(Kind.PONG, 0xA).getValue());
        // Reads back the field from the value that the previous chain left in the mapper.
        assertEquals(0xAL, bits.getBits(Kind.PONG));
    }
}
