/*
 * Fetches the server's list of active books and brings the local books database into line with it.
 * The constructor prepares a GET request, getBackendPath supplies its address, and dataLoaded runs
 * once the parsed JSON response is in. dataLoaded turns the "data" array into BookDescription
 * objects. It then deletes local books the server no longer lists, together with their content,
 * saves new ones, and rewrites those whose server update time changed. Finally it hands the
 * resulting set to a listener that is used once and then cleared.
 */
package com.si.dreamland.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.si.dreamland.database.BooksService;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.Constants;
import com.si.utils.SINetworkContext;
import com.si.utils.SIURLConnection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveBooksLoader extends SINetworkContext {

	private final static String TAG = "ActiveBookLoader";
	private Context mContext;

	public interface IActiveBookListener {
		void onGotActiveBooks(Set<BookDescription> books);
	}

	/**
	 * Receives the merged book set after a successful sync; it is cleared after one call, so
	 * setListener must be called again before each load that should report.
	 */
	private IActiveBookListener mBookListener;

	public ActiveBooksLoader(Context aCtx) {
		mContext = aCtx;
		// Only the inherited base parameters are sent; the app-type filter is appended to the URL
		// by getBackendPath instead.
		mConnection = new DURLConnection(getRequestParams(),
				SIURLConnection.SIRequestType.Get);

		mConnection.setUseAsyncTask(false);
		mConnection.setParseDataAfterReceive(true);

	}

	@Override
	public boolean dataLoaded() {
		BooksService bookDb = AppSettings.getDatabaseManager().getBooksService();
		boolean result = false;
		try {
			// Opened before any work and closed in finally, so the database is released on success
			// and on exceptions alike.
			bookDb.open();
			JSONObject json = mConnection.getParsedData();
			// A response without a "data" array throws here, and the method returns false before
			// any book is changed.
			JSONArray jsonBookArray = json.getJSONArray("data");

			Set<BookDescription> loadedBooks = convertJsonArrayToBookSet(jsonBookArray);
			// convertJsonArrayToBookSet returns null if any entry is malformed, and an empty list
			// is treated as failure too, so a bad or empty response never wipes the local books.
			if (loadedBooks == null || loadedBooks.size() == 0) {
				Log.e(TAG, "Failed to load a list of books!");
			} else {
				Set<BookDescription> localBooks = new HashSet<BookDescription>(bookDb.getAllBooks());

				// Both differences come from the same unmodified snapshots and BookDescription's
				// own equality. Example: local {A, B} and server {B, C} give A to remove and C to
				// save.
				Set<BookDescription> booksForRemoving = getBooksForRemoving(loadedBooks, localBooks);
				Set<BookDescription> booksForSaving = getBooksForSaving(loadedBooks, localBooks);

				for (BookDescription bookToRemove : booksForRemoving) {
					bookDb.removeBook(bookToRemove);
					AppSettings.getDatabaseManager().removeBookContent(bookToRemove);
				}

				for (BookDescription bookToSave : booksForSaving) {
					bookDb.saveBook(bookToSave);
				}

				// Matches against the local snapshot taken before saving, pairing books by id
				// rather than by equality.
				Set<BookDescription> booksForUpdating = getBooksForUpdating(loadedBooks, localBooks);
				for (BookDescription bookToUpdate : booksForUpdating) {
					bookDb.updateBook(bookToUpdate);
					Log.e(TAG, "Updated book" + bookToUpdate.toString());
				}

				// localBooks becomes the post-sync set: the old books minus the removed ones plus
				// the newly saved ones.
				localBooks.removeAll(booksForRemoving);
				localBooks.addAll(booksForSaving);

				for (BookDescription book : localBooks) {
					Log.d(TAG, book.toString());
				}

				if (mBookListener != null) {
					// The listener gets a copy, so later changes to localBooks don't reach it.
					mBookListener.onGotActiveBooks(new HashSet<BookDescription>(localBooks));
					mBookListener = null;
				}

				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			bookDb.close();
		}

		return result;
	}

	@Override
	public boolean updateInAsyncTask() {
		return false;
	}

	@Override
	public String getBackendPath() {
		List<Constants.AppType> supportedAppTypes = AppSettings.getSupportedAppTypes();
		String address = AppSettings.getServerUrl() + "books/active_v2";

		// List of application type sent only if it differs from ALL.
		if (supportedAppTypes.size() != 1
				|| supportedAppTypes.get(0).getAppId() != Constants.AppType.ALL.getAppId()) {
			// Ids are joined with commas and no trailing comma. Example: ids 1 and 3 give
			// "books/active_v2?apptype=1,3". An empty list also enters this branch and yields
			// "?apptype=" with no ids.
			String pars = "apptype=";
			for (int i = 0; i < supportedAppTypes.size(); ++i) {
				pars += supportedAppTypes.get(i).getAppId();
				if (i != (supportedAppTypes.size() - 1)) {
					pars += ",";
				}
			}

			address += "?" + pars;
		}
		
		return address;
	}

	public void setListener(IActiveBookListener aListener) {
		mBookListener = aListener;
	}

	/**
	 * Each entry needs id, title, video_parents and serial; update is optional, and an empty value
	 * leaves the server time unset. Any failure discards the whole set by returning null, so
	 * dataLoaded never acts on a partial list.
	 */
	private Set<BookDescription> convertJsonArrayToBookSet(JSONArray jsonBookArray) {
		Set<BookDescription> books = null;
		try {
			books = new HashSet<BookDescription>();
			for (int j = 0; j < jsonBookArray.length(); j++) {
				JSONObject currentJsonBook = jsonBookArray.getJSONObject(j);
				BookDescription book = new BookDescription();
				book.setBookId(currentJsonBook.getInt("id"));
				book.setName(currentJsonBook.getString("title"));
				book.setVideoId(PageElementBase.getVideoCodeFromUrl(currentJsonBook
						.getString("video_parents")));
				book.setSerial(currentJsonBook.getString("serial"));

				if (currentJsonBook.has("update")) {
					String serverUpdate = currentJsonBook.getString("update");
					if (!TextUtils.isEmpty(serverUpdate)) {
						book.setUpdatedOnServer(Constants.SERVER_DATE_TIME.parse(serverUpdate));
					}
				}

				books.add(book);
			}
		} catch (Exception e) {
			e.printStackTrace();
			books = null;
		}

		return books;
	}

	private Set<BookDescription> getBooksForRemoving(Set<BookDescription> loadedBooks,
			Set<BookDescription> localBooks) {
		// Local books the server no longer lists: local minus loaded.
		Set<BookDescription> booksForRemoving = new HashSet<BookDescription>(localBooks);
		booksForRemoving.removeAll(loadedBooks);

		return booksForRemoving;
	}

	private Set<BookDescription> getBooksForSaving(Set<BookDescription> loadedBooks,
			Set<BookDescription> localBooks) {
		// Server books not yet stored: loaded minus local.
		Set<BookDescription> booksForSaving = new HashSet<BookDescription>(loadedBooks);
		booksForSaving.removeAll(localBooks);

		return booksForSaving;
	}

	/**
	 * Books are matched by id, not by set equality. When the server update time differs, the
	 * server copy takes over the stored last-update value, language, app type and stats entries
	 * (which only the content carries) before it is written.
	 */
	private Set<BookDescription> getBooksForUpdating(Set<BookDescription> loadedBooks,
			Set<BookDescription> localBooks) {
		Set<BookDescription> booksForUpdating = new HashSet<BookDescription>();
		for (BookDescription book : localBooks) {
			for (BookDescription loadedBook : loadedBooks) {
				if (book.getBookId() == loadedBook.getBookId()) {
					// Compares millisecond values, so equal instants held in different Date
					// objects count as unchanged.
					if (book.getUpdatedOnServer().getTime() != loadedBook.getUpdatedOnServer()
							.getTime()) {
						// The loaded object is changed in place, and that same instance is what
						// updateBook writes.
						loadedBook.setLastUpdate(book.getLastUpdate());
						loadedBook.setLanguage(book.getLanguage());
						loadedBook.setBookAppType(book.getBookAppType());
						loadedBook.setStatsEntries(book.getStatsEntries());
						booksForUpdating.add(loadedBook);
					}
				}
			}
		}

		return booksForUpdating;
	}
}
