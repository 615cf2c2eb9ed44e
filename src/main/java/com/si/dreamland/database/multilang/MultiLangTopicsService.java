/*
 * Extends topic storage with one audio URL per language. For each language from
 * getLanguages(true), it adds an audioUrl column with the language suffix, writes and reads that
 * column, and accepts the matching suffixed "audio_url" JSON field. Topics are created as
 * MultiLangBookTopic, which keeps the casts in the other methods valid for topics built by this
 * service.
 */
package com.si.dreamland.database.multilang;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.si.dreamland.database.DatabaseManager;
import com.si.dreamland.database.TopicsService;
import com.si.dreamland.dataobjects.BookTopic;
import com.si.dreamland.dataobjects.multilang.MultiLangBookTopic;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.MultiLangOptions;
import com.si.utils.DbUtils;

import java.io.IOException;
import java.text.ParseException;

public class MultiLangTopicsService extends TopicsService {

	public MultiLangTopicsService(DatabaseManager dm) {
		super(dm);
	}
	
	@Override
	public String getDbCreateStatement() {
		// Adds one text column per language, merged into the base statement by
		// DbUtils.modifyCreateStatement. The base audioUrl column stays as well.
		MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true);
		String cols = "";
		for (MultiLangOptions.Language lang : languages) {
			cols += "audioUrl" + lang.suffix + " text, ";
		}
		
		return DbUtils.modifyCreateStatement(super.getDbCreateStatement(), cols);
	}


	@Override
	protected ContentValues createTopicValues(BookTopic myTopic) {
		ContentValues values = super.createTopicValues(myTopic);
		MultiLangBookTopic mlTopic = (MultiLangBookTopic) myTopic;
		MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true);
		for (MultiLangOptions.Language lang : languages) {
			values.put("audioUrl" + lang.suffix,
					mlTopic.getAudioUrl(lang.langId));
		}
		return values;
	}
	
	@Override
	protected BookTopic cursorToTopic(Cursor cursor) {
		// The cast holds because the base cursorToTopic builds the topic through createNewElement,
		// which is overridden here.
		MultiLangBookTopic mlTopic = (MultiLangBookTopic) super.cursorToTopic(cursor);
		MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true);
		for (MultiLangOptions.Language lang : languages) {
			mlTopic.setAudioUrl(lang.langId, cursor.getString(
					cursor.getColumnIndex("audioUrl" + lang.suffix)));
		}
		return mlTopic;
	}

	@Override
	protected boolean parseTopicField(String fieldName, 
			JsonParser jParser, BookTopic newTopic)
			throws JsonParseException, IOException, ParseException {
		// The base class matches the plain "audio_url" exactly, so only suffixed names reach the
		// language loop, where matching is also exact.
		boolean parsed = super.parseTopicField(fieldName, jParser, newTopic);
		if (!parsed) {
			MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true); 
			for (MultiLangOptions.Language lang : languages) {
				if (fieldName.contentEquals("audio_url" + lang.suffix)) { 
					jParser.nextToken();
					((MultiLangBookTopic)newTopic).setAudioUrl(lang.langId, jParser.getText());
					parsed = true;
				} 
			}
		}
		return parsed;
	}
	
	/**
	 * Both cursorToTopic and parseTopics in the base class call this, so every topic read or
	 * parsed here is a MultiLangBookTopic.
	 */
	@Override
	protected BookTopic createNewElement() {
		return new MultiLangBookTopic();
	}


}
