/*
 * Owns one lazily created instance of each table service and coordinates them for schema setup and
 * for storing a book's content. createTables and removeTables run each service's create or drop
 * statement against the database they are given. parseBookContent and removeBookContent both go
 * through initParsing and then finishParsing. initParsing opens the topics service, hands its
 * database handle to the pages and page-element services, begins a transaction and deletes the
 * book's existing rows. finishParsing commits or rolls back and closes. Parsing itself is
 * delegated to the topics service and timed in static counters shared by every manager.
 */
package com.si.dreamland.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.si.dreamland.dataobjects.BookDescription;

import java.io.IOException;
import java.text.ParseException;

public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();

    private Context mAppContext;
    protected volatile BooksService mBooksService;
    protected volatile TopicsService mTopicsService;
    protected volatile PagesService mPagesService;
    protected volatile PageElementsService mPageElementsService;
    protected volatile AdsService mAdsService;
    protected volatile ResolvedUrlService mResolvedUrlService;
    private StatService mStatService;

    public DatabaseManager(Context context) {
        // Only the application context taken from the given context is kept, so the manager holds
        // no reference to the caller's own context.
        mAppContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mAppContext;
    }

    /**
     * Runs one create statement per service, and each service supplies its own SQL, so a new table
     * needs a line here and a matching drop in removeTables.
     */
    public void createTables(SQLiteDatabase db) {
        db.execSQL(getPagesService().getDbCreateStatement());
        db.execSQL(getTopicsService().getDbCreateStatement());
        db.execSQL(getPageElementsService().getDbCreateStatement());
        db.execSQL(getAdsService().getDbCreateStatement());
        db.execSQL(getBooksService().getDbCreateStatement());
        db.execSQL(getResolvedUrlService().getDbCreateStatement());
        db.execSQL(getStatService().getDbCreateStatement());
    }

    public int getDbVersion() {
        return 38;
    }

    public void removeTables(SQLiteDatabase db) {
        // DROP TABLE IF EXISTS lets this succeed even when some or all of the tables were never
        // created.
        db.execSQL("DROP TABLE IF EXISTS " + getPagesService().getTableName());
        db.execSQL("DROP TABLE IF EXISTS " + getTopicsService().getTableName());
        db.execSQL("DROP TABLE IF EXISTS " + getPageElementsService().getTableName());
        db.execSQL("DROP TABLE IF EXISTS " + getAdsService().getTableName());
        db.execSQL("DROP TABLE IF EXISTS " + getResolvedUrlService().getTableName());
        db.execSQL("DROP TABLE IF EXISTS " + getBooksService().getTableName() + ";");
        db.execSQL("DROP TABLE IF EXISTS " + getStatService().getTableName());
    }

    /**
     * Each getter builds its service on first use and returns that same instance afterwards; the
     * method is synchronized on this manager, so two threads cannot both see null and build two
     * copies. Every service receives this manager, and services reach each other through it.
     */
    public synchronized BooksService getBooksService() {
        if (mBooksService == null) {
            synchronized (BooksService.class) {
                if (mBooksService == null) {
                    mBooksService = new BooksService(this);
                }
            }
        }
        return mBooksService;
    }

    public synchronized TopicsService getTopicsService() {
        if (mTopicsService == null) {
            synchronized (TopicsService.class) {
                if (mTopicsService == null) {
                    mTopicsService = new TopicsService(this);
                }
            }
        }
        return mTopicsService;
    }

    public synchronized PagesService getPagesService() {
        if (mPagesService == null) {
            synchronized (PagesService.class) {
                if (mPagesService == null) {
                    mPagesService = new PagesService(this);
                }
            }
        }
        return mPagesService;
    }

    public synchronized PageElementsService getPageElementsService() {
        if (mPageElementsService == null) {
            synchronized (PageElementsService.class) {
                if (mPageElementsService == null) {
                    mPageElementsService = new PageElementsService(this);
                }
            }
        }
        return mPageElementsService;
    }

    public synchronized AdsService getAdsService() {
        if (mAdsService == null) {
            synchronized (AdsService.class) {
                if (mAdsService == null) {
                    mAdsService = new AdsService(this);
                }
            }
        }
        return mAdsService;
    }

    public synchronized ResolvedUrlService getResolvedUrlService() {
        if (mResolvedUrlService == null) {
            synchronized (ResolvedUrlService.class) {
                if (mResolvedUrlService == null) {
                    mResolvedUrlService = new ResolvedUrlService(this);
                }
            }
        }
        return mResolvedUrlService;
    }

    public synchronized StatService getStatService() {
        if (mStatService == null) {
            synchronized (StatService.class) {
                if (mStatService == null) {
                    mStatService = new StatService(this);
                }
            }
        }
        return mStatService;
    }

    /**
     * Shared by all managers: the total milliseconds and the count of timed parses, used only for
     * the average written to the log.
     */
    static long totalTime = 0;
    static int numParsings = 0;

    /**
     * Returns false instead of throwing when anything inside the try fails, including opening the
     * database in initParsing; finishParsing runs in both cases, so the transaction begun in
     * initParsing gets ended.
     */
    public boolean parseBookContent(JsonParser jParser, BookDescription book) throws JsonParseException, IOException, ParseException {
        boolean succeed = true;
        long startTime = System.currentTimeMillis();
        try {
            initParsing(book);
            getTopicsService().parseTopics(jParser, book);
        } catch (Exception ex) {
            succeed = false;
            ex.printStackTrace();
        } finally {
            finishParsing(succeed);
        }
        // Example: parses of 1000, 2000 and 6000 ms leave totalTime at 9000 and numParsings at 3,
        // so the third log line shows avg 3000; integer division drops any remainder.
        long parseTime = (System.currentTimeMillis() - startTime);
        totalTime += parseTime;
        numParsings++;
        Log.e(TAG, "Parse time:" + parseTime + "_avg:" + (totalTime / numParsings));
        // Only parses longer than ten seconds log the book's serial.
        if (parseTime > 10000) {
            Log.e(TAG, "very_very_long:" + book.getSerial());
        }
        return succeed;
    }

    /**
     * Deletes the book's topics, pages and elements by running the same setup as a parse and then
     * committing with nothing inserted.
     */
    public void removeBookContent(BookDescription book) throws SQLException {
        initParsing(book);
        finishParsing(true);
    }

    /**
     * Order matters: open must come first so that getDatabase returns a handle. Both other
     * services must share that handle so their deletes and later inserts fall inside the one
     * transaction begun on it.
     */
    protected void initParsing(BookDescription book) throws SQLException {
        getTopicsService().open();
        getPagesService().setDatabase(getTopicsService().getDatabase());
        getPageElementsService().setDatabase(getPagesService().getDatabase());
        getTopicsService().getDatabase().beginTransaction();

        // The old rows are deleted inside the transaction, so a failed parse rolls back to the
        // previous content instead of leaving the book empty.
        getTopicsService().deleteItemsByBook(book.getBookId());
        getPagesService().deleteItemsByBook(book.getBookId());
        getPageElementsService().deleteItemsByBook(book.getBookId());
    }

    protected void finishParsing(boolean successful) {
        try {
            // On Android, endTransaction without setTransactionSuccessful rolls back every change
            // since beginTransaction, including the deletes from initParsing.
            if (successful) {
                getTopicsService().getDatabase().setTransactionSuccessful();
                Log.d(TAG, "TRANSACTION SUCCESS!");
            } else {
                Log.e(TAG, "TRANSACTION UNSUCCESSFUL!!!!!!!!");
            }
            getTopicsService().getDatabase().endTransaction();
            getTopicsService().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
