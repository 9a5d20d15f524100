/*
 * Static helpers for the database classes. queryAll applies insert, update or delete to a batch of
 * models inside one SQLite transaction. checkTable finds the Table registered for a model class.
 * The three background runners each start a new thread for a job and pass its result to a callback
 * on the main thread, through a Handler on the main Looper. The nested Query enum only picks the
 * operation for queryAll.
 */
package com.jb.smartkit.smartdatabase.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.List;

/**
 * Helpers shared by the database classes: bulk operations in one transaction, the table lookup
 * and background jobs whose callbacks run on the main thread.
 */
public final class SmartQuery {

    public enum Query {
        INSERT, UPDATE, DELETE
    }

    public interface BackgroundJob {
        boolean backgroundJob();
    }

    public interface BackgroundJobCount {
        long backgroundJob();
    }

    public interface FindInBackgroundJob<T> {
        List<T> backgroundJob();
    }

    public interface CallbackResult {
        void onResult(boolean result);
    }

    public interface CallbackResultCount {
        void onResult(long result);
    }

    public interface CallbackFind<T> {
        void onFind(List<T> result);
    }

    private SmartQuery() {
    }

    /**
     * Runs the operation on every model in one transaction: all of them are applied, or none when
     * one fails.
     */
    public static boolean queryAll(Collection<? extends SmartModel> models, Query query) {
        // Null or empty input succeeds without opening a transaction.
        if (models == null || models.isEmpty())
            return true;
        // The transaction is opened on the database of the first model's table.
        SQLiteDatabase db = checkTable(models.iterator().next().getClass()).databaseInstance;
        db.beginTransaction();
        try {
            for (SmartModel model : models) {
                boolean done = query == Query.INSERT ? model.insert()
                        : query == Query.UPDATE ? model.update() : model.delete();
                // Returning here skips setTransactionSuccessful, so endTransaction rolls back
                // every change made so far, including referenced models that insert stored first.
                if (!done)
                    return false;
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            // Runs also when a model throws, so the transaction is always ended and, unless marked
            // successful, rolled back.
            db.endTransaction();
        }
    }

    public static Table checkTable(Class<? extends SmartModel> model) {
        Table table = Table.DATABASE_TABLES_CACHE.get(model);
        // Tables enter the cache in the Table constructor, so a model whose Table was never built
        // fails here.
        if (table == null)
            throw new RuntimeException(model.getName() + " is not registered in the database");
        return table;
    }

    /**
     * The returned thread is already started; the callback runs on the main thread only after the
     * job has finished.
     */
    public static Thread runInBackground(final BackgroundJob job, final CallbackResult callback) {
        return start(new Runnable() {
            @Override
            public void run() {
                final boolean result = job.backgroundJob();
                // Without a callback the job still runs and its result is dropped.
                if (callback != null)
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
            }
        });
    }

    public static Thread runInBackgroundCount(final BackgroundJobCount job, final CallbackResultCount callback) {
        return start(new Runnable() {
            @Override
            public void run() {
                final long result = job.backgroundJob();
                if (callback != null)
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
            }
        });
    }

    public static <T> Thread findInBackground(final FindInBackgroundJob<T> job, final CallbackFind<T> callback) {
        return start(new Runnable() {
            @Override
            public void run() {
                final List<T> result = job.backgroundJob();
                if (callback != null)
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFind(result);
                        }
                    });
            }
        });
    }

    /**
     * Each call creates a new thread; there is no pool or limit on how many jobs run at once.
     */
    private static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    private static void post(Runnable runnable) {
        // A new Handler bound to the main Looper queues the runnable, which runs when the main
        // thread next handles its messages.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
