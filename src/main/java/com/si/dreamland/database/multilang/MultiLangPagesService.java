/*
 * Extends page storage with audio start and stop positions for each language. For each language
 * from getLanguages(true), it adds audioStart and audioStop integer columns with the language
 * suffix to the create statement. It maps those columns in createPageValues, cursorToPage and
 * parsePageField. Pages are created as MultiLangTopicPage, which the casts in those methods rely
 * on.
 */
package com.si.dreamland.database.multilang;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.si.dreamland.database.DatabaseManager;
import com.si.dreamland.database.PagesService;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.multilang.MultiLangTopicPage;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.MultiLangOptions;
import com.si.utils.DbUtils;

import java.io.IOException;
import java.text.ParseException;

public class MultiLangPagesService extends PagesService {
	
	public MultiLangPagesService(DatabaseManager dm) {
		super(dm);
	}

	@Override
	public String getDbCreateStatement() {
		// Adds two columns per language, so three languages add six integer columns, which
		// DbUtils.modifyCreateStatement merges into the base statement.
		String cols = "";
		MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true); 
		for (MultiLangOptions.Language lang : languages) {
			cols += "audioStart" + lang.suffix + " integer, ";
			cols += "audioStop" + lang.suffix + " integer, ";
		}
		
		return DbUtils.modifyCreateStatement(super.getDbCreateStatement(), cols);
	}
	
	@Override
	protected TopicPage createNewElement() {
		return new MultiLangTopicPage();
	}
		
	@Override
	protected ContentValues createPageValues(TopicPage myPage) {
		ContentValues values = super.createPageValues(myPage);
		MultiLangTopicPage topicPage = (MultiLangTopicPage) myPage;
		MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true); 
		for (MultiLangOptions.Language lang : languages) {
			values.put("audioStart" + lang.suffix, topicPage.getAudioStart(lang.langId));
	        values.put("audioStop" + lang.suffix, topicPage.getAudioStop(lang.langId));
		}
		return values;
	}
	
	@Override
	protected TopicPage cursorToPage(Cursor cursor) {
		// The cast relies on the base class building the page through createNewElement, which is
		// overridden here.
		MultiLangTopicPage page = (MultiLangTopicPage) super.cursorToPage(cursor);
		MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true); 
		for (MultiLangOptions.Language lang : languages) {
			page.setAudioStart(lang.langId, 
					cursor.getInt(cursor.getColumnIndex("audioStart" + lang.suffix)));
			page.setAudioStop(lang.langId, 
					cursor.getInt(cursor.getColumnIndex("audioStop" + lang.suffix)));
		}
		return page;
	}

	@Override
	protected boolean parsePageField(String fieldName, JsonParser jParser, 
			TopicPage newPage) throws JsonParseException, IOException, ParseException {
		// Base fields take priority over the per-language ones.
		boolean parsed = super.parsePageField(fieldName, jParser, newPage); 
		if (!parsed) {
			MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true); 
			for (MultiLangOptions.Language lang : languages) {
				// Matching is by substring, so any field name containing "audio_start" plus the
				// suffix counts.
				if (fieldName.contains("audio_start" + lang.suffix )) {
					jParser.nextToken();
					// The position text is converted by TopicPage.parseAudioPos and stored as an
					// integer.
					int audioStart = TopicPage.parseAudioPos(jParser.getText());
					((MultiLangTopicPage)newPage).setAudioStart(lang.langId, audioStart);
					parsed = true;
				} else if (fieldName.contains("audio_end" 
						+ lang.suffix)) {
					jParser.nextToken();
					int audioStop = TopicPage.parseAudioPos(jParser.getText());
					((MultiLangTopicPage)newPage).setAudioStop(lang.langId, audioStop);
					parsed = true;
				}
			}
		}		
		return parsed;
	}
	
}
