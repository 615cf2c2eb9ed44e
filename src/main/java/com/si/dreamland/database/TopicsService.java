/*
 * Persists book topics in the SQLite table "topics" and builds them from a streamed JSON array.
 * parseTopics reads each topic object field by field through parseTopicField, which hands a nested
 * "pages" value to the pages service. When the object closes, saveTopicToDB inserts the topic row
 * and then each of its pages, stamped with the topic number and book id. createNewElement,
 * createTopicValues, cursorToTopic and parseTopicField are the points a subclass overrides to add
 * its own topic type, columns and JSON fields.
 */
package com.si.dreamland.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.BookTopic;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.network.BookContentLoader;

import java.io.IOException;
import java.text.ParseException;

public class TopicsService extends DBTableBaseService {
	protected static final String TABLE_NAME = "topics";
	private static final String TAG = TopicsService.class.getSimpleName();
	
	public TopicsService(DatabaseManager dm) {
		super(dm);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	public String getDbCreateStatement() {
		// Column names must match the keys in createTopicValues and cursorToTopic. Subclasses
		// append further columns to this statement.
		return "create table " + TABLE_NAME + " ( " + "_id" 
				+ " integer primary key autoincrement, " + "topicNum" 
				+ " integer, " + "name" + " text, " + "startPage"
				+ " integer, " + "endPage" + " integer, "
				+ "book_id" + " integer, " + "audioName" + " text, "
				+ "audioUrl" 
				+ " text  ); ";
	}

		
	protected ContentValues createTopicValues(BookTopic myTopic) {
		ContentValues values = new ContentValues();
        values.put("topicNum", myTopic.getTopicNumber());
        values.put("name", myTopic.getTopicName());
        values.put("startPage", myTopic.getStartPage());
        values.put("endPage", myTopic.getEndPage());
        values.put("audioName", myTopic.getAudioName());
        values.put("audioUrl", myTopic.getAudioUrl());
        values.put("book_id", myTopic.getBookId());
        return values;
	}
	
	protected BookTopic cursorToTopic(Cursor cursor) {
		// Creating the topic through createNewElement lets a subclass receive its own BookTopic
		// type and cast the result after calling this.
		BookTopic topic = createNewElement();
		topic.setTopicName(cursor.getString(cursor.getColumnIndex("name")));
		topic.setTopicNumber(cursor.getInt(cursor.getColumnIndex("topicNum")));
		topic.setStartPage(cursor.getInt(cursor.getColumnIndex("startPage")));
		topic.setEndPage(cursor.getInt(cursor.getColumnIndex("endPage")));
		topic.setBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
		topic.setAudioName(cursor.getString(cursor.getColumnIndex("audioName")));
		topic.setAudioUrl(cursor.getString(cursor.getColumnIndex("audioUrl")));
	    
		return topic;
	}


	/**
	 * Matches on both topic number and book id. If several rows match, the first one the cursor
	 * returns is used. No match gives null.
	 */
	public BookTopic getTopicByNumberAndBook(int topicNumber, int bookId) {
		SQLiteDatabase db = getDatabase();
	    Cursor c_topics = db.query(TABLE_NAME, null,  
	    		"topicNum" + " = "
	    		+ topicNumber + " AND " + "book_id" + " = " + bookId, null, null, null, null);

	    BookTopic topic;
	    if (c_topics != null && c_topics.getCount() > 0) {
	    	c_topics.moveToFirst();
	    	topic = cursorToTopic(c_topics);
	    } else {
	    	topic = null;
	    }
	    c_topics.close();
	    return topic;
	}

	public long getTopicsCount(int bookId) {
		SQLiteDatabase db = getDatabase();
		// Counts the rows whose book column equals bookId, passing the id as a bound argument.
		return DatabaseUtils.queryNumEntries(db, TABLE_NAME, COLUMN_BOOK_ID + " = ?", new String[]{String.valueOf(bookId)});
	}	
	
	public long createTopic(BookTopic topic) {
		// Returns the new row id, or -1 when SQLite reports that the insert failed.
		return getDatabase().insert(TABLE_NAME, null, createTopicValues(topic));
	}
	
	/**
	 * The parser should sit on the opening bracket of the topics array, and this loop consumes
	 * tokens up to the closing bracket. Each topic is written as soon as its object ends, so a
	 * failure partway through leaves the earlier topics stored.
	 */
	public void parseTopics(JsonParser jParser, BookDescription book) throws JsonParseException, IOException, ParseException {
		while (jParser.nextToken() != JsonToken.END_ARRAY) {
			// Once input runs out, nextToken keeps returning null rather than END_ARRAY. Without
			// this check the loop would never end.
			if (!jParser.hasCurrentToken()) {
				throw new ParseException("Content ended before its topics did", 0);
			}
			String fieldName = jParser.getCurrentName();
			// An unnamed token whose text is "{" starts an array element. Any other token at this
			// level is stepped over.
			if (fieldName == null 
				&& jParser.getText() != null && "{".contentEquals(jParser.getText())) {
				// parsing of one topic
				BookTopic newTopic = createNewElement();
				// parseTopicField reads no book id field, so the id is taken from the enclosing
				// book.
				newTopic.setBookId(book.getBookId());
				while (jParser.nextToken() != JsonToken.END_OBJECT) {
					fieldName = jParser.getCurrentName();
					if (fieldName != null) {	
						// Fields that parseTopicField does not recognise are handed to skipField.
						boolean parsed = parseTopicField(fieldName, jParser, newTopic);
						if (!parsed) {
							BookContentLoader.skipField(jParser);
						}
					}
				}
				
				saveTopicToDB(newTopic);
			}
		}
	}


	protected BookTopic createNewElement() {
		return new BookTopic();
	}


	/**
	 * Returns true when fieldName was handled, and each handled case first advances the parser
	 * from the name to its value. Returning false leaves the parser on the name so the caller can
	 * skip it, and lets an override try its own fields after calling this.
	 */
	protected boolean parseTopicField(String fieldName, JsonParser jParser,
			BookTopic newTopic) throws JsonParseException, IOException,
			ParseException {
		boolean parsed = true;
		if (fieldName.contentEquals("topic_name")) {
			jParser.nextToken();
			newTopic.setTopicName(jParser.getText());
			
		} else if (fieldName.contentEquals("topic_num")) {
			jParser.nextToken();
			newTopic.setTopicNumber(jParser.getValueAsInt());
			
		} else if (fieldName.contentEquals("audio_name")) {
			jParser.nextToken();
			newTopic.setAudioName(jParser.getText());
			
		} else if (fieldName.contentEquals("audio_url")) {
			jParser.nextToken();
			newTopic.setAudioUrl(jParser.getText());
			
		} else if (fieldName.contentEquals("pages")) {
			jParser.nextToken();
			// The nested pages value is parsed by the pages service, together with newTopic.
			mDatabaseManager.getPagesService().parsePages(
					jParser, newTopic);
		} else {
			parsed = false;
		}
		return parsed;
	}	
	
	
	
	
	/**
	 * Inserts the topic row first, then its pages.
	 */
	private void saveTopicToDB(BookTopic topic) {
		createTopic(topic);
		saveTopicPages(topic);
	}
	
	public void saveTopicPages(BookTopic topic) {
		// JSON field order is free, so "topic_num" may arrive after "pages". Stamping each page
		// with the topic's number and book id only at save time keeps the pages consistent with
		// their topic.
		int topicNumber = topic.getTopicNumber();
		for (TopicPage page : topic.getPages()) {
			page.setTopicNumber(topicNumber);
			page.setBookId(topic.getBookId());
			mDatabaseManager.getPagesService().savePage(page);
		}
	}
	
	
}
