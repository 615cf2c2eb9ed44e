/*
 * Stores page elements in the elements table, reads them back, and turns a page's JSON element
 * array into element objects. Parsing fills each element from a fixed set of recognised fields and
 * keeps every other field as a JSON text blob. Reading back picks a subclass by type id and, when
 * that blob is present, deserialises it into the subclass with Jackson. Rows are found by page
 * number, topic number and book id, which PagesService.savePage stamps onto each element before
 * insertion. One ContentValues and one lazily built ObjectMapper are kept per service and reused
 * across calls.
 */
package com.si.dreamland.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.ElementsFactory;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.network.BookContentLoader;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PageElementsService extends DBTableBaseService {

    protected static final String TABLE_NAME = "elements";
    private static final String TAG = PageElementsService.class.getSimpleName();

    /**
     * This overridable hook is called from a field initialiser, so an override runs before any
     * subclass constructor body has set the subclass's own fields.
     */
    protected ElementsFactory createElementsFactory() {
        return new ElementsFactory();
    }

    /**
     * Reused for every insert: each call to createElementValues overwrites all eleven keys, so
     * nothing from a previous element survives. The returned object must be used before the next
     * call.
     */
    private ContentValues mContentValues = new ContentValues();
    private ElementsFactory mElementsFactory = createElementsFactory();
    /**
     * Built on demand by getObjectMapper and dropped after each page query.
     */
    private ObjectMapper mObjectMapper;

    public PageElementsService(DatabaseManager databaseManager) {
        super(databaseManager);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getDbCreateStatement() {
        return "create table " + TABLE_NAME + " ( _id integer primary key autoincrement, " +
                "idOnPage integer, " +
                "topicNum integer, " +
                "pageNum integer, " +
                "videoUrl text, " +
                "words text, " +
                "imageUrl text, " +
                "name text, " +
                "type_id integer, " +
                "book_id integer, " +
                "audioUrl text, " +
                "extension_json text " +
                " ); ";
    }

    protected ContentValues createElementValues(PageElementBase element) {
        mContentValues.put("topicNum", element.getTopicNumber());
        mContentValues.put("pageNum", element.getPageNumber());
        mContentValues.put("idOnPage", element.getId());
        mContentValues.put("videoUrl", element.getVideoUrl());
        mContentValues.put("imageUrl", element.getImageUrl());
        mContentValues.put("name", element.getName());
        mContentValues.put("type_id", element.getTypeId());
        mContentValues.put("book_id", element.getBookId());
        mContentValues.put("audioUrl", element.getAudioUrl());
        mContentValues.put("words", element.getWords());
        mContentValues.put("extension_json", element.getExtensionJson());
        return mContentValues;
    }

    /**
     * The element is created through the factory from type_id first, so its subclass matches the
     * stored type, and every column is then copied onto it.
     */
    protected PageElementBase cursorToElement(Cursor cursor) throws IOException, NullPointerException {
        int typeId = cursor.getInt(cursor.getColumnIndex("type_id"));
        PageElementBase element = mElementsFactory.createElementByType(typeId, this);
        element.setPageNumber(cursor.getInt(cursor.getColumnIndex("pageNum")));
        element.setTopicNumber(cursor.getInt(cursor.getColumnIndex("topicNum")));
        element.setId(cursor.getInt(cursor.getColumnIndex("idOnPage")));
        element.setVideoUrl(cursor.getString(cursor.getColumnIndex("videoUrl")));
        element.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
        element.setName(cursor.getString(cursor.getColumnIndex("name")));
        element.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
        element.setTypeId(typeId);
        element.setAudioUrl(cursor.getString(cursor.getColumnIndex("audioUrl")));
        element.setWords(cursor.getString(cursor.getColumnIndex("words")));
        element.setExtensionJson(cursor.getString(cursor.getColumnIndex("extension_json")));

        // When extra JSON was stored, a new instance of the same class is deserialised from it.
        // copyValues is called on that instance with the column-filled element, and the instance
        // replaces it. If deserialisation fails, the column-filled element is returned unchanged.
        if (!TextUtils.isEmpty(element.getExtensionJson())) {
            try {
                // Line breaks are stripped from the stored text before it is handed to Jackson.
                String json = element.getExtensionJson().replace("\n", "").replace("\r", "");
                Log.e(TAG, "Before parse:" + json);
                PageElementBase extendedElement = getObjectMapper().readValue(json, element.getClass());
                extendedElement.copyValues(element);
                element = extendedElement;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return element;
    }

    public List<PageElementBase> getElementsByPageAndTopic(int pageNumber, int topicNumber, int bookId) throws IOException {
        List<PageElementBase> result = new ArrayList<PageElementBase>();
        // The numbers are concatenated straight into the where clause; a null cursor yields an
        // empty list.
        Cursor cursor = getDatabase().query(TABLE_NAME, null, "pageNum = "
                + pageNumber + " AND " + "topicNum = " + topicNumber + " AND "
                + "book_id = " + bookId, null, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                PageElementBase element = cursorToElement(cursor);
                // type 21 elements are not returned in the page's element list
                if (element.getTypeId() != 21) {
                    result.add(element);
                }
            }
            cursor.close();
            // Discarding the mapper here means each page query builds a new one for its first
            // element that has extra JSON.
            mObjectMapper = null;
        }

        return result;
    }

    public long writePageElementToDb(PageElementBase pageElement) {
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return getDatabase().insert(TABLE_NAME, null, createElementValues(pageElement));
    }

    /**
     * Expects the parser on the array's opening token, and returns after reading that array's
     * END_ARRAY.
     */
    public void parseElements(JsonParser jParser, TopicPage parentPage) throws IOException, ParseException {
        String fieldName; // store parsed field name here
        PageElementBase newElement; // object that we are going to add after its full parsing
        StringBuilder extendedFields = new StringBuilder();

        while (jParser.nextToken() != JsonToken.END_ARRAY) {
            fieldName = jParser.getCurrentName();

            // At array level an object start appears as a token with no current name and the text
            // "{"; any other token at that level is passed over.
            if ((fieldName == null) && (jParser.getText() != null) && ("{".contentEquals(jParser.getText()))) {
                // this is start of an element object
                newElement = createNewElement();
                // Cleared for each element so that unrecognised fields of one element never leak
                // into the next.
                extendedFields.setLength(0);

                while (jParser.nextToken() != JsonToken.END_OBJECT) {
                    fieldName = jParser.getCurrentName();

                    if (fieldName != null) {
                        // Unknown fields are collected as text, separated by commas. For example,
                        // two unknown fields A and B end up as "{" + A + "," + B + "}" in the
                        // extension JSON, which cursorToElement later deserialises.
                        if (!parsePageElementField(fieldName, jParser, newElement)) {
                            if (extendedFields.length() > 0) {
                                extendedFields.append(",");
                            }
                            extendedFields.append(BookContentLoader.collectField(jParser));
                        }
                    }
                }
                // Elements with only recognised fields keep no extension JSON, so cursorToElement
                // skips Jackson for them.
                if (extendedFields.length() > 0) {
                    extendedFields.insert(0, "{");
                    extendedFields.append("}");
                    newElement.setExtensionJson(extendedFields.toString());
                }
                parentPage.addElement(newElement);
            }
        }
    }

    public PageElementBase createNewElement() {
        return new PageElementBase();
    }

    /**
     * For an unknown field this returns false without moving the parser, which stays on the field
     * name so the caller can collect the field. For a known field it advances onto the value and
     * stores it.
     */
    protected boolean parsePageElementField(String fieldName, JsonParser jParser, PageElementBase newElement) throws JsonParseException, IOException, ParseException {
        boolean parsed = true;
        if (fieldName.contentEquals("name")) {

            jParser.nextToken();
            newElement.setName(jParser.getText());
        } else if (fieldName.contentEquals("image")) {

            jParser.nextToken();
            newElement.setImageUrl(jParser.getText());
        } else if (fieldName.contentEquals("YouTube")) {

            jParser.nextToken();
            // Only the video code derived from the URL is kept, not the URL itself.
            String videoCode = PageElementBase.getVideoCodeFromUrl(jParser.getText());
            newElement.setVideoUrl(videoCode);
        } else if (fieldName.contentEquals("type_id")) {

            jParser.nextToken();
            newElement.setTypeId(jParser.getIntValue());
        } else if (fieldName.contentEquals("id")) {

            jParser.nextToken();
            newElement.setId(jParser.getIntValue());
        } else if (fieldName.contentEquals("desc")) {

            jParser.nextToken();
            newElement.setWords(jParser.getText());
        } else if (fieldName.contentEquals("audio_url")) {

            jParser.nextToken();
            newElement.setAudioUrl(jParser.getText());
        } else {
            parsed = false;
        }
        return parsed;
    }

    /**
     * The QR code has no column in the elements table, so it is set only on the object, after the
     * insert.
     */
    public void savePageElement(PageElementBase pageElement, String pageQrCode) {
        writePageElementToDb(pageElement);
        pageElement.setPageQRCode(pageQrCode);
    }

    /**
     * Configured so that only public fields are bound and unknown JSON properties are ignored;
     * getters, setters and creators are not auto-detected.
     */
    protected ObjectMapper getObjectMapper() {
        if (mObjectMapper == null) {
            mObjectMapper = new ObjectMapper();
            mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mObjectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
            mObjectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);
        }
        return mObjectMapper;
    }

}
