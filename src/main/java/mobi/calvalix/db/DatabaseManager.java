/*
 * Stores and reads liked items in the likes table through one writable database shared by all
 * callers, each of which opens it and then closes it again. Liking, unliking and listing all likes
 * run as background tasks. The full list goes to the registered listener on the UI thread.
 * getLikeIds runs on the caller's own thread and returns which of the given items are stored as
 * liked.
 */
package mobi.calvalix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashSet;

import mobi.calvalix.components.MPItem;

public class DatabaseManager
{
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    // How many queries have the shared database open; only the last of them closes it
    private int openCount = 0;

    public interface DBQueryListener
    {
        public void onLikedItems(ArrayList<MPItem> likedItems);
    }

    private DBQueryListener dbQueryListener;

    public DatabaseManager(Context context)
    {
        this.dbHelper = new DatabaseHelper(context);
    }

    public void setDBQueryListener(DBQueryListener listener)
    {
        this.dbQueryListener = listener;
    }

    /**
     * The count goes up before the connection is checked, so each open must be matched by exactly
     * one close; a connection that was closed elsewhere is reopened here.
     */
    public synchronized void open()
    {
        this.openCount++;
        if (this.dbHelper != null)
        {
            if (this.db == null || !this.db.isOpen()) this.db = this.dbHelper.getWritableDatabase();
        }
    }

    public synchronized void close()
    {
        // With a count of 3 this drops it to 2 and returns, leaving the connection open; the
        // database and helper close only when the count reaches 0, and a close made while the
        // count is already 0 closes them too.
        if (this.openCount > 0 && --this.openCount > 0) return;
        if (this.db != null) this.db.close();
        if (this.dbHelper != null) this.dbHelper.close();
    }

    /**
     * Returns the ids of the given items that are stored as liked, or null for a null or empty
     * list, a null cursor or no match.
     */
    public HashSet<String> getLikeIds(ArrayList<MPItem> items)
    {
        if (items != null && items.size() > 0)
        {
            this.open();

            String[] columns = { LikesTable.COLUMN_ID };
            // Adds one placeholder per item, so three items give "id IN (?,?,?)" once the trailing
            // comma is removed, and the ids are bound as arguments instead of being written into
            // the SQL.
            StringBuilder selection = new StringBuilder(LikesTable.COLUMN_ID + " IN (");
            String[] selectionArgs = new String[items.size()];
            for (int i = 0; i < items.size(); i++)
            {
                selection.append("?,");
                selectionArgs[i] = items.get(i).getId();
            }
            selection.deleteCharAt(selection.length() - 1);
            selection.append(')');
            Cursor cursor = this.db.query(LikesTable.NAME, columns, selection.toString(), selectionArgs, null, null, null);
            HashSet<String> itemIds = null;
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    itemIds = new HashSet<String>(cursor.getCount() + 1);
                    while (!cursor.isAfterLast())
                    {
                        String id = cursor.getString(cursor.getColumnIndex(LikesTable.COLUMN_ID));
                        itemIds.add(id);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            this.close();
            return itemIds;
        }
        return null;
    }

    /**
     * Starts a background insert or delete and returns at once; the caller gets no result.
     */
    public void setLike(boolean like, MPItem item)
    {
        if (like)
        {
            new LikeQuery().execute(item);
        }
        else
        {
            new UnlikeQuery().execute(item);
        }
    }

    public void makeLikedQuery()
    {
        new LikedItemsQuery().execute();
    }

    private class LikeQuery extends AsyncTask<MPItem, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(MPItem... items)
        {
            DatabaseManager.this.open();
            MPItem item = items[0];
            ContentValues values = new ContentValues();
            values.put(LikesTable.COLUMN_ID, item.getId());
            values.put(LikesTable.COLUMN_URL, item.getUrl());
            // The id column is UNIQUE, so liking an item that is already stored adds no second
            // row.
            db.insert(LikesTable.NAME, null, values);
            DatabaseManager.this.close();
            return true;
        }
    }

    private class UnlikeQuery extends AsyncTask<MPItem, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(MPItem... items)
        {
            DatabaseManager.this.open();
            MPItem item = items[0];
            String where = LikesTable.COLUMN_ID + "=?";
            String[] whereArgs = new String[] { item.getId() };
            db.delete(LikesTable.NAME, where, whereArgs);
            DatabaseManager.this.close();
            return true;
        }
    }

    private class LikedItemsQuery extends AsyncTask<Integer, Integer, ArrayList<MPItem>>
    {
        @Override
        protected ArrayList<MPItem> doInBackground(Integer... params)
        {
            DatabaseManager.this.open();

            String[] columns = { LikesTable.COLUMN_ID, LikesTable.COLUMN_URL };
            // Highest row key first.
            String sortOrder = LikesTable._ID + " DESC";
            Cursor cursor = db.query(LikesTable.NAME, columns, null, null, null, null, sortOrder);
            // Stays null when the table has no rows, and the listener then receives null.
            ArrayList<MPItem> items = null;
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    items = new ArrayList<MPItem>(cursor.getCount() + 1);
                    while (!cursor.isAfterLast())
                    {
                        String id = cursor.getString(cursor.getColumnIndex(LikesTable.COLUMN_ID));
                        String url = cursor.getString(cursor.getColumnIndex(LikesTable.COLUMN_URL));
                        MPItem item = new MPItem(id, url, true);
                        items.add(item);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            DatabaseManager.this.close();
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<MPItem> items)
        {
            if (DatabaseManager.this.dbQueryListener != null) DatabaseManager.this.dbQueryListener.onLikedItems(items);
        }
    }

}
