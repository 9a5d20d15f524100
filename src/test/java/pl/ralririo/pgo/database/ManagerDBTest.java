/*
 * Covers ManagerDB's commission table: insertCommission keys rows by commission id under a task
 * id, getCommissions lists the ids for one task, and deleteOldRows drops the rows of the given
 * tasks. getInstance hands out one shared instance, so tearDown closes it after each test.
 */
package pl.ralririo.pgo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagerDBTest {

    @After
    public void tearDown() {
        // Without this, the next test would reuse the instance left open by this one.
        ManagerDB.closeDatabase();
    }

    @Test
    public void commissionsAreStoredPerTaskReplacedByIdAndDeletedWithTheirTask() {
        Context context = RuntimeEnvironment.getApplication();
        ManagerDB db = ManagerDB.getInstance(context, "name1");
        db.insertCommission(1, 10, 100);
        db.insertCommission(2, 10, 200);
        db.insertCommission(3, 20, 300);
        // the same id again moves the commission to the other task
        db.insertCommission(2, 20, 400);

        assertEquals(Arrays.asList(1L), db.getCommissions(10));
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L)), new HashSet<>(db.getCommissions(20)));
        // The file on disk is the given name with "a" appended.
        assertTrue(context.getDatabasePath("name1a").exists());

        // Removes every commission of task 20, including commission 2, which the repeated insert
        // moved there.
        db.deleteOldRows(Arrays.asList(20L));
        assertTrue(db.getCommissions(20).isEmpty());
        // Asking again under another name still sees task 10's row, so the open instance is
        // returned until closeDatabase runs.
        assertEquals(Arrays.asList(1L), ManagerDB.getInstance(context, "other").getCommissions(10));
    }
}
