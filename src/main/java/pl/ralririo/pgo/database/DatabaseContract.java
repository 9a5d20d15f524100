/*
 * Defines the SQLite table names and column names of the app's database as string constants, one
 * nested final class per table, so that DatabaseManager builds its queries, deletes and
 * ContentValues from the same strings. Table lists the table names, and each other class lists the
 * columns of one table. Every column class that has an ID member maps it to "_id", the row key
 * SQLite assigns.
 */
package pl.ralririo.pgo.database;

public class DatabaseContract {

    /**
     * These are the table names passed to queries and inserts. The Java name and the stored name
     * differ for several of them, for example PGO maps to "PGOPut" and PHOTO to "PhotoData", so
     * always refer to tables through these constants.
     */
    public final class Table {

        // tables
        public static final String
                PROVINCE = "Province",
                DISTRICT = "District",
                COMMUNE = "Commune",
                CITY = "City",
                STREET = "Street",
                PGO = "PGOPut",
                LOAD = "LoadPut",
                NOTE = "NotePut",
                PHOTO = "PhotoData",
                DICTIONARY = "Dictionary",
                PGO_INFO = "Info";
    }

    /**
     * DatabaseManager fills dictionary_id from the item's dictionary type, item_id from the item's
     * id and value from its value. Rows of different dictionaries therefore share this one table
     * and are told apart by dictionary_id.
     */
    public final class DictionaryTable {

        // table columns
        public static final String
                ID = "_id",
                DICTIONARY_ID = "dictionary_id",
                ITEM_ID = "item_id",
                VALUE = "value";
    }

    public final class PgoInfoClass {
    }

    /**
     * Province, district and commune rows each keep a local _id beside their teryt_id. District
     * and commune rows point to their parent level through province_id and district_id
     * respectively.
     */
    public final class ProvinceTable {

        // table columns
        public static final String
                ID = "_id",
                TERYT_ID = "teryt_id",
                NAME = "name";
    }

    public final class DistrictTable {

        // table columns
        public static final String
                ID = "_id",
                TERYT_ID = "teryt_id",
                NAME = "name",
                PROVINCE_ID = "province_id";
    }

    public final class CommuneTable {

        // table columns
        public static final String
                ID = "_id",
                TERYT_ID = "teryt_id",
                NAME = "name",
                DISTRICT_ID = "district_id";
    }

    /**
     * City rows carry the TERYT ids of their province, district and commune. The constants are
     * named *_TERYT_ID, but the column strings are province_id, district_id and commune_id, so
     * queries should use the constants rather than assume the column text.
     */
    public final class CityTable {

        // table columns
        public static final String
                ID = "_id",
                NAME = "name",
                SYMBOL = "symbol",
                PROVINCE_TERYT_ID = "province_id",
                DISTRICT_TERYT_ID = "district_id",
                COMMUNE_TERYT_ID = "commune_id";
    }

    /**
     * Street rows reference their city by city_symbol, which pairs with CityTable.SYMBOL, plus the
     * same three TERYT columns the city uses.
     */
    public final class StreetTable {

        // table columns
        public static final String
                ID = "_id",
                NAME = "name",
                CITY_SYMBOL = "city_symbol",
                PROVINCE_TERYT_ID = "province_id",
                DISTRICT_TERYT_ID = "district_id",
                COMMUNE_TERYT_ID = "commune_id";
    }

    /**
     * These are the columns of the PGOPut table. PGO_TYPE is stored in a column named type_id, and
     * the address_* columns hold a flattened copy of the item's address fields.
     */
    public final class PGOTable {

        // table columns
        public static final String
                ID = "_id",
                PGO_ID = "pgo_id",
                CLIENT_ID = "client_id",
                ADDRESS_COUNTRY = "address_country",
                ADDRESS_PROVINCE = "address_province",
                ADDRESS_DISTRICT = "address_district",
                ADDRESS_COMMUNE = "address_commune",
                ADDRESS_CITY = "address_city",
                ADDRESS_ZIP = "address_zip",
                ADDRESS_STREET = "address_street",
                ADDRESS_HOUSE = "address_house",
                LOCATION_LAT = "location_lat",
                LOCATION_LON = "location_lon",
                REMOVE = "remove",
                INVENTORY_DATE = "inventory_date",
                NAME = "name",
                DESCRIPTION = "description",
                PGO_IDENTIFIER = "pgo_identifier",
                CLIENT_IDENTIFIER = "client_identifier",
                PGO_TYPE = "type_id",
                LOGIN = "login",
                FIRM = "firm";
    }

    /**
     * These are the columns of the LoadPut table. FREQ_ID and FREQUENCY_ID are two separate
     * columns, and both are filled independently by DatabaseManager.
     */
    public final class LoadTable {

        // table columns
        public static final String
                ID = "_id",
                LOAD_ID = "load_id",
                PGO_ID = "pgo_id",
                PGO_TMP_ID = "pgo_tmp_id",
                CONTAINER_TYPE_ID = "container_type_id",
                WASTE_ID = "waste_id",
                LOCATION_LAT = "location_lat",
                LOCATION_LON = "location_lon",
                CODE = "code",
                TYPE = "type",
                PGO_NAME = "pgo_name",
                RFID_1 = "rfid_1",
                RFID_2 = "rfid_2",
                REMOVE = "remove",
                INVENTORY_DATE = "inventory_date",
                ACTION_TYPE = "action_type",
                TASK_ID = "task_id",
                COMM_ID = "comm_id",
                FREQ_ID = "freq_id",
                FREQUENCY_ID = "frequency_id",
                CONTAINER_ID = "container_id",
                ADDRESS = "address",
                LOGIN = "login",
                FIRM = "firm";
    }

    /**
     * These are the columns of the NotePut table. A note can reference a PGO record and a load,
     * each by both an id column and a tmp id column, and its photos are kept in PhotoTable.
     */
    public final class NoteTable {

        // table columns
        public static final String
                ID = "_id",
                PGO_ID = "pgo_id",
                PGO_TMP_ID = "pgo_tmp_id",
                LOAD_ID = "load_id",
                LOAD_TMP_ID = "load_tmp_id",
                DIC_NOTE_ID = "dic_note_id",
                VALUE = "value",
                DATE = "date",
                LOCATION_LAT = "location_lat",
                LOCATION_LON = "location_lon",
                TASK_ID = "task_id",
                COMM_ID = "comm_id",
                TYPE = "type",
                LOGIN = "login",
                FIRM = "firm";
    }

    /**
     * Photo rows link back to their note through note_put_id, which is filled with the NotePut
     * row's _id. The photo column holds the image bytes as a BLOB.
     */
    public final class PhotoTable {

        // table columns
        public static final String
                ID = "_id",
                NOTE_ID = "note_put_id",
                PHOTO = "photo", // photo BLOB
                NAME = "name";
    }
}
