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

-- The TERYT rows of the assets TERC.xml, SIMC.xml and ULIC.xml (stamp TERC_DATE.txt), as
-- TerytService imports them: its first run takes them as present and imports only a new stamp.
INSERT INTO Province VALUES (1, 14, 'mazowieckie'), (2, 22, 'pomorskie');
INSERT INTO District VALUES (1, 65, 'warszawa', 1), (2, 4, 'gdański', 2), (3, 61, 'gdańsk', 2);
INSERT INTO Commune VALUES (1, 1, 'Warszawa', 1), (2, 1, 'Pruszcz Gdański', 2), (3, 2, 'Cedry Wielkie', 2),
    (4, 1, 'Gdańsk', 3);
INSERT INTO City (name, symbol, province_id, district_id, commune_id) VALUES
    ('Pruszcz Gdański', '0934908', 22, 4, 1), ('Cedry Wielkie', '0165030', 22, 4, 2),
    ('Gdańsk', '0933016', 22, 61, 1), ('Warszawa', '0918123', 14, 65, 1);
INSERT INTO Street (name, city_symbol, province_id, district_id, commune_id) VALUES
    ('ul. Długa', '0933016', 22, 61, 1), ('al. Grunwaldzka', '0933016', 22, 61, 1),
    ('ul. Mickiewicza Adama', '0933016', 22, 61, 1), ('ul. Grunwaldzka', '0934908', 22, 4, 1),
    ('ul. Marszałkowska', '0918123', 14, 65, 1);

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
