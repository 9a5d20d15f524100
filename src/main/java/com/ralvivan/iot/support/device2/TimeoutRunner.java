/*
 * Runs an interruptible call and retries it each time it throws InterruptedException, until it
 * returns or the deadline passes. Any interrupt status the caller had is cleared before the first
 * attempt and restored when the call finishes. The two single-argument wrappers pass
 * Long.MAX_VALUE, under which neither checked exception can escape, so they turn them into
 * AssertionError. Time is measured with SystemClock.elapsedRealtime.
 */
package com.ralvivan.iot.support.device2;

import android.os.SystemClock;

import java.util.concurrent.TimeoutException;

public final class TimeoutRunner {

    public interface InterruptibleRunnable {
        /**
         * 不关心结果,只关心异常
         */
        void run() throws InterruptedException;
    }

    public interface InterruptibleCallable<T> {
        T call() throws InterruptedException;
    }

    /**
     * Keeps retrying until the callable returns normally or throws something other than
     * InterruptedException, because a Long.MAX_VALUE wait never runs out.
     */
    public static <T> T awaitResult(InterruptibleCallable<T> callable) {
        try {
            return awaitResult(callable, Long.MAX_VALUE);
        } catch (InterruptedException e) {
            throw new AssertionError("should not run to here");
        } catch (TimeoutException e) {
            throw new AssertionError("should not run to here");
        }
    }

    /**
     * Adapts the runnable to a callable that returns null, with the same endless-retry behavior.
     */
    public static void awaitAction(final InterruptibleRunnable action) {
        try {
            awaitResult(new InterruptibleCallable() {
                @Override
                public Object call() throws InterruptedException {
                    action.run();
                    return null;
                }
            }, Long.MAX_VALUE);
        } catch (InterruptedException e) {
            throw new AssertionError("should not run to here");
        } catch (TimeoutException e) {
            throw new AssertionError("should not run to here");
        }
    }

    public static <T> T awaitResult(InterruptibleCallable<T> callable, long waitTimeByMs) throws InterruptedException, TimeoutException {
        // Clears the caller's interrupt so the first attempt runs uninterrupted, but remembers it
        // so that it can be restored afterwards.
        boolean interrupted = Thread.interrupted();
        // This addition overflows for Long.MAX_VALUE, but the subtraction below wraps back. With
        // now=1000, the gap is Long.MAX_VALUE at once and Long.MAX_VALUE-5 after 5 ms, so it stays
        // positive.
        final long expectedTime = nowMillis() + waitTimeByMs;
        for (; ; ) {
            long gap = expectedTime - nowMillis();
            // Caps the gap at the requested wait and logs when it would exceed it.
            if (gap > waitTimeByMs) {
                if (GatedLog.isEnabled())
                    GatedLog.error("excuteInner", "waitTimeByMs error,gap:" + gap + " waitTimeByMs" + waitTimeByMs);
                gap = waitTimeByMs;
            }
            // The deadline is checked only before each attempt; a running attempt is never cut
            // short, so the wait only bounds retries after interrupts.
            if (gap > 0) {
                boolean retry = false;
                try {
                    return callable.call();
                } catch (InterruptedException e) {
                    if (GatedLog.isEnabled())
                        e.printStackTrace();
                    // 记下中断后重试, 返回前恢复中断状态
                    interrupted = true;
                    // Marks this exit as a retry so the finally block does not re-raise the
                    // interrupt before the next attempt.
                    retry = true;
                    continue;
                } finally {
                    // The interrupt status is restored on every exit from the call, including a
                    // normal return, but not before a retry.
                    if (interrupted && !retry)
                        Thread.currentThread().interrupt();
                }
            } else {
                // After any retry, interrupted is true, so an expired deadline yields
                // InterruptedException. TimeoutException arises only when waitTimeByMs is zero or
                // negative and the caller was not interrupted.
                if (interrupted)
                    throw new InterruptedException();
                throw new TimeoutException();
            }
        }
    }

    private static long nowMillis() {
        // elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes do
        // not move the deadline.
        return SystemClock.elapsedRealtime();
    }
}
