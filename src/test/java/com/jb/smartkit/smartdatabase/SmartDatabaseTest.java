package com.jb.smartkit.smartdatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.annotations.datasmart.Version;
import com.jb.smartkit.smartdatabase.database.Limit;
import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartCursor;
import com.jb.smartkit.smartdatabase.database.SmartDatabase;
import com.jb.smartkit.smartdatabase.database.SmartModel;
import com.jb.smartkit.smartdatabase.database.Table;
import com.jb.smartkit.smartdatabase.database.Update;
import com.jb.smartkit.smartdatabase.directories.Directories;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SmartDatabaseTest {

    @TableName("Owner")
    public static class Owner extends SmartModel {
        @Column(value = "id", primaryKey = true)
        Long id;
        @Column("name")
        String name;
        @Column("created")
        Date created;
        @Column("active")
        boolean active;
        @Column("weight")
        Double weight;

        Owner() {
        }

        Owner(Long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Item extends SmartModel {
        @Column(value = "id", primaryKey = true)
        long id;
        @Column("code")
        String code;
        @Column("count")
        int count;
        @Column("owner_id")
        Owner owner;

        Item() {
        }

        Item(long id, String code, int count, Owner owner) {
            this.id = id;
            this.code = code;
            this.count = count;
            this.owner = owner;
        }
    }

    public static class Updater {
        @Version(2)
        public String createItem() {
            return Table.DATABASE_TABLES_CACHE.get(Item.class).create();
        }

        @Version(3)
        public String addWeight() {
            return "ALTER TABLE Owner ADD COLUMN weight REAL";
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private SmartDatabase db;

    @After
    public void close() {
        if (db != null)
            db.close();
    }

    private SmartDatabase open() {
        return db = SmartDatabase.open(context, "test.db", Updater.class, 3, "", Owner.class, Item.class);
    }

    private Owner owner;
    private Owner other;

    private void fill() {
        open();
        owner = new Owner(1L, "Ann");
        other = new Owner(2L, "Bob");
        new Item(1, "a1", 3, owner).insert();
        new Item(2, "a2", 1, owner).insert();
        new Item(3, "b3", 2, owner).insert();
        new Item(4, "a4", 5, other).insert();
    }

    private static boolean hasColumn(SmartDatabase db, String table, String column) {
        Cursor c = db.getDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean found = false;
        while (c.moveToNext())
            found |= c.getString(1).equals(column);
        c.close();
        return found;
    }

    @Test
    public void openCreatesTablesAndRunsEveryUpgradeStep() {
        // a version 1 file: Owner without weight, no Item
        File file = context.getDatabasePath("up.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Owner (id INTEGER PRIMARY KEY, name TEXT, created INTEGER, active INTEGER)");
        old.setVersion(1);
        old.close();

        db = SmartDatabase.open(context, "up.db", Updater.class, 3, "", Owner.class, Item.class);
        assertTrue(hasColumn(db, "Item", "owner_id"));
        assertTrue(hasColumn(db, "Owner", "weight"));
        assertTrue(new Item(1, "x", 1, new Owner(7L, "Cid")).insert());
        assertEquals(1, db.countTable(Owner.class));
    }

    @Test
    public void selectWithWhereOrderGroupLimitAndJoin() {
        fill();
        List<Item> items = Select.select(Item.class).whereEqual("owner_id", owner).whereGrater("count", 1)
                .orderBy("count").limit(new Limit(2)).findList();
        assertEquals(Arrays.asList(3L, 1L), Arrays.asList(items.get(0).id, items.get(1).id));
        assertEquals(owner.id, items.get(0).owner.id);

        SmartCursor groups = Select.select(Item.class).groupBy("owner_id").findCursor();
        assertEquals(2, groups.getCount());
        groups.close();

        // the joined query's own where is rendered with its alias ("ptr1.id > 2", not an ambiguous "id")
        Select<Owner> join = Select.select(Owner.class)
                .join(Select.select(Item.class).whereLike("code", "b").whereGrater("id", 2), "I").groupBy("id");
        List<Owner> owners = join.findList();
        assertEquals(1, owners.size());
        assertEquals("Ann", owners.get(0).name);

        Select.QueryPacket<Owner> row = join.findListWithJoin().get(0);
        Item joined = row.getJoinObject(join.getJoinIndex("I"));
        assertEquals("b3", joined.code);
        assertEquals("Ann", row.getMainObject().name);
    }

    @Test
    public void bulkUpdateChangesOnlyMatchingRows() {
        fill();
        int changed = Update.update(Item.class).whereEqual("owner_id", owner).set("code", "it's").update();
        assertEquals(3, changed);
        assertEquals(3, db.countWhere(Item.class, "code = 'it''s'"));
        assertEquals("a4", Select.select(Item.class).whereEqual("owner_id", other).findList().get(0).code);
    }

    @Test
    public void insertIsAnUpsertAndDeleteAndFetchGoByKey() {
        open();
        Owner o = new Owner(null, "Ann");
        assertTrue(o.insert());
        Long id = o.id;
        o.name = "Anna";
        o.active = true;
        assertTrue(o.insert());
        assertEquals(1, db.countTable(Owner.class));

        Owner loaded = new Owner(id, null);
        assertTrue(loaded.fetch());
        assertEquals("Anna", loaded.name);
        assertTrue(loaded.active);

        assertTrue(loaded.delete());
        assertFalse(new Owner(id, null).fetch());
        assertFalse(db.exists(Owner.class, "id = " + id));
    }

    @Test
    public void cursorReadsTypedValues() {
        open();
        Owner o = new Owner(5L, "Ann");
        o.created = new Date(1000);
        o.active = true;
        o.insert();
        new Item(9, null, 4, o).insert();

        SmartCursor c = Select.select(Owner.class).findCursor();
        assertTrue(c.moveToFirst());
        assertEquals(5L, c.getLong("id"));
        assertEquals(new Date(1000), c.getDate("created"));
        assertTrue(c.getBoolean("active"));
        assertNull(c.getDoubleO("weight"));
        assertEquals("Ann", c.getString("name"));
        c.close();

        SmartCursor items = Select.select(Item.class).findCursor();
        items.moveToFirst();
        assertNull(items.getString("code"));
        assertEquals(4, items.getInt("count"));
        Owner ref = items.getReferenceWithoutData("owner_id", 0);
        assertEquals(Long.valueOf(5), ref.id);
        assertTrue(ref.isInDatabase());
        items.close();
    }

    @Test
    public void sendsModelsAsJsonToAnHttpEndpoint() throws Exception {
        open();
        final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(2);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            bodies.add(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
            final AtomicReference<Boolean> result = new AtomicReference<>();
            Owner o = new Owner(3L, "Ann");
            db.sendInBackground(url, result::set, new Item(1, "c", 2, o));
            JSONObject one = new JSONObject(bodies.poll(5, TimeUnit.SECONDS));
            assertEquals("c", one.getString("code"));
            assertEquals(3, one.getLong("owner_id"));
            for (int i = 0; i < 50 && result.get() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Boolean.TRUE, result.get());

            db.sendInBackground(url, null, o, new Owner(4L, "Bob"));
            JSONArray many = new JSONArray(bodies.poll(5, TimeUnit.SECONDS));
            assertEquals("Bob", many.getJSONObject(1).getString("name"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void directoriesMakeFoldersCopyAssetsAndResolvePaths() throws Exception {
        Directories dirs = Directories.getInstance(context, new Object[]{"photos"});
        File photos = new File(dirs.getApplicationDir(), "photos");
        assertTrue(photos.isDirectory());

        String asset = "images/android-logo-mask.png";
        dirs.copyFileFromAssets(asset, "logo.png", "photos");
        assertArrayEquals(IOUtils.toByteArray(context.getAssets().open(asset)),
                IOUtils.toByteArray(new FileInputStream(dirs.getPath("logo.png", "photos"))));

        assertTrue(dirs.saveInputStream(new ByteArrayInputStream(new byte[]{1, 2}), "a.bin", "docs"));
        assertEquals(2, dirs.getPath("a.bin", "docs").length());
        assertTrue(dirs.removeFile("a.bin", "docs"));
        assertFalse(dirs.getPath("a.bin", "docs").exists());
    }
}
