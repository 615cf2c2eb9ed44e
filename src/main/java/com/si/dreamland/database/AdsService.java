/*
 * Stores BookAd objects as rows of the "ads" table and reads them back. Dates are kept as
 * millisecond epoch values. createAdValues and cursorToAd convert between objects and rows; the
 * other methods insert, look up by ad_id or date window, update and delete. Every call goes
 * through getDatabase, so the base class's open() must come first.
 */
package com.si.dreamland.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.si.dreamland.dataobjects.BookAd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdsService extends DBTableBaseService {
    protected static final String TABLE_NAME = "ads";

    public AdsService(DatabaseManager databaseManager) {
        super(databaseManager);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getDbCreateStatement() {
        // _id is the row key; ad_id has no unique constraint, so the schema allows several rows
        // with the same ad_id.
        return "create table " + getTableName() + " ( _id integer primary key autoincrement, ad_id integer, reqShows integer, numShown integer, showPeriod integer, start integer, lastShown integer, videoUrl text, end integer  ); ";
    }

    /**
     * A null date is left out of the values. An insert then stores NULL for that column, and an
     * update leaves the column unchanged.
     */
    public ContentValues createAdValues(BookAd ad) {

        ContentValues values = new ContentValues();
        values.put("ad_id", ad.getAdId());
        values.put("reqShows", ad.getRequestedShows());
        values.put("numShown", ad.getNumShown());
        values.put("showPeriod", ad.getShowPeriod());

        values.put("videoUrl", ad.getUrl());

        if(ad.getStartShowing() != null)
            values.put("start", ad.getStartShowing().getTime());

        if(ad.getEndShowing() != null)
            values.put("end", ad.getEndShowing().getTime());

        if(ad.getLastShown() != null)
            values.put("lastShown", ad.getLastShown().getTime());


        return values;
    }

    /**
     * Each date column is wrapped in a Date whether or not the column holds a value.
     */
    private BookAd cursorToAd(Cursor cursor) {
        int adId = cursor.getInt(cursor.getColumnIndex("ad_id"));


        BookAd ad = new BookAd();
        ad.setAdId(adId);
        ad.setRequestedShows(cursor.getInt(cursor.getColumnIndex("reqShows")));
        ad.setNumShown(cursor.getInt(cursor.getColumnIndex("numShown")));
        ad.setShowPeriod(cursor.getInt(cursor.getColumnIndex("showPeriod")));

        ad.setUrl(cursor.getString(cursor.getColumnIndex("videoUrl")));

        ad.setStartShowing(new Date(cursor.getLong(cursor.getColumnIndex("start"))));
        ad.setEndShowing(new Date(cursor.getLong(cursor.getColumnIndex("end"))));
        ad.setLastShown(new Date(cursor.getLong(cursor.getColumnIndex("lastShown"))));

        return ad;
    }

    /**
     * Example: a row with start 1000 and end 5000 is returned at now 3000, but not at now 5000.
     * Rows whose start or end is NULL never match, because SQL comparisons with NULL are not true.
     */
    public List<BookAd> getActiveAdsByDate() {
        //get current time
        long now = (new Date()).getTime();
        ArrayList<BookAd> result = new ArrayList<BookAd>();

        String where = " start < " + now + " AND end > " + now;
        String[] whereArgs = null; //use it if ? symbols are used in where clause.

        Cursor cursor = getDatabase().query(TABLE_NAME, null, where, whereArgs, null, null, null);

        if (cursor != null) {
            //convert each found row into an ad object
            while (cursor.moveToNext()) {
                BookAd ad = cursorToAd(cursor);
                result.add(ad);
            }
            cursor.close();
        }

        return result;
    }

    public long createAd(BookAd bookAd) {
        return getDatabase().insert(getTableName(), null, createAdValues(bookAd));
    }

    /**
     * Returns null when no row has this ad_id; if several do, only the first row is converted.
     */
    public BookAd getAdById(int adId) {
        BookAd result = null;

        Cursor cursor = getDatabase().query(getTableName(), null, " ad_id = " + adId, null, null, null, null);

        if (cursor != null) {
            //ad found. Convert cursor value into ad object
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                result = cursorToAd(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Returns true only when exactly one row was updated. It is false for a null ad, for no
     * matching ad_id, and for two or more rows with that ad_id.
     */
    public boolean updateAdInDb(BookAd ad) {
        boolean result = false;

        if(ad != null) {

            ContentValues values = createAdValues(ad);
            int rowsUpdated = getDatabase().update(getTableName(), values," ad_id = " + ad.getAdId(), new String[] {});
            if(rowsUpdated == 1)
                result = true;
        }

        return result;
    }

    /**
     * Removes every row with this ad_id.
     */
    public void deleteAdById(int adId) {
        String whereClause = "ad_id = ?";
        String[] whereArgs = new String[]{String.valueOf(adId)};
        getDatabase().delete(getTableName(), whereClause, whereArgs);
    }
}
