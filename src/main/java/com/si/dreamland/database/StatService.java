/*
 * Stores and retrieves Stat records in the SQLite table "stat", one row per recorded result.
 * Writes go through createElementValues, which maps each Stat getter to a column. Reads go through
 * cursorToElement, which does the reverse mapping, and each query method walks its cursor through
 * it and then closes the cursor. Rows are found by all five position ids (book, topic, page,
 * element on page, id inside element), by book alone, or by the autoincrement _id for deletion.
 * Dates are kept as epoch milliseconds in an integer column.
 */
package com.si.dreamland.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.si.dreamland.dataobjects.Stat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatService extends DBTableBaseService {
	
	private static final String TABLE_NAME = "stat";
	
	/**
	 * Together with book_id, topicNum, pageNum and idOnPage, this column forms the key that
	 * findStatRecords matches on.
	 */
	private static final String COLUMN_ID_INSIDE_ELEMENT = "inside_id";
	private static final String COLUMN_RESULT = "result";
	private static final String COLUMN_EXTRA = "extra";
	private static final String COLUMN_DATE = "date";
	
	
	public StatService(DatabaseManager dm) {
		super(dm);
	}


	@Override
	public String getDbCreateStatement() {
		// Column names here must match the keys used in createElementValues and cursorToElement.
		// The date column is an integer so that it can hold the value of Date.getTime().
		return "create table " + TABLE_NAME + " ( " + "_id" 
				+ " integer primary key autoincrement, " + "book_id"
				+ " integer, " + "topicNum" + " integer, " 
				+ "pageNum" + " integer, " + "idOnPage" 
				+ " integer, " + COLUMN_ID_INSIDE_ELEMENT + " integer, " + "qrCode"
				+ " text, " + "name" + " text, " + COLUMN_EXTRA
				+ " text, " + COLUMN_RESULT + " integer, " + COLUMN_DATE + " integer "
				+ " ); ";
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	
	private ContentValues createElementValues(Stat stat) {
		ContentValues values = new ContentValues();
        values.put("book_id", stat.getBookId());
        values.put("topicNum", stat.getTopicNumber());
        values.put("pageNum", stat.getPageNumber());
        values.put("idOnPage", stat.getElementId());
        values.put(COLUMN_ID_INSIDE_ELEMENT, stat.getInsidePageElementId());
        values.put("qrCode", stat.getPageQr());
        
        values.put("name", stat.getName());
        values.put(COLUMN_EXTRA, stat.getExtra());
        values.put(COLUMN_RESULT, stat.getResult());
        // Stores milliseconds since the epoch, so a date 1.5 seconds after the epoch is stored as
        // 1500. A null date throws here.
        values.put(COLUMN_DATE, stat.getDate().getTime());

        return values;
	}
	
	public long createStatRecord(Stat stat) {
		// Returns the new row's _id, or -1 if SQLite reports that the insert failed.
		return getDatabase().insert(TABLE_NAME, null, createElementValues(stat));
	}
	
	
	public Stat cursorToElement(Cursor cursor) {
		Stat e = new Stat();
		// Columns are read by name, so the cursor must come from a query that selected every
		// column and must already be positioned on a row.
		e.setLocalDbId(cursor.getInt(cursor.getColumnIndex("_id")));
		
		e.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
		e.setTopicNumber(cursor.getInt(cursor.getColumnIndex("topicNum")));
		e.setPageNumber(cursor.getInt(cursor.getColumnIndex("pageNum")));
		e.setElementId(cursor.getInt(cursor.getColumnIndex("idOnPage")));
		e.setInsidePageElementId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_INSIDE_ELEMENT)));
		e.setPageQr(cursor.getString(cursor.getColumnIndex("qrCode")));
		
		e.setName(cursor.getString(cursor.getColumnIndex("name")));
		e.setExtra(cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA)));
		e.setResult(cursor.getInt(cursor.getColumnIndex(COLUMN_RESULT)));
		// Rebuilds the Date from the stored milliseconds, mirroring createElementValues.
		e.setDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE))));

		return e;
	}
	
	
	public List<Stat> loadStatRecords(Filter filter) {
		SQLiteDatabase db = getDatabase();
		// Queries every row with all columns, in the order SQLite returns them.
		Cursor c_stats = db.query(
				TABLE_NAME, null, null, null, null, null, null, null);
		// The list is pre-sized to the number of rows the cursor reports.
		List<Stat> statsList = new ArrayList<Stat>(c_stats.getCount());
		
	    // Make sure to close the cursor
		if (c_stats != null) {
			while (c_stats.moveToNext()) {
		    	statsList.add(cursorToElement(c_stats));
		    }
			c_stats.close();
		}
	    return statsList;
	}
	
	public static class Filter {
		
	}

	public List<Stat> findStatRecords(Stat idsHolder) {
		// Matches all five ids exactly. For example, book 3, topic 1, page 12, element 4 and
		// inside id 0 give "book_id = 3 AND topicNum = 1 AND pageNum = 12 AND idOnPage = 4 AND
		// inside_id = 0".
		String where = "book_id" + " = " + idsHolder.getBookId()
				+ " AND " + "topicNum" + " = " + idsHolder.getTopicNumber()
				+ " AND " + "pageNum" + " = " + idsHolder.getPageNumber()
				+ " AND " + "idOnPage" + " = " + idsHolder.getElementId()
				+ " AND " + COLUMN_ID_INSIDE_ELEMENT + " = " + idsHolder.getInsidePageElementId();
		return findStats(where);
	}

	
	public List<Stat> getAllStatsForBook(int bookId) {
		String where = "book_id" + " = " + bookId;
		return findStats(where);
	}	
	

	
	/**
	 * Shared query helper: it runs the where clause against all columns, converts each row with
	 * cursorToElement and closes the cursor. No match yields an empty list, never null.
	 */
	private List<Stat> findStats(String where) {
		ArrayList<Stat> result = new ArrayList<Stat>();
        SQLiteDatabase db = getDatabase();
        Cursor c_items = db.query(TABLE_NAME, null, where, null, null, null, null);
        if (c_items != null) {
			while (c_items.moveToNext()) {
				Stat e = cursorToElement(c_items);
				result.add(e);
			}                
			c_items.close();
		}
        
        return result;
	}
	
	
	public void deleteStat(int statDbId) {
		// Because _id is the primary key, this removes at most one row. The id is passed as a
		// bound argument.
		getDatabase().delete(TABLE_NAME, "_id" + " = ?",
		        new String[] { String.valueOf(statDbId) });
		
	}	
}
