/*
 * Fetches a book's full content, either from the server at book/<serial>/content or from a bundled
 * raw resource, and stream-parses it into the BookDescription passed in. load picks the source.
 * For bundled data it parses at once and calls finishLoading or failLoading itself; otherwise the
 * base load runs the request and then dataLoaded. parseBook walks the top-level JSON fields with
 * Jackson and fills in the book, handing "topics" to the database manager. A listener is called
 * when parsing starts and again when it ends.
 */
package com.si.dreamland.network;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.si.dreamland.R;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.Constants;
import com.si.utils.SIModel;
import com.si.utils.SINetworkContext;
import com.si.utils.SIURLConnection;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

/**
 * Loads full contents of book from the server.
 */
public class BookContentLoader extends SINetworkContext {
	private static final String TAG = BookContentLoader.class.getSimpleName();

	public interface IBookContentLoadListener {
		void onContentLoaded(BookDescription aBook, boolean aSuccess);
	}

	private String mBookId;
	private BookDescription mBook;
	private Context mContext;

	/**
	 * Taken from the "update" field; stays null if the content has none.
	 */
	private Date mLastUpdate;
	private boolean mLoadFromAssets;

	private IBookContentLoadListener mListener;

	@Override
	public String getBackendPath() {
		return AppSettings.getServerUrl() + "book/" + mBookId + "/content";
	}

	public BookContentLoader(BookDescription aBook, Context aCtx, boolean aLoadFromAssets) {
		mBook = aBook;
		// A null book gives an empty id and the path book//content.
		mBookId = mBook == null ? "" : mBook.getSerial();
		mContext = aCtx;
		mLoadFromAssets = aLoadFromAssets;

		mConnection = new DURLConnection(getRequestParams(), SIURLConnection.SIRequestType.Get);

		mConnection.setUseAsyncTask(false);
		mConnection.setParseDataAfterReceive(false);
	}

	public BookDescription getBook() {
		return mBook;
	}

	/**
	 * Sets listener that will get the parsed book when parsing of content will
	 * be finished.
	 * 
	 * @param aListener
	 */
	public void setBookContentLoadListener(IBookContentLoadListener aListener) {
		this.mListener = aListener;
	}

	@Override
	public boolean load() {
		boolean result = false;
		if (mLoadFromAssets) {
			if (dataLoaded()) {
				finishLoading();
			} else {
				failLoading();
			}

			// Returns true for bundled data even when parsing failed; the outcome is reported
			// through finishLoading or failLoading instead.
			result = true;
		} else {
			result = super.load();
		}

		return result;
	}

	@Override
	public boolean dataLoaded() {
		try {
      InputStream dataToParse = null;
      if (mLoadFromAssets) {
        dataToParse = mContext.getResources().openRawResource(R.raw.book);
      }
      else {
        dataToParse = mConnection.getData();
      }

			return parseBook(dataToParse);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public Date getLastUpdate(){
	  return mLastUpdate;
	}

	@Override
	public boolean updateInAsyncTask() {
		return false;
	}

	/**
	 * Parse data in aData and fill mBook object
	 * 
	 * @param aData
	 *            - data to parse
	 */
	public boolean parseBook(InputStream aData) {
		boolean success = true;
		Log.d(TAG, "Started parsing book conent");
    
		JsonFactory jfactory = new JsonFactory();

		JsonParser jParser = null;
		try {
      System.gc();
			jParser = jfactory.createJsonParser(aData);

			// notify we started book parsing
			if (mListener != null) {
				// This first callback passes false to mark that parsing has begun. The final one
				// passes true once parsing has ended, whether or not it succeeded.
				mListener.onContentLoaded(mBook, false);
			}

			// loop until token equal to "}"
			while (jParser.nextToken() != JsonToken.END_OBJECT) {
				if (!jParser.hasCurrentToken()) {
					// At end of input nextToken returns null, and without this check a truncated
					// stream would loop forever.
					throw new ParseException("Content ended before its object did", 0);
				}
				String fieldname = jParser.getCurrentName();

				if (fieldname != null) {
					// Cancellation is checked between named fields. It ends the parse with
					// failure, but the end callback still runs.
					if (getState() == SIModel.SIModelState.SIModelCancelled) {
						success = false;
						break;
					}

					if (fieldname.contentEquals("status")) {
						jParser.nextToken();
						// Any status other than 200 aborts the parse through the catch below.
						if (jParser.getValueAsInt() != 200) {
							throw new ParseException("Status is error:" + jParser.getText(), 1);
						}
					} else if (fieldname.contentEquals("update")) {
						jParser.nextToken();
						mLastUpdate = Constants.SERVER_DATE_TIME.parse(jParser.getText());
					} else if (fieldname.contentEquals("lang")) {
						jParser.nextToken();
						mBook.setLanguage(jParser.getText());
						Log.e(TAG, "Set lang:" + mBook.getLanguage());
					} else if (fieldname.contentEquals("topics")) {
						jParser.nextToken();
            // The database manager consumes the topics value itself. Its result becomes the
            // overall success, though later fields are still parsed.
            success = AppSettings.getDatabaseManager().parseBookContent(jParser, mBook);
					} else if (fieldname.contentEquals("app_type")) {
            jParser.nextToken();
            mBook.setBookAppType(jParser.getValueAsInt());
					} else if (fieldname.contentEquals("stats_entries")) {
					  jParser.nextToken();
            mBook.setStatsEntries(jParser.getValueAsInt());
					} else {
						// no name to use that in the book - skip
						skipField(jParser);
					}
				}
			}
		} catch (Throwable e) {
      e.printStackTrace();
      success = false;
    } finally {
			try {
			  jParser.close();
			} catch (Exception e) {
			  e.printStackTrace();
			}
		}

		Log.e(TAG, "Parsing complete, date:" + mLastUpdate + "__success:" + success);

		if (mListener != null) {
			mListener.onContentLoaded(mBook, true);
			// Cleared after the end callback, so a listener hears about at most one parse.
			mListener = null;
		}

		return success;
	}

	/**
	 * Skips value under current token.
	 * 
	 * @param jParser
	 */
	public static void skipField(JsonParser jParser) throws IOException {
		// Called with the parser on a field name. A scalar value is consumed in one step, while an
		// object or array is followed until its matching close. Example: {"b":[1]} moves the level
		// 1, 2, 1, 0 and stops on the outer brace.
		int level = 0;

		do {
			JsonToken token = jParser.nextToken();
			if (token.isStructStart()) {
				++level;
			} else if (token.isStructEnd()) {
				--level;
			}

		} while (level > 0);
	}

	/**
	 * Collects value under current token to String.
	 * 
	 * @param jParser
	 */
	public static String collectField(JsonParser jParser) throws IOException {
		// Rebuilds the field as JSON text from its name. Strings and field names are quoted, other
		// tokens keep their raw text, and a colon follows each field name. A comma comes after a
		// value or a closed container unless a closer is next. Example: field a with value
		// {"b":1,"c":"x"} yields "a":{"b":1,"c":"x"}.
		int level = 0;

		StringBuilder skippedBuilder = new StringBuilder();
		skippedBuilder.append("\"");
		skippedBuilder.append(jParser.getText());
		skippedBuilder.append("\":");

		boolean addCommaAfter = false;

		do {
			JsonToken token = jParser.nextToken();

			if (addCommaAfter) {
				// if next is not end of array or object, then another element follows
				if (token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY) {
					skippedBuilder.append(",");
				}
				addCommaAfter = false;
			}

			if (token == JsonToken.VALUE_STRING || token == JsonToken.FIELD_NAME) {
				skippedBuilder.append("\"");
				skippedBuilder.append(jParser.getText());
				skippedBuilder.append("\"");
			} else {
				skippedBuilder.append(jParser.getText());
			}

			if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
				++level;
			} else if (token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY) {
				--level;
				addCommaAfter = true;
			} else if (jParser.getCurrentToken() == JsonToken.FIELD_NAME) {
				skippedBuilder.append(":");
			} else {
				addCommaAfter = true;
			}

		} while (level > 0);

		return skippedBuilder.toString();
	}

	public static void logParserState(JsonParser jParser) throws IOException {
		Log.i(TAG, "Parser-curToken:" + jParser.getCurrentToken() + "_"
				+ "curName:" + jParser.getCurrentName() + "_" + "curText:" + jParser.getText()
				+ "_" + "curVal:" + jParser.getCurrentValue());
	}

}
