package com.ralvivan.iot.support.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class TimeoutRunnerTest {

    @Test
    public void runsAShellCommandWithinItsTimeLimit() throws Exception {
        int[] tries = {0};
        List<String> lines = TimeoutRunner.awaitResult(() -> {
            // a runner that keeps the interrupt for its retries fails here rather than spinning
            if (++tries[0] > 3) return null;
            if (tries[0] == 1) throw new InterruptedException();
            Thread.sleep(1);
            return ShellCommander.runShellCommand("echo $((6 * 7)); echo oops >&2", null);
        }, 5000);
        assertEquals(Arrays.asList("42", "oops"), lines);
        assertEquals(2, tries[0]);
        // the interrupt is handed back to the caller
        assertTrue(Thread.interrupted());

        try {
            TimeoutRunner.awaitResult(() -> ShellCommander.runShellCommand("echo late", null), 0);
            fail("no time was left to run it");
        } catch (TimeoutException expected) {
        }
    }
}
