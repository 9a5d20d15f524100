/*
 * Runs background work on one shared cached thread pool whose threads are daemon threads named
 * with a "commshell-pool-" prefix. submit hands a single task to the pool and returns its Future.
 * awaitAll submits a batch, blocks until each task has finished in submission order, keeps waiting
 * through interrupts and then restores the interrupt flag, and logs the elapsed time when GatedLog
 * is enabled.
 */
package com.ralvivan.iot.support.device2;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorHelper {

    private final static String TAG =
            "SenterExecutorService";

    /**
     * The pool creates threads on demand and reuses idle ones, so the number of threads is not
     * bounded here.
     */
    private static ExecutorService executor =

            Executors.newCachedThreadPool(new ThreadFactory() {
                private final AtomicInteger poolNumber = new AtomicInteger(1);

                private final ThreadGroup group;
                private final AtomicInteger threadNumber = new AtomicInteger(1);
                private final String namePrefix;

                {
                    // Threads join the security manager's group when one is installed, otherwise
                    // the group of the thread that created this factory.
                    SecurityManager s = System.getSecurityManager();
                    group = (s != null) ? s.getThreadGroup() :
                            Thread.currentThread().getThreadGroup();
                    // The factory is created once, so the pool number in thread names is always 1
                    // and only the thread counter changes.
                    namePrefix = "commshell-pool-" + poolNumber.getAndIncrement() + "-thread-";
                }

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
                    // Daemon threads do not keep the process alive once the other threads have
                    // ended.
                    t.setDaemon(true);
                    // Threads that inherit a non-normal priority are set back to NORM_PRIORITY.
                    // Threads that inherit NORM_PRIORITY keep it.
                    if (t.getPriority() != Thread.NORM_PRIORITY)
                        t.setPriority(Thread.NORM_PRIORITY);
                    return t;
                }
            });

    public static Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);

    }

    public static <T> Future<T> submit(Callable<T> callable) {
        return executor.submit(callable);
    }

    /**
     * A null array or any null task is rejected before anything is submitted, so a bad argument
     * starts no work.
     */
    public static void awaitAll(Runnable... runnables) {
        if (runnables == null)
            throw new IllegalArgumentException();
        for (int i = 0; i < runnables.length; i++)
            if (runnables[i] == null)
                throw new IllegalArgumentException();
        long start = SystemClock.elapsedRealtime();
        List<Future<?>> list = new ArrayList<Future<?>>();
        for (int i = 0; i < runnables.length; i++) {
            list.add(executor.submit(runnables[i]));
        }
        // An interrupt that is already pending is recorded because get throws on it and clears the
        // flag, which must be set again at the end.
        boolean interrupted = Thread.currentThread().isInterrupted();
        // an interrupted wait is retried on the same future; the interrupt is restored afterwards
        for (int i = 0; i < list.size(); ) {
            try {
                list.get(i).get();
                i++;
            } catch (InterruptedException e) {
                if (GatedLog.isEnabled()) e.printStackTrace();
                interrupted = true;
            } catch (ExecutionException e) {
                e.printStackTrace();
                i++;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, " completed:expensed ", SystemClock.elapsedRealtime() - start, "ms");
    }

}
