/*
 * Opens the plain SQLite file new_app_db11.db at version 8 without creating or changing any table,
 * so a version change only records the new number.
 */
package pl.ralririo.pgo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReaderDbHelper extends SQLiteOpenHelper
{
    public static final int    DATABASE_VERSION = 8;
    public static final String DATABASE_NAME  = "new_app_db11.db";

    public ReaderDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Routing downgrades to the empty onUpgrade stops SQLiteOpenHelper's default downgrade
        // exception.
        onUpgrade(db, oldVersion, newVersion);
    }
}
