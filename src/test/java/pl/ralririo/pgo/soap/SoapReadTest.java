package pl.ralririo.pgo.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.database.newdatabase.DatabaseUpdater;
import pl.ralririo.pgo.models.databasemodels.Estate;
import pl.ralririo.pgo.models.databasemodels.Info;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.models.databasemodels.PGOTask;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.requests.GetConfigurationRequest;
import pl.ralririo.pgo.requests.GetDictionaryRequest;
import pl.ralririo.pgo.requests.GetLoadRequest;
import pl.ralririo.pgo.requests.GetTasks;
import pl.ralririo.pgo.results.CfgResult;
import pl.ralririo.pgo.results.DictionaryResult;
import pl.ralririo.pgo.results.GetTasksResult;
import pl.ralririo.pgo.results.LoadResult;
import pl.ralririo.pgo.results.Result;

@RunWith(RobolectricTestRunner.class)
public class SoapReadTest extends StandInServerBase {

    private SmartDatabase database;

    /** The app's database, opened as ThisApplication opens it. */
    @Before
    public void openDatabase() {
        // Uses the same file name, updater class, version 8 and model classes, so the Task rows
        // inserted and selected in the tests go to these tables.
        database = SmartDatabase.open(context, "new_app_db11.db", DatabaseUpdater.class, 8, "",
                PGO.class, Load.class, Task.class, PGOTask.class, Estate.class, Info.class);
    }

    @After
    public void closeDatabase() {
        // Closed after every test, so each test's @Before opens a handle of its own.
        database.close();
    }

    @Test
    public void configuration() {
        CfgResult result = send(new GetConfigurationRequest(login()));
        assertEquals(Result.Code.STATUS_OK, result.resultCode());
        assertEquals(Integer.valueOf(120), result.user_position_frequency);
        assertEquals(Boolean.TRUE, result.cp_auto_login);
        assertEquals(Integer.valueOf(10), result.frequency_dic_id);
    }

    @Test
    public void dictionaryAndUnknownDictionary() {
        String uid = login();
        // The CONTAINERS dictionary is expected to hold three entries, the second being "240 l
        // bin" with id 2.
        DictionaryResult result = send(new GetDictionaryRequest(uid, Dictionary.Type.CONTAINERS));
        assertEquals(3, result.dictionary_list.size());
        assertEquals("240 l bin", result.dictionary_list.get(1).value);
        assertEquals(Long.valueOf(2), result.dictionary_list.get(1).id);
        // A type number the server does not know must be refused with STATUS_ERR_PARAM and leave
        // the list null.
        DictionaryResult unknown = send(new GetDictionaryRequest(uid, 99));
        assertEquals(Result.Code.STATUS_ERR_PARAM, unknown.resultCode());
        assertNull(unknown.dictionary_list);
    }

    @Test
    public void tasksReplaceTheStoredOnes() {
        // Stored before the request. Afterwards exactly two not-deleted rows are expected, headed
        // by Route North, so this row must not be counted among them.
        Task old = new Task();
        old.setId(99L);
        old.setName("Old route");
        old.insert();
        GetTasksResult result = send(new GetTasks(login()));
        assertEquals(Result.Code.STATUS_OK, result.resultCode());
        List<Task> tasks = Select.select(Task.class).whereEqual("is_deleted", false).findList();
        assertEquals(2, tasks.size());
        assertEquals("Route North", tasks.get(0).getName());
        assertEquals("2024-05-06", tasks.get(0).getData());
    }

    @Test
    public void loadsOfAPgo() {
        LoadResult result = send(new GetLoadRequest(login(), 101L, null));
        assertEquals(2, result.load_list.size());
        LoadGet load = result.load_list.get(0);
        assertEquals("K1001", load.code);
        assertEquals(Long.valueOf(5001), load.comm_id);
        // A delta of 0 means the latitude must match exactly.
        assertEquals(54.3521, load.location.lat, 0);
        assertEquals("CL-7", result.loadInfo.getClientIdentifier());
    }
}
