package com.si.dreamland.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.si.dreamland.dataobjects.BookDescription;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Service for the books table. dummyKey is the row key; book_id has no unique constraint.
 */
public class BooksService extends DBTableBaseService {

    protected static final String TABLE_NAME = "books";
    private static final String COLUMN_BOOK_LAST_UPDATE = "lastUpdate";
    private static final String COLUMN_DUMMY_KEY = "dummyKey";

    public BooksService(DatabaseManager databaseManager) {
        super(databaseManager);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getDbCreateStatement() {
        return "create table " + getTableName() + "(dummyKey integer primary key autoincrement, book_id integer, name text, lang text, video_parent text, lastUpdate integer, server_update integer, book_type integer, stats_entries integer, serial text );";
    }

    /**
     * NULL dates come back as Date(0) because getLong returns 0 for NULL.
     */
    private BookDescription convertCursorToBook(Cursor cursor) {
        BookDescription book = new BookDescription();
        book.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
        book.setName(cursor.getString(cursor.getColumnIndex("name")));
        book.setSerial(cursor.getString(cursor.getColumnIndex("serial")));
        book.setVideoId(cursor.getString(cursor.getColumnIndex("video_parent")));
        book.setLastUpdate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_BOOK_LAST_UPDATE))));
        book.setUpdatedOnServer(new Date(cursor.getLong(cursor.getColumnIndex("server_update"))));
        book.setLanguage(cursor.getString(cursor.getColumnIndex("lang")));
        book.setBookAppType(cursor.getInt(cursor.getColumnIndex("book_type")));
        book.setStatsEntries(cursor.getInt(cursor.getColumnIndex("stats_entries")));
        return book;
    }

    /**
     * Method fetches first book that contains specific QR
     * @param bookQR serial pattern matched with "like"
     * @return found book or null if no book is found
     */
    public BookDescription getBookByQR(String bookQR) {
        BookDescription book = null;

        // bookQR is a LIKE pattern, so % and _ act as wildcards. Without them, SQLite LIKE
        // compares ASCII letters case-insensitively.
        Cursor cursor = getDatabase().query(getTableName(), null, " serial like ?", new String[]{bookQR}, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            //book found. Convert cursor value into book object
            cursor.moveToFirst();
            book = convertCursorToBook(cursor);
        }
        cursor.close();

        return book;
    }

    /**
     * Method fetches book by book id.
     * @param bookId book id
     * @return found book or null if no book is found
     */
    public BookDescription getBookById(int bookId) {
        BookDescription book = null;

        // Only the first row is used when several rows share book_id.
        Cursor cursor = getDatabase().query(getTableName(), null, COLUMN_BOOK_ID + " = " + bookId, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            //book found. Convert cursor value into book object
            cursor.moveToFirst();
            book = convertCursorToBook(cursor);
        }
        cursor.close();

        return book;
    }

    /**
     * Null dates are left out, so updateBook keeps the stored dates.
     */
    private ContentValues createBookValues(BookDescription book) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BOOK_ID, book.getBookId());
        values.put(COLUMN_BOOK_NAME, book.getName());
        values.put("serial", book.getSerial());
        values.put(COLUMN_BOOK_VIDEO_PARENT, book.getVideoId());
        if(book.getLastUpdate() != null)
            values.put(COLUMN_BOOK_LAST_UPDATE, book.getLastUpdate().getTime());

        if(book.getUpdatedOnServer() != null)
            values.put("server_update", book.getUpdatedOnServer().getTime());

        values.put("lang", book.getLanguage());
        values.put("book_type", book.getBookAppType());
        values.put(COLUMN_BOOK_STATS_ENTRIES, book.getStatsEntries());
        return values;
    }

    /**
     * Saves book in database.
     * @param book book that should be stored in database
     * @return row id of the inserted book, or -1 on error
     */
    public long saveBook(BookDescription book) {
        return getDatabase().insert(getTableName(), null, createBookValues(book));
    }

    public void updateBook(BookDescription book) {
        // Updates every row with this book_id and does not report how many changed.
        getDatabase().update(getTableName(), createBookValues(book), COLUMN_BOOK_ID + " = ?", new String[]{Integer.toString(book.getBookId())});
    }

    /**
     * Removes the book's rows from the books table.
     * @param book book to be removed
     */
    public void removeBook(BookDescription book) {
        String whereClause = COLUMN_BOOK_ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(book.getBookId())};

        getDatabase().delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * Returns an empty list when the table has no rows.
     */
    public List<BookDescription> getAllBooks() {
        Cursor cursor = getDatabase().query(getTableName(), null, null, null, null, null, null);
        List<BookDescription> books = new ArrayList<BookDescription>(cursor.getCount());
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                books.add(convertCursorToBook(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return books;
    }
}
