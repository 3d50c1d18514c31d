/*
 * Holds the likes table's name, columns and create and drop SQL; the UNIQUE id column lets each
 * item be stored once, beside the integer _ID row key.
 */
package mobi.calvalix.db;

import android.provider.BaseColumns;

public class LikesTable implements BaseColumns
{
    private LikesTable() {}

    public static final String NAME = "likes";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_URL = "url";

    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + NAME + "(" +
                    _ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_ID + " TEXT UNIQUE, " +
                    COLUMN_URL + " TEXT)";

    public static final String SQL_DROP_TABLE =
            "DROP TABLE IF EXISTS " + NAME;
}
