package com.ralvivan.iot.support.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralvivan.function.openapi.unstable.FakeLfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Commands sent through CommandDispatcher to a device on a pseudo-terminal that answers each line
 * "PING n" with "PONG n" and then a line "BEEP" that no executor asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandDispatcherTest {
    enum Command {PING}

    enum Kind {PONG, BEEP}

    static final class Line extends CommandDispatcher.Response<Kind> {
        final String text;

        Line(String text) {
            this.text = text;
        }

        @Override
        public Kind getType() {
            return text.startsWith("PONG") ? Kind.PONG : Kind.BEEP;
        }
    }

    /**
     * Whole lines become responses; a part line waits in the buffer for the rest.
     */
    static final class LineParser extends CommandDispatcher.FrameParser<Line> {
        @Override
        public void parse(List<Byte> buffer, List<Line> responses) {
            int end;
            while ((end = buffer.indexOf((byte) '\n')) >= 0) {
                responses.add(new Line(new String(ByteUtils.subBytes(buffer, 0, end), StandardCharsets.US_ASCII)));
                buffer.subList(0, end + 1).clear();
            }
        }
    }

    static final class Ping extends CommandDispatcher.CommandExecutor<Kind, Line, Integer, String> {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        Ping() {
            super(Kind.PONG);
        }

        @Override
        public String execute(Integer n) throws Exception {
            registerResponseTypes();
            send(("PING " + n + "\n").getBytes(StandardCharsets.US_ASCII));
            return answers.poll(3, TimeUnit.SECONDS);
        }

        @Override
        protected void handleResponse(Line response) {
            answers.add(response.text);
        }
    }

    @Test
    public void runsACommandAndHandsOnWhatNoExecutorAwaits() throws Exception {
        String port = "/dev/ttyCMD0";
        BlockingQueue<String> unasked = new LinkedBlockingQueue<>();
        try (FakeLfReader device = new FakeLfReader(port, cmd -> {
            String line = new String(cmd, StandardCharsets.US_ASCII).trim();
            return line.startsWith("PING") ? ("PONG" + line.substring(4) + "\nBEEP\n").getBytes(StandardCharsets.US_ASCII) : null;
        }, () -> null)) {
            Ping ping = new Ping();
            CommandDispatcher<Command, Kind, Line> dispatcher = CommandDispatcher.<Command, Kind, Line>create(new File(FakeLfReader.root(), port).getPath(), 9600)
                    .registerExecutor(Command.PING, ping)
                    .setParser(new LineParser())
                    .setFallbackListener(response -> unasked.add(response.text));
            dispatcher.start();
            assertEquals("PONG 7", ping.execute(7));
            assertEquals("BEEP", unasked.poll(3, TimeUnit.SECONDS));
            dispatcher.stop();
            // a stopped dispatcher starts again
            dispatcher.start();
            assertEquals("PONG 8", ping.execute(8));
            dispatcher.stop();
            assertNotNull(unasked.poll(3, TimeUnit.SECONDS));
        }
    }
}
