/*
 * Single holder of the supported book list and driver of its download. initAndDownloadBooksList
 * starts a book-list fetch on a BackgroundUpdater. When that reports back, the list is reloaded
 * from the database, and if content download was requested, updateAllBooksContents walks the list
 * by mLoadBookIndex with one updater call per book. Each completion comes back through
 * BgUpdaterListener and moves to the next book unless a failure stops the run. At the end, failed
 * books with no stored content are dropped and onBooksUpdated fires. It also applies the last
 * scanned book's language when resolving strings.
 */
package com.si.dreamland.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.si.dreamland.R;
import com.si.dreamland.database.BooksService;
import com.si.dreamland.database.TopicsService;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.network.ActiveBooksLoader;
import com.si.dreamland.network.BookContentLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BooksManager {
	private static final String TAG = BooksManager.class.getSimpleName();
	private List<BookDescription> mSupportedBooks;
	private BooksManagerListener mListener;
	private BackgroundUpdater mUpdater;
	private int mLoadBookIndex;
	private boolean mUpdateAfterLoadBooks;
	/**
	 * Created lazily by getInstance and shared by all callers.
	 */
	private static BooksManager mInstance;
	private Context mAppContext;
	/**
	 * True by default: a failed book goes into mFailedBooks and the walk continues. False makes
	 * the first failure end the walk with onBooksUpdated(false).
	 */
	private boolean mIgnoreContentLoadFails = true;
	private BookDescription mLastScannedBook;
	
	private List<BookDescription> mFailedBooks = new ArrayList<BookDescription>();
	private int mTestLoadsCount = 0;

	
	/**
	 * The synchronized modifier and the inner block both lock BooksManager.class; the lock is
	 * reentrant, so the nested acquire succeeds.
	 */
	public static synchronized BooksManager getInstance() {
		if (mInstance == null) {
			synchronized (BooksManager.class) {
				if (mInstance == null) {	//double check so that two threads cannot both create an instance
			        mInstance = new BooksManager();
				}
			}
		}

		return mInstance;
	}
	
	//The book serial is the scanned code without its trailing 8 characters
	public static String getBookSerialFromCode(String fullBookCode) {
		// A 12-character code yields its first 4 characters, and codes of 8 or fewer characters
		// come back whole.
		if (fullBookCode.length() > 8) {
			return fullBookCode.substring(0, fullBookCode.length() - 8);
		}
		return fullBookCode;
	}

	public List<BookDescription> getSupportedBooks() {
		// Lazily creates an empty list so callers never get null; loadBooksFromDB replaces it with
		// the stored books.
		if (mSupportedBooks == null) {
			mSupportedBooks = new ArrayList<BookDescription>();
		}
		return mSupportedBooks;
	}
	
	public List<BookDescription> getUpdateFailedBooks() {
		return mFailedBooks;
	}
	
	/**
	 * A lastUpdate later than 1 ms after the epoch counts as loaded, so null, 0 and 1 all mean no
	 * content was ever stored.
	 */
	public int countBooksWithLoadedContent() {
		int result = 0;
		Date notLoaded = new Date(1);
		for(BookDescription book : getSupportedBooks()) {
			if (book.getLastUpdate() != null && book.getLastUpdate().after(notLoaded)) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * True when the book's getTopicsCount() is above zero. Any database error gives false.
	 */
	public static boolean isBookHaveContentInDB(BookDescription book) {
		long topicsCount = 0;
		try {
				TopicsService topicsDb = AppSettings.getDatabaseManager().getTopicsService();
				topicsDb.open();
				topicsCount  = topicsDb.getTopicsCount(book.getBookId());
				topicsDb.close();
		} catch (Exception e){
			e.printStackTrace();
		}
		return (topicsCount > 0);
	}
	
	public void setIgnoreDownloadContentFails(boolean newIgnoreVal) {
		mIgnoreContentLoadFails = newIgnoreVal;
	}

	
	/**
	 * Clears mFailedBooks and swaps in a new updater wired to the given listeners before starting
	 * the list fetch. andDownloadContent decides whether the content walk follows on its own.
	 */
	public void initAndDownloadBooksList(Context appContext, BooksManagerListener aListener, boolean andDownloadContent
			, ActiveBooksLoader.IActiveBookListener aBooksListener, BookContentLoader.IBookContentLoadListener aContentListener) {
		mAppContext = appContext.getApplicationContext();
		mListener = aListener;
		mUpdateAfterLoadBooks = andDownloadContent;
		mFailedBooks.clear();
		mUpdater = new BackgroundUpdater(mAppContext);
		mUpdater.setActiveBookListener(aBooksListener);
		mUpdater.setBookContentListener(aContentListener);
		mUpdater.setListener(new BgUpdaterListener());
		mUpdater.updateBookList();
	}
	
	/**
	 * Starts at -1 because checkNextBookUpdate increments before reading, so the first book
	 * checked is index 0. An updater created here gets no content or book-list listeners.
	 */
	public boolean updateAllBooksContents() {
		mLoadBookIndex = -1;
		if (mUpdater == null) {
			mUpdater = new BackgroundUpdater(mAppContext);
			mUpdater.setListener(new BgUpdaterListener());
		}
		return checkNextBookUpdate(false);
	}
	
	
	
	/**
	 * On a database error the previous list is kept; the result is true only when the list ends up
	 * non-empty.
	 */
	public boolean loadBooksFromDB() {
		BooksService booksDb = null;
		try {
				booksDb = AppSettings.getDatabaseManager().getBooksService();
				booksDb.open();
				mSupportedBooks = booksDb.getAllBooks();
		} catch (Exception e){
			e.printStackTrace();
		}	finally {
			try {
				if (booksDb != null) booksDb.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return ( getSupportedBooks().size() > 0);
	}
	
	/**
	 * Compares bookId with each book's serial; the first match wins, and null comes back when none
	 * matches.
	 */
	public BookDescription getBookById(String bookId) {
		BookDescription result = null;
		List<BookDescription> allBooks = getSupportedBooks();
		for(BookDescription book : allBooks) {
			if(book.getSerial().contentEquals(bookId)) {
				result = book;
				break;
			}
		}
		return result;
	}
	
	public BookDescription getLastBook() {
		return mLastScannedBook;
	}
	
	public void setLastBook(BookDescription bookDesc) {
		mLastScannedBook = bookDesc;
	}

	
	/**
	 * Dropping mListener means callbacks still in flight no longer reach the caller, and a null
	 * mUpdater stops checkNextBookUpdate from starting more loads.
	 */
	public void cancel() {
		mListener = null;
		if (mUpdater != null) {
			mUpdater.cancel();
			mUpdater = null;
		}
	}

	
	public boolean setAppLocaleToCurrentBook(Context context) {
		return mLastScannedBook == null 
				? false : BooksManager.setLocale(context, mLastScannedBook.getLanguage());
	}
	
	/**
	 * When the book's language differs from the locale_marker string of the caller's resources,
	 * setLocale is tried first. The string is still read from callerContext's own resources.
	 */
	public String getLocalizedStr(Context callerContext, @StringRes int strResId) {
		
		if (mLastScannedBook != null && !TextUtils.isEmpty(mLastScannedBook.getLanguage())) {
			String defLocale = callerContext.getString(R.string.locale_marker);
			if (!defLocale.equals(mLastScannedBook.getLanguage())) {
				Log.e(TAG, "Need to change locale. Let's do it right not! Marker='" + defLocale + "', bookLocale='" + mLastScannedBook.getLanguage() + "'");
				setAppLocaleToCurrentBook(callerContext);
			}
		}
		return callerContext.getString(strResId);
	}
	
	//Applies the system default locale for the caller context
	public static void restoreLocaleToSystem(Context callerContext) {
		Log.e(TAG, "restoreLocaleToSystem");
		setLocale(callerContext, Locale.getDefault().getLanguage());
	}

	/**
	 * Builds a new Resources from a copy of the context's configuration with the language
	 * replaced, and reads app_name from it. True means only that no exception occurred.
	 */
	public static boolean setLocale(Context context, String lang) {
		boolean result = false;
		if (context != null && !TextUtils.isEmpty(lang)) {
			try {
				Log.d(TAG, "Current locale:"+ context.getResources().getConfiguration().locale.getLanguage()
						+ "_requestedLocale:"+lang);
	
				Configuration config = new Configuration(context.getResources().getConfiguration());
				config.locale = new Locale(lang);
	
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				Resources resources = new Resources(context.getAssets(), metrics, config);

		        resources.getString(R.string.app_name);	//Actually to apply locale
				
				Log.d(TAG, "Def locale after change:"+ Locale.getDefault().getLanguage() 
						+ "_current:"+resources.getConfiguration().locale.getLanguage());
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Advances mLoadBookIndex and takes one of three paths. An updatedOnServer time of 0 starts an
	 * update check with chained download. A server date later than lastUpdate starts a content
	 * load directly. Otherwise the book is reported as loaded, and the walk recurses through
	 * processUpdatedContent. With three up-to-date books, nested calls handle indices 0 to 2, and
	 * index 3 reports success. Returns false only when no updater exists or a start is refused.
	 */
	private boolean checkNextBookUpdate(boolean wasJustUpdating) {
		boolean started = true;
		mLoadBookIndex++;
		if (mUpdater == null) {
			started = false;
		}
		else if (mLoadBookIndex < getSupportedBooks().size()) {
			BookDescription newBook = getSupportedBooks().get(mLoadBookIndex); 
			if (newBook.getUpdatedOnServer().getTime() == 0) {
				started = mUpdater.checkForUpdates(newBook, true);
			}
			else {
				if(newBook.getUpdatedOnServer().after(newBook.getLastUpdate())){
					started = mUpdater.loadBookContent(newBook);
				}
				else {
					mUpdater.notifyAlreadyLoaded(newBook);
					processUpdatedContent(true);
				}
			}
		}
		else {
			//Finished !!!
			notifyBooksUpdated(true);
		}
		return started;
	}
	
	/**
	 * Reloads the book at the current index, used after an update check that did not chain a
	 * download itself.
	 */
	private boolean loadCurrentBookContent() {
		boolean result = false;
		if(mUpdater != null) {
			if (mLoadBookIndex < getSupportedBooks().size()) {
				BookDescription newBook = getSupportedBooks().get(mLoadBookIndex); 
				result = mUpdater.loadBookContent(newBook); 
			}
		}
		return result;
	}
	
	/**
	 * Either a failure that is not ignored or a refused start of the next book ends the walk with
	 * onBooksUpdated(false).
	 */
	private void processUpdatedContent(boolean success) {
		if (!success && !mIgnoreContentLoadFails) {
			notifyBooksUpdated(false);
		}
		else {
			if (mIgnoreContentLoadFails && success == false) {
				mFailedBooks.add(getSupportedBooks().get(mLoadBookIndex));
				Log.e(TAG, "Got loading CONTENT fail!!!!!!!!!!!!!!!!");
			}
			
			if (!checkNextBookUpdate(false)) {
				notifyBooksUpdated(false);
			}
		}
	}
	
	/**
	 * A GetUpdateInfo success arrives only when BackgroundUpdater chained no download. With
	 * mUpdateAfterLoadBooks the walk simply moves on; without it the current book's content is
	 * loaded anyway.
	 */
	private void processUpdatedInfo(boolean success) {
		if (success) {
			if (mUpdateAfterLoadBooks) {
				processUpdatedContent(true);
			}
			else {
				if(!loadCurrentBookContent()) {
					notifyBooksUpdated(false);
				}
			}
		}
		else {
			Log.e(TAG, "Got loading INFO fail!!!!!!!!!!!!!!!!");
			processUpdatedContent(false);	//Handled like a failed content load
		}
	}

	
	/**
	 * With content download requested, a non-empty list skips onBooksListDownloaded and goes
	 * straight into the walk, whose end is reported by onBooksUpdated.
	 */
	private void processGetBookListOperation() {
		if(getSupportedBooks().size() == 0) {
			notifyBooksListDownloaded(false);	//if no books and no cached books in DB call this failed.
		}
		else if(mUpdateAfterLoadBooks) {
			updateAllBooksContents();
		}
		else {
			notifyBooksListDownloaded(true);
		}
	}

	
	private void notifyBooksListDownloaded(boolean success) {
		if (mListener != null) {
			mListener.onBooksListDownloaded(success);
		}
	}
	
	/**
	 * Failed books whose lastUpdate is not after 1 ms past the epoch, so that no content was ever
	 * stored, are removed from the supported list first. Failed books with older content stay. The
	 * updater's listeners are cleared last.
	 */
	private void notifyBooksUpdated(boolean success) {
		Date notLoaded = new Date(1);
		for(BookDescription book : mFailedBooks) {
			if (!book.getLastUpdate().after(notLoaded)) {
				getSupportedBooks().remove(book);
			}
		}
		if (mListener != null) {
			mListener.onBooksUpdated(success);
		}
		if (mUpdater != null) {
			mUpdater.clearListeners();
		}
	}
	
	
	/**
	 * Routes each updater outcome back into the walk. For GetBookList, both outcomes reload the
	 * list from the database, so cached books stay available after a failed fetch.
	 */
	private class BgUpdaterListener implements BackgroundUpdater.UpdaterListener {

		@Override
		public void onLoadSucceed(BackgroundUpdater.UpdaterOperation operation) {
			switch(operation) {
			case GetUpdateInfo:
				processUpdatedInfo(true);
				break;
			case GetUpdatedBook:
				processUpdatedContent(true);
				break;
			case GetBookList:
				loadBooksFromDB();
				BooksManager.this.processGetBookListOperation();
				break;
			default:
				break;
			}
		}

		@Override
		public void onError(BackgroundUpdater.UpdaterOperation operation) {
			switch(operation) {
			case GetUpdateInfo:
				processUpdatedInfo(false);
				break;
			case GetUpdatedBook:
				processUpdatedContent(false);
				break;
			case GetBookList:
				loadBooksFromDB();
				BooksManager.this.notifyBooksListDownloaded(false);
				break;
			default:
				break;
			}
		}
	}

	
	
    /**
     * onBooksListDownloaded reports a list fetch that no content walk follows; onBooksUpdated
     * reports the end of a content walk.
     */
    public interface BooksManagerListener {
    	public void onBooksListDownloaded(boolean success);
    	public void onBooksUpdated(boolean success);
    }


}
