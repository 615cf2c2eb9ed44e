/*
 * Keeps, in the resolved_urls table, the audio track id stored for each audio track URL, with at
 * most one row per URL.
 */
package com.si.dreamland.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class ResolvedUrlService extends DBTableBaseService {

    protected static final String TABLE_NAME = "resolved_urls";
    private static final String TAG = ResolvedUrlService.class.getSimpleName();

    public ResolvedUrlService(DatabaseManager databaseManager) {
        super(databaseManager);
    }

    @Override
    public String getDbCreateStatement() {
        return "create table " + TABLE_NAME + " ( _id integer primary key autoincrement, " +
                "audio_track_url text not null unique, " +
                "audio_track_id text  " +
                " ); ";
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Matches with LIKE, so % or _ in the URL act as wildcards. Returns the stored id of the first
     * match, or null when none match.
     */
    public String getIdByUrl(String url) {
        String id = null;
        Cursor cursor = getDatabase().query(TABLE_NAME, null, "audio_track_url like "
                + DatabaseUtils.sqlEscapeString(url), null, null, null, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            id = cursor.getString(cursor.getColumnIndex("audio_track_id"));
        }
        cursor.close();

        return id;
    }

    /**
     * Returns the new row id, or -1 when the insert fails; because the URL column is unique,
     * inserting a URL that is already stored fails.
     */
    public long saveResolvedId(String url, String id) {
        ContentValues values = new ContentValues();
        values.put("audio_track_url", url);
        values.put("audio_track_id", id);

        return getDatabase().insert(TABLE_NAME, null, values);
    }
}
