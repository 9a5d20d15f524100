/*
 * Runs TerytService's import the way the app's start does, first against the bundled database and
 * then with an older stored stamp, so that the TERC, SIMC and ULIC assets are parsed into the
 * Province, District, Commune, City and Street tables. It then checks the stored stamp, the
 * downloaded flag and each table's sorted contents, and confirms the PGO list opens the add-PGO
 * screen once the addresses are present.
 */
package pl.ralririo.pgo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.activities.AddPGOActivity;
import pl.ralririo.pgo.activities.PGOListActivity;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.teryt.DOMTerytParser;
import pl.ralririo.pgo.teryt.Province;
import pl.ralririo.pgo.utils.Preferences;

/** The TERYT import the app's start runs: the TERC, SIMC and ULIC assets into the address tables. */
@RunWith(RobolectricTestRunner.class)
public class TerytServiceTest {

    /**
     * Reads one column from every row, sorted by that same column so the expected lists can be
     * written in a fixed order.
     */
    private static List<String> column(DatabaseManager db, String table, String column) {
        List<String> values = new ArrayList<>();
        Cursor c = db.query(table, new String[]{column}, null, null, column);
        while (c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    @Test
    public void aNewStampIsImportedBeforeAPgoCanBeAdded() {
        AppDevice.prepare();
        Application app = RuntimeEnvironment.getApplication();
        Preferences prefs = new Preferences(app);
        DatabaseManager db = new DatabaseManager(app);
        // The same start intent is handed to two separate service instances; onHandleIntent is
        // called directly so the work runs synchronously.
        Intent start = AppDevice.startedService(TerytService.class);

        // first run: the bundled database holds this stamp's rows
        Robolectric.buildService(TerytService.class, start).create().get().onHandleIntent(start);
        assertEquals("2024-01-01", prefs.getString("teryt_date"));

        // a later start that finds another stamp than the one stored imports the assets
        prefs.set("teryt_date", "2023-01-01");
        // A row outside the assets is added so the later checks show the import replaced the
        // table's contents instead of merging with them.
        db.insert(new Province(99, "stale", new SparseArray<>()));
        Robolectric.buildService(TerytService.class, start).create().get().onHandleIntent(start);

        assertEquals("2024-01-01", prefs.getString("teryt_date"));
        assertTrue(prefs.getBoolean("dictionary_teryt_downloaded"));
        // Only the two provinces from the assets are left, and the stale one is gone.
        assertEquals(List.of("mazowieckie", "pomorskie"), column(db, "Province", "name"));
        assertEquals(List.of("gdańsk", "gdański", "warszawa"), column(db, "District", "name"));
        assertEquals(List.of("Cedry Wielkie", "Gdańsk", "Pruszcz Gdański", "Warszawa"), column(db, "Commune", "name"));
        assertEquals(List.of("0165030", "0918123", "0933016", "0934908"), column(db, "City", "symbol"));
        assertEquals(List.of("al. Grunwaldzka", "ul. Długa", "ul. Grunwaldzka", "ul. Marszałkowska", "ul. Mickiewicza Adama"),
                column(db, "Street", "name"));
        // Once the import is done, the parser's current set matches its full set.
        assertEquals(DOMTerytParser.getAll(), DOMTerytParser.getNow());

        // the PGO list lets a PGO be added once the addresses are in
        PGOListActivity list = Robolectric.setupActivity(PGOListActivity.class);
        // Clears activities started during setup, so the next one seen is the one the click
        // starts.
        shadowOf(list).clearNextStartedActivities();
        list.findViewById(R.id.pgolist_add).performClick();
        assertEquals(AddPGOActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
