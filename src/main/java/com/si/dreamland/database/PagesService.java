/*
 * Stores pages in the pages table, reads them back by QR code or by book, and parses a topic's
 * JSON page array. parsePageField fills each parsed page's scalar fields and hands its elements
 * array to the page-elements service, so one pass over the JSON builds pages together with their
 * elements. Parsed pages are attached to the parent topic. Once a topic with known numbers holds
 * more than 25 pages, they are written out through the topics service and cleared. savePage
 * inserts a page row and then each of its elements, stamping them with the page's numbers.
 */
package com.si.dreamland.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.si.dreamland.dataobjects.BookTopic;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.network.BookContentLoader;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PagesService extends DBTableBaseService {

    protected static final String TABLE_NAME = "pages";
    private static final String TAG = PagesService.class.getSimpleName();

    /**
     * Shared across inserts: createPageValues overwrites all seven keys on each call, so the
     * returned object must be used before the next call.
     */
    private ContentValues mContentValues = new ContentValues();

    public PagesService(DatabaseManager databaseManager) {
        super(databaseManager);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getDbCreateStatement() {
        return "create table " + TABLE_NAME + " ( _id integer primary key autoincrement, " +
                "pageNum integer, " +
                "topicNum integer, " +
                "qrCode text, " +
                "videoUrl text, " +
                "audioStart integer, " +
                "book_id integer, " +
                "audioStop integer  " +
                " ); ";
    }

    protected ContentValues createPageValues(TopicPage myPage) {
        mContentValues.put("topicNum", myPage.getTopicNumber());
        mContentValues.put("pageNum", myPage.getPageNumber());
        mContentValues.put("qrCode", myPage.getQrCode());
        mContentValues.put("videoUrl", myPage.getVideoUrl());
        mContentValues.put("audioStart", myPage.getAudioStart());
        mContentValues.put("audioStop", myPage.getAudioStop());
        mContentValues.put("book_id", myPage.getBookId());
        return mContentValues;
    }

    protected TopicPage cursorToPage(Cursor cursor) {
        // Built through createNewElement, so a subclass that overrides it also gets its own page
        // type for stored rows.
        TopicPage page = createNewElement();
        page.setPageNumber(cursor.getInt(cursor.getColumnIndex("pageNum")));
        page.setTopicNumber(cursor.getInt(cursor.getColumnIndex("topicNum")));
        page.setAudioStart(cursor.getInt(cursor.getColumnIndex("audioStart")));
        page.setAudioStop(cursor.getInt(cursor.getColumnIndex("audioStop")));
        page.setQrCode(cursor.getString(cursor.getColumnIndex("qrCode")));
        page.setVideoUrl(cursor.getString(cursor.getColumnIndex("videoUrl")));
        page.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));

        return page;
    }

    /**
     * LIKE makes % and _ in the code act as wildcards and ignores case for ASCII letters. The
     * first matching row is returned, or null when none match. A null code is searched as the text
     * "null".
     */
    public TopicPage getPageByQR(String pageQR) {
        TopicPage page = null;
        Cursor cursor = getDatabase().query(TABLE_NAME, null, "qrCode like "
                + DatabaseUtils.sqlEscapeString(String.valueOf(pageQR)), null, null, null, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            page = cursorToPage(cursor);
        }
        cursor.close();

        return page;
    }

    /**
     * Returns null rather than an empty list when the book has no pages, so callers must check for
     * null.
     */
    public List<TopicPage> getAllPagesForBook(int bookId) {
        List<TopicPage> allPages = null;

        Cursor cursor = getDatabase().query(TABLE_NAME, null, "book_id = "
                + bookId, null, null, null, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            allPages = new ArrayList<TopicPage>();

            do {
                allPages.add(cursorToPage(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return allPages;
    }

    public long createPage(TopicPage page) {
        return getDatabase().insert(TABLE_NAME, null, createPageValues(page));
    }

    /**
     * Reads page objects up to the array's END_ARRAY. Fields that parsePageField does not know are
     * skipped whole by skipField, unlike element fields, where unknown ones are kept.
     */
    public void parsePages(JsonParser jParser, BookTopic parentTopic) throws JsonParseException, IOException, ParseException {
        String fieldName; // store parsed field name here
        TopicPage page; // object that we are going to add after its full parsing

        while (jParser.nextToken() != JsonToken.END_ARRAY) {
            fieldName = jParser.getCurrentName();

            if ((fieldName == null) && (jParser.getText() != null) && ("{".contentEquals(jParser.getText()))) {
                // this is start of a page object
                page = createNewElement();
                while (jParser.nextToken() != JsonToken.END_OBJECT) {
                    fieldName = jParser.getCurrentName();

                    if (fieldName != null) {
                        if (!parsePageField(fieldName, jParser, page)) {
                            BookContentLoader.skipField(jParser);
                        }
                    }
                }
                parentTopic.addPage(page);
                // flush pages to the database in batches to limit memory use
                if ((parentTopic.getTopicNumber() != -1) && (parentTopic.getBookId() != -1) &&
                        (parentTopic.getPages().size() > 25)) {
                    mDatabaseManager.getTopicsService().saveTopicPages(parentTopic);
                    parentTopic.getPages().clear();
                    Runtime.getRuntime().gc();
                }
            }
        }
    }

    protected TopicPage createNewElement() {
        return new TopicPage();
    }

    /**
     * Advances onto the value only for recognised fields, and returns false otherwise so that the
     * caller skips the field.
     */
    protected boolean parsePageField(String fieldName, JsonParser jParser, TopicPage newPage) throws JsonParseException, IOException, ParseException {
        if (fieldName.contentEquals("page_number")) {

            jParser.nextToken();
            newPage.setPageNumber(jParser.getValueAsInt());
        } else if (fieldName.contentEquals("audio_start")) {

            jParser.nextToken();
            // Start and end times go through TopicPage.parseAudioPos and are stored as integers.
            int audioPos = TopicPage.parseAudioPos(jParser.getText());
            newPage.setAudioStart(audioPos);
        } else if (fieldName.contentEquals("audio_end")) {

            jParser.nextToken();
            int audioPos = TopicPage.parseAudioPos(jParser.getText());
            newPage.setAudioStop(audioPos);
        } else if (fieldName.contentEquals("page_code")) {

            jParser.nextToken();
            newPage.setQrCode(jParser.getText());
        } else if (fieldName.contentEquals("video")) {

            jParser.nextToken();
            String videoCode = PageElementBase.getVideoCodeFromUrl(jParser.getText());
            newPage.setVideoUrl(videoCode);
        } else if (fieldName.contentEquals("elements")) {

            // elements array, parse elements.
            jParser.nextToken();
            // The token just read is the array start that parseElements expects; parseElements
            // consumes the whole array, so this loop resumes at the next field.
            mDatabaseManager.getPageElementsService().parseElements(jParser, newPage);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Elements parsed from JSON carry no page, topic or book numbers, so each one is stamped from
     * the page before it is inserted; without this, getElementsByPageAndTopic could not find their
     * rows.
     */
    public void savePage(TopicPage page) {
        createPage(page);
        for (PageElementBase element : page.getElements()) {
            element.setPageNumber(page.getPageNumber());
            element.setTopicNumber(page.getTopicNumber());
            element.setBookId(page.getBookId());
            mDatabaseManager.getPageElementsService().savePageElement(element, page.getQrCode());
        }
    }

}
