/*
 * Creates the likes table the first time the database file is made; on any version change it drops
 * the table and builds it again, so no stored like survives an upgrade.
 */
package mobi.calvalix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "onemp.db";
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(LikesTable.SQL_CREATE_TABLE);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL(LikesTable.SQL_DROP_TABLE);
        onCreate(db);
    }
}
