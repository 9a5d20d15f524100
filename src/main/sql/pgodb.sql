-- Schema of the asset database src/main/assets/pgodb.sqlite that ThisApplication copies and
-- DatabaseManager reads (table and column names from DatabaseContract). Made once with:
--   rm -f src/main/assets/pgodb.sqlite && sqlite3 src/main/assets/pgodb.sqlite < src/main/sql/pgodb.sql
-- user_version is DatabaseManager's schema version, so its helper opens the copy as it is.
PRAGMA page_size = 1024;
PRAGMA user_version = 4;

CREATE TABLE Dictionary (_id INTEGER PRIMARY KEY, dictionary_id INTEGER, item_id INTEGER, value TEXT);

CREATE TABLE Province (_id INTEGER PRIMARY KEY, teryt_id INTEGER, name TEXT);
CREATE TABLE District (_id INTEGER PRIMARY KEY, teryt_id INTEGER, name TEXT, province_id INTEGER);
CREATE TABLE Commune (_id INTEGER PRIMARY KEY, teryt_id INTEGER, name TEXT, district_id INTEGER);
CREATE TABLE City (_id INTEGER PRIMARY KEY, name TEXT, symbol TEXT,
    province_id INTEGER, district_id INTEGER, commune_id INTEGER);
CREATE TABLE Street (_id INTEGER PRIMARY KEY, name TEXT, city_symbol TEXT,
    province_id INTEGER, district_id INTEGER, commune_id INTEGER);

CREATE TABLE PGOPut (_id INTEGER PRIMARY KEY, pgo_id INTEGER, client_id INTEGER,
    address_country TEXT, address_province TEXT, address_district TEXT, address_commune TEXT,
    address_city TEXT, address_zip TEXT, address_street TEXT, address_house TEXT,
    location_lat REAL, location_lon REAL, remove INTEGER, inventory_date TEXT, name TEXT,
    description TEXT, pgo_identifier TEXT, client_identifier TEXT, type_id INTEGER,
    login TEXT, firm TEXT);

CREATE TABLE LoadPut (_id INTEGER PRIMARY KEY, load_id INTEGER, pgo_id INTEGER, pgo_tmp_id INTEGER,
    container_type_id INTEGER, waste_id INTEGER, location_lat REAL, location_lon REAL, code TEXT,
    type INTEGER, pgo_name TEXT, rfid_1 TEXT, rfid_2 TEXT, remove INTEGER, inventory_date TEXT,
    action_type INTEGER, task_id INTEGER, comm_id INTEGER, freq_id INTEGER, frequency_id INTEGER,
    container_id TEXT, address TEXT, login TEXT, firm TEXT);

CREATE TABLE NotePut (_id INTEGER PRIMARY KEY, pgo_id INTEGER, pgo_tmp_id INTEGER, load_id INTEGER,
    load_tmp_id INTEGER, dic_note_id INTEGER, value TEXT, date TEXT, location_lat REAL,
    location_lon REAL, task_id INTEGER, comm_id INTEGER, type INTEGER, login TEXT, firm TEXT);

CREATE TABLE PhotoData (_id INTEGER PRIMARY KEY, note_put_id INTEGER, photo BLOB, name TEXT);
