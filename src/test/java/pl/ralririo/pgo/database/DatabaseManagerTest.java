/*
 * Exercises DatabaseManager's SQLite tables directly: the upload buffers (PGOPut, LoadPut, NotePut
 * with its PhotoData rows), the Dictionary table and the TERYT address tables. Each test inserts
 * model objects, then reads them back through query with the column names the app's screens and
 * services use. Before each test, createDatabase runs on a fresh manager, so a test sees only its
 * own rows.
 */
package pl.ralririo.pgo.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.Misc;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.PGOPut;
import pl.ralririo.pgo.models.PhotoData;
import pl.ralririo.pgo.teryt.City;
import pl.ralririo.pgo.teryt.Commune;
import pl.ralririo.pgo.teryt.District;
import pl.ralririo.pgo.teryt.Province;
import pl.ralririo.pgo.teryt.Street;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // Must run before any insert or query so the tables exist.
        db.createDatabase();
    }

    @Test
    public void bufferedRowsAreReadBackAndDeletedAsUploadServiceDoes() {
        PGOPut pgo = new PGOPut();
        pgo.address = new Address();
        pgo.address.city = "Opole";
        pgo.location = new GpsCoordinates();
        pgo.location.lat = 50.67;
        pgo.pgoType = 7L;
        pgo.remove = false;
        // insert returns the new row id, so any positive value means the row was written.
        assertTrue(db.insert(pgo) > 0);

        LoadPut load = new LoadPut();
        load.pgo_id = 5L;
        load.task_id = 9L;
        load.type = 1;
        load.address = "Opole, Ozimska 1";
        assertTrue(db.insert(load) > 0);

        NotePut note = new NotePut();
        note.value = "full";
        note.login = "jan";
        note.firm = "f1";
        note.photo_list = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            PhotoData photo = new PhotoData();
            photo.name = name;
            photo.photo = new byte[]{1, 2, 3};
            note.photo_list.add(photo);
        }
        // The note's row id is kept because its photos point at it through note_put_id.
        long noteId = db.insert(note);
        assertTrue(noteId > 0);

        // Nested model fields map to flattened columns: address.city becomes address_city,
        // location.lat becomes location_lat and pgoType becomes type_id.
        Cursor c = db.query("PGOPut", new String[]{"_id", "address_city", "location_lat", "type_id", "remove"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Opole", c.getString(c.getColumnIndex("address_city")));
        assertEquals(50.67, c.getDouble(c.getColumnIndex("location_lat")), 0);
        assertEquals(7L, c.getLong(c.getColumnIndex("type_id")));
        // delete takes a table and a row id and reports success as a boolean, the same call
        // UploadService uses after a row is sent.
        assertTrue(db.delete("PGOPut", c.getLong(c.getColumnIndex("_id"))));
        // Only the one PGO was buffered, so there is no second row.
        assertFalse(c.moveToNext());
        c.close();

        c = db.query("LoadPut", new String[]{"_id", "pgo_id", "task_id", "type", "address", "comm_id"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(5L, c.getLong(c.getColumnIndex("pgo_id")));
        assertEquals(9L, c.getLong(c.getColumnIndex("task_id")));
        assertEquals(1, c.getInt(c.getColumnIndex("type")));
        assertEquals("Opole, Ozimska 1", c.getString(c.getColumnIndex("address")));
        // comm_id was never set on this load, so it is stored as SQL NULL rather than as 0.
        assertTrue(c.isNull(c.getColumnIndex("comm_id")));
        assertTrue(db.delete("LoadPut", c.getLong(c.getColumnIndex("_id"))));
        c.close();

        // sqlEscapeString quotes and escapes each value, so the login and firm go into the WHERE
        // text as string literals.
        String where = "login = " + DatabaseUtils.sqlEscapeString("jan") + " AND firm = " + DatabaseUtils.sqlEscapeString("f1");
        c = db.query("NotePut", new String[]{"_id", "value"}, where, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(noteId, c.getLong(c.getColumnIndex("_id")));
        assertEquals("full", c.getString(c.getColumnIndex("value")));
        // Each photo is a separate PhotoData row linked to its note by note_put_id; the two photos
        // give two rows, each with its blob kept byte for byte.
        Cursor photos = db.query("PhotoData", new String[]{"_id", "name", "photo", "note_put_id"}, "note_put_id = " + noteId, null, null);
        assertEquals(2, photos.getCount());
        assertTrue(photos.moveToFirst());
        assertArrayEquals(new byte[]{1, 2, 3}, photos.getBlob(photos.getColumnIndex("photo")));
        // Column 0 is _id by the projection order. The ids are collected before the cursor is
        // closed so the photos can be deleted after their note.
        ArrayList<Long> photoIds = new ArrayList<>();
        do {
            photoIds.add(photos.getLong(0));
        } while (photos.moveToNext());
        photos.close();
        assertTrue(db.delete("NotePut", noteId));
        for (Long photoId : photoIds)
            assertTrue(db.delete("PhotoData", photoId));
        c.close();

        // A null projection reads every column; after the deletes, all four buffer tables must be
        // empty.
        for (String table : new String[]{"PGOPut", "LoadPut", "NotePut", "PhotoData"}) {
            c = db.query(table, null, null, null, null);
            assertEquals(table, 0, c.getCount());
            c.close();
        }
    }

    @Test
    public void dictionaryEntriesAreQueriedByDictionaryIdAndCleared() {
        // Dictionary 3 gets two items and dictionary 4 gets one, so the filter on dictionary_id =
        // 3 must return exactly the first two.
        insertDictionary(3, 1L, "bin 120 l");
        insertDictionary(3, 2L, "bin 240 l");
        insertDictionary(4, 1L, "glass");

        Cursor c = db.query("Dictionary", new String[]{"_id", "item_id", "dictionary_id", "value"}, "dictionary_id = 3", null, null);
        Map<Long, String> containers = new HashMap<>();
        // Indexes 1 and 3 are item_id and value, by the projection order.
        while (c.moveToNext())
            containers.put(c.getLong(1), c.getString(3));
        c.close();
        Map<Long, String> expected = new HashMap<>();
        expected.put(1L, "bin 120 l");
        expected.put(2L, "bin 240 l");
        assertEquals(expected, containers);

        assertTrue(db.clear("Dictionary"));
    }

    @Test
    public void terytRowsAreLinkedByRowIdAndFoundAsThePgoScreensLookThemUp() {
        // The returned row id of each parent is passed to its child's insert, so the District and
        // Commune rows link by row id and not by TERYT code.
        long provinceId = db.insert(new Province(2, "DOLNOSLASKIE", new SparseArray<>()));
        long districtId = db.insert(new District(64, "Wroclaw", new SparseArray<>()), (int) provinceId);
        assertTrue(db.insert(new Commune(6401, "Wroclaw"), (int) districtId) > 0);
        // City and Street take TERYT codes and a symbol rather than a parent row id.
        assertTrue(db.insert(new City(2, 64, 1, "0986283", "Wroclaw")) > 0);
        assertTrue(db.insert(new Street(2, 64, 1, "0986283", "ul. Legnicka")) > 0);
        // a child without a stored parent is not written
        assertEquals(-1L, (long) db.insert(new District(65, "Orphan", new SparseArray<>()), 0));

        // COLLATE NOCASE lets the lower-case search find the upper-case stored name.
        Cursor c = db.query("Province", new String[]{"_id"}, "name = ? COLLATE NOCASE", new String[]{"dolnoslaskie"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(provinceId, c.getInt(0));
        c.close();
        c = db.query("District", new String[]{"_id", "name", "province_id"}, "province_id = " + provinceId, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // teryt_id holds the code 64 given to the District, separate from its row id.
        c = db.query("District", new String[]{"_id", "teryt_id"}, "_id = " + districtId, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(64, c.getInt(1));
        c.close();
        // The % wildcards on both sides let a fragment of the name match, as an address search
        // does.
        c = db.query("City", new String[]{"symbol"}, "name LIKE ? ", new String[]{"%wroc%"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("0986283", c.getString(0));
        c.close();

        // Tables are cleared from Street up to Province, and clear must report success for each
        // one.
        for (String table : new String[]{"Street", "City", "Commune", "District", "Province"})
            assertTrue(table, db.clear(table));
    }

    /**
     * The dictionary id comes from misc.dictionary_type and the item id from id.
     */
    private void insertDictionary(int dictionaryId, Long itemId, String value) {
        Dictionary item = new Dictionary();
        item.misc = new Misc();
        item.misc.dictionary_type = dictionaryId;
        item.id = itemId;
        item.value = value;
        assertTrue(db.insert(item) > 0);
    }
}
