/*
 * Each method returns the table-creation SQL for a model class, read from
 * Table.DATABASE_TABLES_CACHE and tagged with a schema version through @Version; versions 2 and 3
 * both give the Estate table, and version 7 gives the Info table.
 */
package pl.ralririo.pgo.database.newdatabase;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Version;
import com.jb.smartkit.smartdatabase.database.Table;

import pl.ralririo.pgo.models.databasemodels.Estate;
import pl.ralririo.pgo.models.databasemodels.Info;

public class DatabaseUpdater {
    @Version(2)
    public String createEstateTable() {
        return Table.DATABASE_TABLES_CACHE.get(Estate.class).create();
    }

    @Version(3)
    public String createEstateTable2() {
        return Table.DATABASE_TABLES_CACHE.get(Estate.class).create();
    }

    @Version(7)
    public String createEstateTable7() {
        return Table.DATABASE_TABLES_CACHE.get(Info.class).create();
    }

}
