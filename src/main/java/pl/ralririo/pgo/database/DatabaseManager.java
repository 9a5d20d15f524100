/*
 * Manages the app's local SQLite database, which ships as a prebuilt file in the assets and is
 * copied into the app's databases directory the first time it is needed. The constructor fixes the
 * file path, and createDatabase and copyDatabase put the asset in place. After that, query, clear,
 * delete and the insert overloads read and write the tables named in DatabaseContract. Every
 * method reopens the shared myDataBase handle with getWritableDatabase; the write methods close it
 * again before returning, while query leaves it open for the cursor it returns. Inserting a
 * NotePut also inserts its photos, keyed by the new note row's _id.
 */
package pl.ralririo.pgo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.database.DatabaseContract.*;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.PGOPut;
import pl.ralririo.pgo.models.PhotoData;
import pl.ralririo.pgo.teryt.City;
import pl.ralririo.pgo.teryt.Commune;
import pl.ralririo.pgo.teryt.District;
import pl.ralririo.pgo.teryt.Province;
import pl.ralririo.pgo.teryt.Street;

/**
 * The class extends SQLiteOpenHelper to obtain connections. The tables and their data come from
 * the copied asset file rather than from SQL run in onCreate.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * This connection field is shared by all methods. Each operation reassigns it from
     * getWritableDatabase, and every write method closes it before returning, so its value between
     * calls is not to be relied on.
     */
    private SQLiteDatabase myDataBase;

    /**
     * When true, each query, clear, delete and insert writes a Log.d line with its arguments and
     * outcome. It starts false, and this class never sets it.
     */
    private Boolean isDebug = false;

    private final Context mContext;

    /**
     * This name is used three ways: as the helper's database name, as the asset file to copy, and
     * as the file name under DB_PATH. All three uses must stay identical.
     */
    public static final String DB_NAME = "pgodb.sqlite";

    /**
     * Because this field is static, the path set by the most recent constructor call is shared by
     * every instance. It ends with a slash so that DB_NAME can be appended directly.
     */
    public static String DB_PATH = "";

    public DatabaseManager(Context context) {
        // Passes schema version 4 to the helper. Since onUpgrade does nothing, raising this number
        // leaves an existing database file unchanged.
        super(context, DB_NAME, null, 4);
        if (Build.VERSION.SDK_INT >= 4.2)
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        else
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        // The context is kept so that copyDatabase can open the asset.
        this.mContext = context;
    }

    /**
     * Copies the bundled database only when no file exists at DB_PATH + DB_NAME, so an existing
     * file and the rows written into it are kept across calls.
     */
    public void createDatabase() throws IOException {

        //If the database does not exist, copy it from the assets.

        boolean mDataBaseExist = checkDataBase();
        if (!mDataBaseExist) {
            // Opening and then closing a writable database first lets the helper create its
            // databases directory and file. copyDatabase then overwrites that file with the asset.
            this.getWritableDatabase();
            this.close();
            try {
                //Copy the database from assets
                copyDatabase();
            } catch (IOException mIOException) {
                // A copy failure is rethrown as an unchecked Error with a fixed message. This
                // means it reaches callers even through onCreate's IOException handler.
                throw new Error("ErrorCopyingDatabase");
            }
        }
    }

    //Check that the database file exists in DB_PATH
    private boolean checkDataBase() {
        // Only the file's presence is checked; its contents and schema are not inspected.
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    //Copy the database from assets
    public void copyDatabase() throws IOException {
        // Streams the asset named DB_NAME over the file at DB_PATH + DB_NAME, replacing whatever
        // was there before.
        InputStream mInput = mContext.getAssets().open(DB_NAME);
        String outFileName = DB_PATH + DB_NAME;
        OutputStream mOutput = new FileOutputStream(outFileName);
        byte[] mBuffer = new byte[8192];
        int mLength;
        // The copy runs in 8 KB chunks. A 20000-byte asset is read as 8192, 8192 and 3616 bytes,
        // and the loop stops when read returns -1 at the end of the stream.
        while ((mLength = mInput.read(mBuffer)) > 0)
            mOutput.write(mBuffer, 0, mLength);
        // Flushing before closing makes sure the last chunk is written to the file before the
        // helper opens it.
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            createDatabase();
        } catch (IOException mIOException) {
            mIOException.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // queries
    public Cursor query(String table, String[] sel, String where, String[] selArg, String sort) {
        Cursor cursor;
        SQLiteQueryBuilder rawQuery;
        myDataBase = this.getWritableDatabase();
        rawQuery = new SQLiteQueryBuilder();
        String TABLE_NAME = table;
        rawQuery.setTables(TABLE_NAME);
        if (isDebug)
            Log.d(this.getClass().getSimpleName(), String.format("QUERY: table = %s, projection = %s, selection = %s, selectionArgs = %s, sortOrder = %s", table, sel, where, selArg, sort));
        cursor = rawQuery.query(myDataBase, sel, where, selArg, null, null, sort);
        // In debug mode, getCount forces the query to run in order to count its rows.
        if (isDebug)
            Log.d(this.getClass().getSimpleName(), "QUERY RETURNED " + cursor.getCount() + " ROWS");
        return cursor;
    }

    // delete all table contents
    public boolean clear(String tableName) {
        myDataBase = this.getWritableDatabase();
        try {
            createDatabase();
        } catch (IOException mIOException) {
            mIOException.printStackTrace();
        }
        // A DELETE without a WHERE clause removes all rows but keeps the table and its columns.
        myDataBase.execSQL("DELETE FROM " + tableName);
        Cursor cursor = this.query(tableName, null, null, null, null);
        if (isDebug)
            if (!cursor.moveToFirst())
                Log.d(this.getClass().getSimpleName(), String.format("CLEARED: table = %s", tableName));
            else
                Log.d(this.getClass().getSimpleName(), "CLEAR FAILED");
        // A cursor with no first row means the table is empty, so true signals success; any
        // remaining row gives false.
        boolean result = !cursor.moveToFirst();
        myDataBase.close();
        return result;
    }

    /**
     * Deletes the row whose _id equals itemId, then queries for that _id again and returns true
     * when nothing is found. Deleting an id that was never present also returns true, because the
     * follow-up query finds no row in that case either.
     */
    public boolean delete(String tableName, Long itemId) {
        myDataBase = this.getWritableDatabase();
        myDataBase.execSQL("DELETE FROM " + tableName + " WHERE _id = " + itemId);
        // DictionaryTable.ID is "_id", the same key column that every table class in
        // DatabaseContract declares. This lets the check work for any table passed in.
        Cursor cursor = this.query(tableName, new String[]{DictionaryTable.ID}, DictionaryTable.ID + " = " + itemId, null, null);
        if (isDebug)
            if (!cursor.moveToFirst())
                Log.d(this.getClass().getSimpleName(), String.format("DELETED: table = %s, _id = %s", tableName, itemId));
            else
                Log.d(this.getClass().getSimpleName(), "DELETE FAILED");
        boolean result = !cursor.moveToFirst();
        myDataBase.close();
        return result;
    }

    // insert

    public Long insert(Province item) {
        // Rejects a null item or a non-positive TERYT id with -1 before opening the database.
        // Otherwise it returns the new _id, or -1 when SQLiteDatabase.insert fails, for example on
        // a constraint violation.
        if (item == null || item.id <= 0)
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(ProvinceTable.TERYT_ID, item.id);
        itemObject.put(ProvinceTable.NAME, item.name);
        Long rowId = myDataBase.insert(Table.PROVINCE, null, itemObject);
        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED PROVINCE: _id = %s, teryt_id = %s, name = %s", rowId, item.id, item.name));
            else
                Log.d(this.getClass().getSimpleName(), "PROVINCE INSERT FAILED");
        myDataBase.close();
        return rowId;
    }

    /**
     * Applies the same checks as the province insert, plus a positive province_id that is stored
     * as the district's parent link. A null province_id returns -1 without unboxing, because the
     * null test comes first in the || chain.
     */
    public Long insert(District item, Integer province_id) {
        if (item == null || item.id <= 0 || province_id == null || province_id <=0)
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(DistrictTable.TERYT_ID, item.id);
        itemObject.put(DistrictTable.NAME, item.name);
        itemObject.put(DistrictTable.PROVINCE_ID, province_id);
        Long rowId = myDataBase.insert(Table.DISTRICT, null, itemObject);
        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED DISTRICT: _id = %s, teryt_id = %s, name = %s, province_id = %s", rowId, item.id, item.name, province_id));
            else
                Log.d(this.getClass().getSimpleName(), "DISTRICT INSERT FAILED");
        myDataBase.close();
        return rowId;
    }

    /**
     * Mirrors the district insert one level down, storing district_id as the commune's parent link
     * under the same null-then-positive checks.
     */
    public Long insert(Commune item, Integer district_id) {
        if (item == null || item.id <= 0 || district_id == null || district_id <=0)
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(CommuneTable.TERYT_ID, item.id);
        itemObject.put(CommuneTable.NAME, item.name);
        itemObject.put(CommuneTable.DISTRICT_ID, district_id);
        Long rowId = myDataBase.insert(Table.COMMUNE, null, itemObject);
        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED COMMUNE: _id = %s, teryt_id = %s, name = %s, district_id = %s", rowId, item.id, item.name, district_id));
            else
                Log.d(this.getClass().getSimpleName(), "COMMUNE INSERT FAILED");
        myDataBase.close();
        return rowId;
    }

    /**
     * A city is accepted only when all three parent TERYT ids are positive. Symbol and name are
     * stored without checks, so a null name is written as NULL.
     */
    public Long insert(City item) {
        if (item == null || item.province_id <= 0 || item.district_id <= 0 || item.commune_id <= 0)
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(CityTable.PROVINCE_TERYT_ID, item.province_id);
        itemObject.put(CityTable.DISTRICT_TERYT_ID, item.district_id);
        itemObject.put(CityTable.COMMUNE_TERYT_ID, item.commune_id);
        itemObject.put(CityTable.SYMBOL, item.symbol);
        itemObject.put(CityTable.NAME, item.name);
        Long rowId = myDataBase.insert(Table.CITY, null, itemObject);
        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED CITY: _id = %s, province_id = %s, district_id = %s, commune_id = %s, symbol = %s, name = %s", rowId, item.province_id, item.district_id, item.commune_id, item.symbol, item.name));
            else
                Log.d(this.getClass().getSimpleName(), "CITY INSERT FAILED");
        myDataBase.close();
        return rowId;
    }

    /**
     * Streets also need a non-empty city_symbol, checked with TextUtils.isEmpty, so both null and
     * "" give -1. The row's name column receives fullName.
     */
    public Long insert(Street item) {
        if (item == null || item.province_id <= 0 || item.district_id <= 0 || item.commune_id <= 0 || TextUtils.isEmpty(item.city_symbol))
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(StreetTable.PROVINCE_TERYT_ID, item.province_id);
        itemObject.put(StreetTable.DISTRICT_TERYT_ID, item.district_id);
        itemObject.put(StreetTable.COMMUNE_TERYT_ID, item.commune_id);
        itemObject.put(StreetTable.CITY_SYMBOL, item.city_symbol);
        itemObject.put(StreetTable.NAME, item.fullName);
        Long rowId = myDataBase.insert(Table.STREET, null, itemObject);
        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED STREET: _id = %s, province_id = %s, district_id = %s, commune_id = %s, city_symbol = %s, name = %s", rowId, item.province_id, item.district_id, item.commune_id, item.city_symbol, item.fullName));
            else
                Log.d(this.getClass().getSimpleName(), "STREET INSERT FAILED");
        myDataBase.close();
        return rowId;
    }

    /**
     * Only a null item is rejected. item.misc is dereferenced without a check, so it must be set;
     * its dictionary_type becomes dictionary_id, and item.id becomes item_id.
     */
    public Long insert(Dictionary item) {
        if (item == null)
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(DictionaryTable.DICTIONARY_ID, item.misc.dictionary_type);
        itemObject.put(DictionaryTable.ITEM_ID, item.id);
        itemObject.put(DictionaryTable.VALUE, item.value);
        Long rowId = myDataBase.insert(Table.DICTIONARY, null, itemObject);
        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED DICTIONARY: _id = %s, dictionary_id = %s, item_id = %s, value = %s", rowId, item.id, item.misc.dictionary_type, item.value));
            else
                Log.d(this.getClass().getSimpleName(), "DICTIONARY INSERT FAILED");
        myDataBase.close();
        return rowId;
    }

    /**
     * Flattens a PGOPut into one row. The address and location groups are written only when
     * present, so a missing address leaves all eight address_* columns out of the insert and they
     * take the table's defaults.
     */
    public Long insert(PGOPut item) {
        if (item == null)
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(PGOTable.PGO_ID, item.id);
        if (item.address != null) {
            itemObject.put(PGOTable.ADDRESS_COUNTRY, item.address.country);
            itemObject.put(PGOTable.ADDRESS_PROVINCE, item.address.province);
            itemObject.put(PGOTable.ADDRESS_DISTRICT, item.address.district);
            itemObject.put(PGOTable.ADDRESS_COMMUNE, item.address.commune);
            itemObject.put(PGOTable.ADDRESS_CITY, item.address.city);
            itemObject.put(PGOTable.ADDRESS_ZIP, item.address.zip);
            itemObject.put(PGOTable.ADDRESS_STREET, item.address.street);
            itemObject.put(PGOTable.ADDRESS_HOUSE, item.address.house);
        }
        if (item.location != null) {
            itemObject.put(PGOTable.LOCATION_LAT, item.location.lat);
            itemObject.put(PGOTable.LOCATION_LON, item.location.lon);
        }
        itemObject.put(PGOTable.REMOVE, item.remove);
        itemObject.put(PGOTable.INVENTORY_DATE, item.inventory_date);
        itemObject.put(PGOTable.NAME, item.name);
        itemObject.put(PGOTable.DESCRIPTION, item.description);
        // Optional fields are added only when set: pgoType and clientId when non-null, and the two
        // identifiers only when non-empty. As a result, an identifier of "" is treated the same as
        // a missing one.
        if (item.pgoType != null)
            itemObject.put(PGOTable.PGO_TYPE, item.pgoType);
        itemObject.put(PGOTable.LOGIN, item.login);
        itemObject.put(PGOTable.FIRM, item.firm);
        if (StringUtils.isNotEmpty(item.clientIdentifier))
            itemObject.put(PGOTable.CLIENT_IDENTIFIER, item.clientIdentifier);
        if (StringUtils.isNotEmpty(item.pgoIdentifier))
            itemObject.put(PGOTable.PGO_IDENTIFIER, item.pgoIdentifier);
        if (item.clientId != null)
            itemObject.put(PGOTable.CLIENT_ID, item.clientId);
        Long rowId = myDataBase.insert(Table.PGO, null, itemObject);
        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED PGO: _id = %s, pgo_id = %s, " +
                        "address_country = %s, address_province = %s, address_district = %s, address_commune = %s, " +
                        "address_city = %s, address_zip = %s, address_street = %s, address_house = %s, " +
                        "location_lat = %s, location_lon = %s, remove = %s, inventory_date = %s, name = %s, description = %s " +
                        "login = %s, firm = %s, pgo_identifier = %s, client_identifier = %s client_id = %s, ",
                        rowId,
                        item.id,
                        item.address == null ? null : item.address.country,
                        item.address == null ? null : item.address.province,
                        item.address == null ? null : item.address.district,
                        item.address == null ? null : item.address.commune,
                        item.address == null ? null : item.address.city,
                        item.address == null ? null : item.address.zip,
                        item.address == null ? null : item.address.street,
                        item.address == null ? null : item.address.house,
                        item.location == null ? null : item.location.lat,
                        item.location == null ? null : item.location.lon,
                        item.remove,
                        item.inventory_date,
                        item.name,
                        item.description,
                        item.login,
                        item.firm,
                        item.pgoIdentifier,
                        item.clientIdentifier,
                        item.clientId));
            else
                Log.d(this.getClass().getSimpleName(), "PGO INSERT FAILED");
        myDataBase.close();
        return rowId;
    }

    /**
     * Flattens a LoadPut into one row. Most fields are always written, including null ones, while
     * location, address, task_id, comm_id, freq_id and container_id are added only when present.
     */
    public Long insert(LoadPut item) {
        if (item == null)
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(LoadTable.LOAD_ID, item.id);
        itemObject.put(LoadTable.PGO_ID, item.pgo_id);
        itemObject.put(LoadTable.PGO_TMP_ID, item.pgo_tmp_id);
        itemObject.put(LoadTable.CONTAINER_TYPE_ID, item.container_type_id);
        itemObject.put(LoadTable.WASTE_ID, item.waste_id);
        if (item.location != null) {
            itemObject.put(LoadTable.LOCATION_LAT, item.location.lat);
            itemObject.put(LoadTable.LOCATION_LON, item.location.lon);
        }
        itemObject.put(LoadTable.CODE, item.code);
        itemObject.put(LoadTable.RFID_1, item.rfid_1);
        itemObject.put(LoadTable.RFID_2, item.rfid_2);
        itemObject.put(LoadTable.REMOVE, item.remove);
        itemObject.put(LoadTable.INVENTORY_DATE, item.inventory_date);
        // frequency_id is always written here, whereas freq_id below is written only when
        // non-null; the two values go to different columns.
        itemObject.put(LoadTable.FREQUENCY_ID, item.frequency_id);
        itemObject.put(LoadTable.LOGIN, item.login);
        itemObject.put(LoadTable.FIRM, item.firm);
        itemObject.put(LoadTable.TYPE, item.type);
        // StringUtils.isEmpty is true for both null and "", so either value leaves the address
        // column out.
        if (!StringUtils.isEmpty(item.address))
            itemObject.put(LoadTable.ADDRESS, item.address);

        if (item.task_id != null) {
            itemObject.put(LoadTable.TASK_ID, item.task_id);
        }
        if (item.comm_id != null) {
            itemObject.put(LoadTable.COMM_ID, item.comm_id);
        }

        if (item.freq_id != null) {
            itemObject.put(LoadTable.FREQ_ID, item.freq_id);
        }

        if (!StringUtils.isEmpty(item.container_id)) {
            itemObject.put(LoadTable.CONTAINER_ID, item.container_id);
        }



        Long rowId = myDataBase.insert(Table.LOAD, null, itemObject);
        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED LOAD: _id = %s, load_id = %s, " +
                                "pgo_id = %s, pgo_tmp_id = %s, container_type_id = %s, waste_id = %s, " +
                                "location_lat = %s, location_lon = %s, code = %s, " +
                                "rfid_1 = %s, rfid_2 = %s, remove = %s, inventory_date = %s, container_id = %s, " +
                                "login = %s, firm = %s ",
                        rowId,
                        item.id,
                        item.pgo_id,
                        item.pgo_tmp_id,
                        item.container_type_id,
                        item.waste_id,
                        item.location == null ? null : item.location.lat,
                        item.location == null ? null : item.location.lon,
                        item.code,
                        item.rfid_1,
                        item.rfid_2,
                        item.remove,
                        item.inventory_date,
                        item.container_id,
                        item.login,
                        item.firm));
            else
                Log.d(this.getClass().getSimpleName(), "LOAD INSERT FAILED");
        myDataBase.close();
        return rowId;
    }

    /**
     * Inserts the note row first and then each of its photos, because every photo row needs the
     * note's new _id as note_put_id. For example, if the note gets _id 12, a list of three photos
     * yields three PhotoData rows with note_put_id 12. If the note insert returns -1, each photo
     * insert returns -1 without writing anything.
     */
    public Long insert(NotePut item) {
        if (item == null)
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(NoteTable.PGO_ID, item.pgo_id);
        itemObject.put(NoteTable.PGO_TMP_ID, item.pgo_tmp_id);
        itemObject.put(NoteTable.LOAD_ID, item.load_id);
        itemObject.put(NoteTable.LOAD_TMP_ID, item.load_tmp_id);
        itemObject.put(NoteTable.DIC_NOTE_ID, item.dic_note_id);
        itemObject.put(NoteTable.VALUE, item.value);
        itemObject.put(NoteTable.DATE, item.date);
        itemObject.put(NoteTable.LOGIN, item.login);
        itemObject.put(NoteTable.FIRM, item.firm);

        if (item.task_id != null) {
            itemObject.put(NoteTable.TASK_ID, item.task_id);
        }
        if (item.comm_id != null) {
            itemObject.put(NoteTable.COMM_ID, item.comm_id);
        }
        if (item.location != null) {
            itemObject.put(NoteTable.LOCATION_LON, item.location.lon);
            itemObject.put(NoteTable.LOCATION_LAT, item.location.lat);
        }
        Long rowId = myDataBase.insert(Table.NOTE, null, itemObject);

        if (item.photo_list != null) {
            for (PhotoData photoData : item.photo_list) {
                insert(photoData, rowId);
            }
        }

        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED NOTE: _id = %s, pgo_id = %s, " +
                                "pgo_tmp_id = %s, load_id = %s, load_tmp_id = %s, " + "dic_note_id = %s, value = %s, date = %s, " +
                                "location_lat = %s, location_lon = %s, " + "login = %s, firm = %s ",
                        rowId,
                        item.pgo_id,
                        item.pgo_tmp_id,
                        item.load_id,
                        item.load_tmp_id,
                        item.dic_note_id,
                        item.value,
                        item.date,
                        item.location == null ? null : item.location.lat,
                        item.location == null ? null : item.location.lon,
                        item.login,
                        item.firm));
            else
                Log.d(this.getClass().getSimpleName(), "NOTE INSERT FAILED");
        myDataBase.close();
        return rowId;
    }

    /**
     * Stores one photo's name and its byte array as a BLOB. It is private and reached only through
     * the note insert, which supplies the note row id. Both a null item and a non-positive id
     * return -1 before the database is opened.
     */
    private Long insert(PhotoData item, long itemId) {
        if (item == null)
            return -1L;
        if (itemId <= 0)
            return -1L;
        myDataBase = this.getWritableDatabase();
        ContentValues itemObject = new ContentValues();
        itemObject.put(PhotoTable.NAME, item.name);
        itemObject.put(PhotoTable.PHOTO, item.photo);
        itemObject.put(PhotoTable.NOTE_ID, itemId);
        Long rowId = myDataBase.insert(Table.PHOTO, null, itemObject);
        if (isDebug)
            if (rowId > 0L)
                Log.d(this.getClass().getSimpleName(), String.format("INSERTED PHOTO: _id = %s, name = %s, photo.length = %s, note_put_id = %s", rowId, item.name, item.photo != null ? item.photo.length : null, itemId));
            else
                Log.d(this.getClass().getSimpleName(), "PHOTO INSERT FAILED");
        myDataBase.close();
        return rowId;
    }
}
