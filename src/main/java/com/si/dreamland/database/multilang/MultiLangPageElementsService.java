/*
 * Extends page-element storage with one video URL per language. For each language returned by
 * getLanguages(true), it adds a videoUrl column named with the language suffix to the create
 * statement, writes and reads that column, and accepts a matching "YouTube" JSON field. From that
 * field it stores the video code extracted from the URL. Elements are created as
 * MultiLangPageElement, which the casts in the write and parse paths rely on.
 */
package com.si.dreamland.database.multilang;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.si.dreamland.database.DatabaseManager;
import com.si.dreamland.database.PageElementsService;
import com.si.dreamland.dataobjects.multilang.MultiLangElementsFactory;
import com.si.dreamland.dataobjects.multilang.MultiLangPageElement;
import com.si.dreamland.dataobjects.pageelements.ElementsFactory;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.MultiLangOptions;
import com.si.utils.DbUtils;

import java.io.IOException;
import java.text.ParseException;

public class MultiLangPageElementsService extends PageElementsService {
	
	public MultiLangPageElementsService(DatabaseManager dm) {
		super(dm);
	}


	@Override
	public String getDbCreateStatement() {
		// Builds one "videoUrl<suffix> text, " fragment per language, so two languages add two
		// text columns. DbUtils.modifyCreateStatement then merges them into the base statement.
		MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true); 
		String cols = "";
		for (MultiLangOptions.Language lang : languages) {
			cols += "videoUrl" + lang.suffix + " text, ";
		}
		return DbUtils.modifyCreateStatement(super.getDbCreateStatement(), cols);
	}
	
	@Override
	public PageElementBase createNewElement() {
		return new MultiLangPageElement();
	}

	@Override
	protected ElementsFactory createElementsFactory() {
		return new MultiLangElementsFactory();
	}

	@Override
	protected ContentValues createElementValues(PageElementBase element) {
		// Adds one value per language on top of the base values. The cast assumes the element was
		// made by createNewElement.
		ContentValues values = super.createElementValues(element);
		MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true); 
		for (MultiLangOptions.Language lang : languages) {
			values.put("videoUrl" 
					+ lang.suffix, 
					((MultiLangPageElement)element).getVideoUrl(lang.langId));
		}
        return values;
	}

	@Override
	protected PageElementBase cursorToElement(Cursor cursor) throws IOException {
		PageElementBase element = super.cursorToElement(cursor); 
		// Elements that the base class builds as another type pass through unchanged, and no
		// language columns are read for them.
		if (element instanceof MultiLangPageElement) {
			MultiLangPageElement mlElement = (MultiLangPageElement) element;
			MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true); 
			for (MultiLangOptions.Language lang : languages) {
				String videoUrl = cursor.getString(cursor.getColumnIndex(
						"videoUrl" + lang.suffix));
				mlElement.setVideoUrl(lang.langId, videoUrl);
			}			
			
		}
		return element;
	}
		

	@Override
	protected boolean parsePageElementField(String fieldName,
			JsonParser jParser, PageElementBase newElement)
			throws JsonParseException, IOException, ParseException {
		// Language fields are tried only after the base class declines the name.
		boolean parsed = super.parsePageElementField(fieldName, jParser, newElement); 
		if (!parsed) {
			MultiLangOptions.Language languages[] = AppSettings.getMultiLangOptions().getLanguages(true); 
			for (MultiLangOptions.Language lang : languages) {
				// Matches "YouTube" plus the suffix exactly. The value is reduced to a video code
				// before being stored, so the column holds codes rather than full URLs.
				if (fieldName.contentEquals("YouTube" + lang.suffix)) { 
					jParser.nextToken();
					((MultiLangPageElement)newElement).setVideoUrl(
							lang.langId, PageElementBase.getVideoCodeFromUrl(jParser.getText()));
					parsed = true;
				} 
			}
		}
		return parsed;
	}
	
}
