package pl.ralririo.pgo.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.PGOFilter;
import pl.ralririo.pgo.models.PGOFilterAdvanced;
import pl.ralririo.pgo.database.newdatabase.DatabaseUpdater;
import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.models.databasemodels.Estate;
import pl.ralririo.pgo.models.databasemodels.Info;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.models.databasemodels.PGOTask;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.requests.GetConfigurationRequest;
import pl.ralririo.pgo.requests.GetDictionaryRequest;
import pl.ralririo.pgo.requests.GetLoadRequest;
import pl.ralririo.pgo.requests.GetPGODeclarations;
import pl.ralririo.pgo.requests.GetPGORequest;
import pl.ralririo.pgo.requests.GetTaskPGO;
import pl.ralririo.pgo.requests.GetTasks;
import pl.ralririo.pgo.results.CfgResult;
import pl.ralririo.pgo.results.DeclarationGetResult;
import pl.ralririo.pgo.results.DictionaryResult;
import pl.ralririo.pgo.results.GetCapitaPanelAutoLoginResult;
import pl.ralririo.pgo.results.GetPGOEstatesResult;
import pl.ralririo.pgo.results.GetTasksResult;
import pl.ralririo.pgo.results.Result;

@RunWith(RobolectricTestRunner.class)
public class SoapReadTest extends StandInServerBase {

    private SmartDatabase database;

    /** The app's database, opened as ThisApplication opens it. */
    @Before
    public void openDatabase() {
        database = SmartDatabase.open(context, "new_app_db11.db", DatabaseUpdater.class, 8, "",
                PGO.class, Load.class, Task.class, PGOTask.class, Estate.class, Info.class);
    }

    @After
    public void closeDatabase() {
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
        DictionaryResult result = send(new GetDictionaryRequest(uid, Dictionary.Type.CONTAINERS));
        assertEquals(3, result.dictionary_list.size());
        assertEquals("240 l bin", result.dictionary_list.get(1).value);
        assertEquals(Long.valueOf(2), result.dictionary_list.get(1).id);
        DictionaryResult unknown = send(new GetDictionaryRequest(uid, 99));
        assertEquals(Result.Code.STATUS_ERR_PARAM, unknown.resultCode());
        assertNull(unknown.dictionary_list);
    }

    @Test
    public void declarations() {
        DeclarationGetResult result = send(new GetPGODeclarations(login(), 101L, null));
        assertEquals(2, result.declarations.size());
        assertEquals(Long.valueOf(701), result.declarations.get(0).declarationID);
        assertEquals(Long.valueOf(1), result.declarations.get(0).containerTypeID);
        assertEquals("Oak Street", result.declarations.get(0).address.street);
    }

    @Test
    public void tasksReplaceTheStoredOnes() {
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
    public void estatesOfAPgoAreSynced() {
        PGO pgo = new PGO();
        pgo.setId(101L);
        pgo.insert();
        GetPGOEstatesResult.syncEstates(context, login(), pgo);
        List<Estate> estates = Select.select(Estate.class).whereEqual("is_deleted", false).findList();
        assertEquals(2, estates.size());
        assertEquals("Oak Street 5A", estates.get(0).getName());
        assertEquals("EST-901", estates.get(0).getIdentifier());
    }

    @Test
    public void panelUrlOfAnEstate() {
        Estate estate = new Estate();
        estate.setId(901);
        String url = GetCapitaPanelAutoLoginResult.getUrl(context, login(), estate);
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/panel?estate=901&"));
    }

    // GetPGO, GetLoad and GetTaskPGO are checked on the response tree that PGOGetResult and
    // LoadResult parse: those two stay out of the build until the activities are in (PGOGet and
    // LoadGet read StocktakingRoadsActivity.TASK_ID).

    @Test
    public void pgoFilteredAndPaged() throws Exception {
        PGOFilter filter = new PGOFilter();
        filter.advanced = new PGOFilterAdvanced();
        filter.advanced.address = new Address();
        filter.advanced.address.city = "gdansk";
        SoapObject result = pgoResult(new GetPGORequest(login(), 1, 2, filter));
        assertEquals("3", result.getAttributeSafelyAsString("total_records"));
        assertEquals("2", result.getAttributeSafelyAsString("pages_count"));
        SoapObject list = (SoapObject) result.getPropertySafely("PGOList");
        assertEquals(1, list.getPropertyCount());
        assertEquals("201", ((SoapObject) list.getProperty(0)).getAttributeSafelyAsString("tmp_id"));
    }

    @Test
    public void loadsOfAPgo() throws Exception {
        SoapObject result = (SoapObject) new SoapManager(context)
                .call(new GetLoadRequest(login(), 101L, null)).getPropertySafely("LoadResult");
        SoapObject loads = (SoapObject) result.getPropertySafely("LoadList");
        assertEquals(2, loads.getPropertyCount());
        SoapObject load = (SoapObject) loads.getProperty(0);
        assertEquals("K1001", load.getPrimitivePropertySafelyAsString("code"));
        assertEquals("54.3521", ((SoapObject) load.getPropertySafely("location")).getAttributeSafelyAsString("lat"));
        assertEquals("CL-7", ((SoapObject) result.getPropertySafely("LoadInfo")).getPrimitivePropertySafelyAsString("client_identifier"));
    }

    @Test
    public void routePgosCarryTheirLoads() throws Exception {
        SoapObject result = pgoResult(new GetTaskPGO(login(), 1L, 0));
        assertTrue(result.getAttributeSafelyAsString("sync_date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));
        SoapObject list = (SoapObject) result.getPropertySafely("PGOList");
        assertEquals(2, list.getPropertyCount());
        SoapObject loads = (SoapObject) ((SoapObject) list.getProperty(0)).getPropertySafely("LoadList");
        assertEquals("5002", ((SoapObject) loads.getProperty(1)).getAttributeSafelyAsString("comm_id"));
        // route 3 is another user's
        assertEquals(String.valueOf(Result.Code.STATUS_ERR_PARAM),
                pgoResult(new GetTaskPGO(login(), 3L, 0)).getPrimitivePropertySafelyAsString("status"));
    }

    private SoapObject pgoResult(pl.ralririo.pgo.requests.Request request) throws Exception {
        return (SoapObject) new SoapManager(context).call(request).getPropertySafely("PGOResult");
    }
}
