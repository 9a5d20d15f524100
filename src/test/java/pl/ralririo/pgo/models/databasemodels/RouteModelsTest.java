/*
 * Runs the route models on a SmartDatabase that is first created at version 1 and then reopened at
 * version 8, so DatabaseUpdater's steps add the Estate and Info tables. It then links PGOs to a
 * task through PGOTask, attaches Load rows, and reads them back the way the route screens do: the
 * PGOs of a task, the loads of one PGO, the stored load counts, a join on a scanned tag and a soft
 * delete of tasks.
 */
package pl.ralririo.pgo.models.databasemodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartCursor;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;
import com.jb.smartkit.smartdatabase.database.Update;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pl.ralririo.pgo.database.newdatabase.DatabaseUpdater;

@RunWith(RobolectricTestRunner.class)
public class RouteModelsTest {

    /**
     * The temporary id is the real id plus 100, and the full address doubles as the name toString
     * returns.
     */
    private static PGO pgo(long id) {
        PGO pgo = new PGO();
        pgo.setId(id);
        pgo.setTmp_id(id + 100);
        pgo.setFull("Street " + id);
        pgo.insert();
        return pgo;
    }

    /**
     * Every load belongs to task 10; the code and the second RFID tag are optional.
     */
    private static void load(long commId, PGO pgo, String code, String rfid2) {
        Load load = new Load();
        load.setCommId(commId);
        load.setPgo(pgo);
        load.setTask_id(10L);
        load.setCode(code);
        load.setRfid_2(rfid2);
        load.insert();
    }

    @Test
    public void taskPgosAndLoadCountsAsTheRouteScreensReadThem() {
        Context context = RuntimeEnvironment.getApplication();
        // an install at version 1 had no Estate and Info; opening at 8 runs the updater's steps
        SmartDatabase db = SmartDatabase.open(context, "new_app_db11.db", DatabaseUpdater.class, 1, "",
                PGO.class, Load.class, Task.class, PGOTask.class);
        // Closing before reopening at a higher version is what makes the updater run.
        db.close();
        db = SmartDatabase.open(context, "new_app_db11.db", DatabaseUpdater.class, 8, "",
                PGO.class, Load.class, Task.class, PGOTask.class, Estate.class, Info.class);
        try {
            // Both tables must now exist, and they start empty.
            assertEquals(0, db.countTable(Estate.class) + db.countTable(Info.class));

            Task task = new Task();
            task.setId(10L);
            task.insert();
            // PGO 3 is stored but never linked to the task, so the task lists only two PGOs.
            PGO first = pgo(1), second = pgo(2);
            pgo(3);
            new PGOTask(task, first).insert();
            new PGOTask(task, second).insert();
            load(100, first, "C1", null);
            load(101, first, null, "AB");
            load(102, second, "C3", null);

            List<PGO> pgos = PGOTask.getPGOForTask(task).findList();
            assertEquals(2, pgos.size());

            // pgo_id is matched by passing the PGO object itself; PGO 1 has loads 100 and 101.
            SmartCursor loads = ((Select) ((Select) Select.select(Load.class)
                    .whereEqual("task_id", task.getId()))
                    .whereEqual("pgo_id", first))
                    .findCursor();
            assertEquals(2, loads.getCount());
            loads.close();

            PGO stored = new PGO();
            stored.setId(1L);
            assertTrue(stored.fetch());
            // refreshLoadCount writes the counts to the row. Re-reading into a new object proves
            // they were stored: 2 loads, only one of which (C1) has a code.
            stored.refreshLoadCount();
            PGO reread = new PGO();
            reread.setId(1L);
            reread.fetch();
            assertEquals(Integer.valueOf(2), reread.getLoads());
            assertEquals(Integer.valueOf(1), reread.getLoadsWithCode());
            assertEquals("Street 1", reread.toString());

            // the filter screen's scanned-tag query: Load is the second join, alias ptr2
            List<PGO> tagged = PGOTask.getPGOForTask(task).join(
                    Select.select(Load.class).where("rfid_1 = 'AB' OR ptr2.rfid_2 = 'AB'"), "LD")
                    .groupBy("id", "tmp_id").findList();
            assertEquals(1, tagged.size());
            assertEquals(Long.valueOf(1), tagged.get(0).getId());

            // Tasks are marked deleted through the is_deleted flag, not removed, so a query on
            // is_deleted = false finds none.
            Update.update(Task.class).set("is_deleted", true).update();
            assertEquals(0, Select.select(Task.class).whereEqual("is_deleted", false).findList().size());
        } finally {
            db.close();
        }
    }
}
