/*
 * Base for the per-table services, holding the shared SQLiteDatabase handle and the helper that
 * creates or upgrades the "dreamland.db" file. Table creation and removal are delegated to
 * DatabaseManager. open() must be called before any query, and close() calls must balance the
 * opens. Subclasses supply their table name and create statement, and inherit deleteAll and
 * deleteItemsByBook.
 */
package com.si.dreamland.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DBTableBaseService {
    protected static final String COLUMN_BOOK_ID = "book_id";
    protected static final String COLUMN_BOOK_NAME = "name";
    protected static final String COLUMN_BOOK_VIDEO_PARENT = "video_parent";
    protected static final String COLUMN_BOOK_STATS_ENTRIES = "stats_entries";
    /**
     * Null until open() or setDatabase() is called, so every query before then fails.
     */
    private SQLiteDatabase mDatabase;
    private SQLiteOpenHelper mDbHelper;

    /**
     * The open count belongs to this service object alone and is not shared with other services.
     */
    private int mInstanceCount;

    protected DatabaseManager mDatabaseManager;

    public DBTableBaseService(DatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
        mDbHelper = new DatabaseHelper();
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
        //count opens so the database is closed only after the matching number of close() calls
        mInstanceCount++;
    }

    /**
     * Example: after two open() calls, the first close() leaves the count at 1 and the database
     * open; the second brings it to 0 and closes it.
     */
    public void close() {
        mInstanceCount--;
        if (mDatabase != null && mDatabase.isOpen() && mInstanceCount <= 0) {
            mDatabase.close();
        }
    }

    public abstract String getDbCreateStatement();

    protected abstract String getTableName();

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public void setDatabase(SQLiteDatabase database) {
        mDatabase = database;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper() {
            super(mDatabaseManager.getContext(), "dreamland.db", null, mDatabaseManager.getDbVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            mDatabaseManager.createTables(db);
        }

        /**
         * Any version change drops all tables and creates them again, so stored rows are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            mDatabaseManager.removeTables(db);
            mDatabaseManager.createTables(db);
        }
    }

    /**
     * Removes all records from the table.
     */
    public void deleteAll() {
        getDatabase().delete(getTableName(), null, null);
    }

    /**
     * Deletes all entries from table that are related with particular book id.
     * @param bookId book id
     */
    public void deleteItemsByBook(int bookId) {
        // The subclass's table must have a book_id column, or this delete fails.
        String whereClause = BooksService.COLUMN_BOOK_ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(bookId)};

        getDatabase().delete(getTableName(), whereClause, whereArgs);
    }
}
