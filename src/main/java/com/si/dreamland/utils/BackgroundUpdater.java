/*
 * Runs one network load at a time on a low-priority background thread and reports the outcome to a
 * single UpdaterListener. Each public start method refuses to start while mThread is non-null,
 * records which UpdaterOperation is running, and hands a loader to a new LoaderThread. The thread
 * attaches the shared LoadObserver. Its callbacks clear mThread, post-process update-info or
 * book-content results, and then call onLoadSucceed or onError with the recorded operation. An
 * update check made with andLoadIfNeeded can chain straight into a book-content load, and then
 * success is reported only for that content load.
 */
package com.si.dreamland.utils;

import android.content.Context;
import android.util.Log;

import com.si.dreamland.database.BooksService;
import com.si.dreamland.dataobjects.BookAd;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.network.ActiveBooksLoader;
import com.si.dreamland.network.BookContentLoader;
import com.si.dreamland.network.LastUpdateLoader;
import com.si.utils.DebugUtils;
import com.si.utils.SIModel;
import com.si.utils.SIModelObserverAdapter;
import com.si.utils.SINetworkContext;

import java.util.Date;

public class BackgroundUpdater {
	private static final String TAG = "BackgroundUpdater";
	
	
	/**
	 * Stored in mUpdaterOperation and passed back to UpdaterListener so the caller knows which
	 * load finished.
	 */
	public enum UpdaterOperation { GetUpdateInfo, GetUpdatedBook, GetBookList };
	public interface UpdaterListener {
		public void onLoadSucceed(UpdaterOperation operation);
		public void onError(UpdaterOperation operation);
	}

	private LoaderThread mThread;
	private UpdaterListener mListener;
	
	/**
	 * One observer shared by every LoaderThread; run() attaches it, and it is detached on cancel()
	 * or when load() returns false.
	 */
	private LoadObserver mLoadingObserver = new LoadObserver();
	/**
	 * Handed to each new BookContentLoader when a load starts, so a later change affects only the
	 * next load.
	 */
	private BookContentLoader.IBookContentLoadListener mBookContentListener;
	private ActiveBooksLoader.IActiveBookListener mActiveBookListener;
	/**
	 * Set by startLoading and read by LoadObserver both to choose the post-processing and to name
	 * the operation reported.
	 */
	private UpdaterOperation mUpdaterOperation;
	
	/**
	 * Only checkForUpdates can set this true, and only processUpdateInfo reads it.
	 */
	private boolean mUpdateIfNeeded;
	private boolean mUseOldThread = false;
	
	private Context mContext;
	/**
	 * Filled from each successful update-info result and null until the first one arrives.
	 */
	private BookAd mAdToShow;

	
	
	public BackgroundUpdater(Context appContext) {
		mContext = appContext;
	}

	public void setListener(UpdaterListener updaterListener) {
		mListener = updaterListener;
	}

	public void setActiveBookListener(ActiveBooksLoader.IActiveBookListener activeBookListener) {
		mActiveBookListener = activeBookListener;
	}

	public void setBookContentListener(BookContentLoader.IBookContentLoadListener bookContentListener) {
		mBookContentListener = bookContentListener;
	}
	
	public void clearListeners() {
		mActiveBookListener = null;
		mBookContentListener = null;
	}
	
	/**
	 * Reports the book to the content listener with true, without any network work.
	 */
	public void notifyAlreadyLoaded(BookDescription book) {
		if (mBookContentListener != null) {
			mBookContentListener.onContentLoaded(book, true);
		}
	}

	public BookAd getAdToShow() {
		return mAdToShow;
	}
	
	/**
	 * Returns false without starting anything while another load is running.
	 */
	public boolean loadBookContent(BookDescription book) {
		boolean started = false;
		if (!isBusy()) {
			mUpdateIfNeeded = false;
			BookContentLoader newLoader = new BookContentLoader(book, mContext, DebugUtils.isOfflineEmulatorTest());
			newLoader.setBookContentLoadListener(mBookContentListener);
			startLoading(UpdaterOperation.GetUpdatedBook, newLoader);
			started = true;
		}
		return started;
	}
	
	/**
	 * The operation and mThread are set before the thread starts, so an observer callback always
	 * finds them in place.
	 */
	private void startLoading(UpdaterOperation anOperation, SINetworkContext aLoader) {
		mUpdaterOperation = anOperation;
		mThread = new LoaderThread(aLoader);
		mThread.start();
	}
	
	
	public boolean checkForUpdates(BookDescription book, boolean andLoadIfNeeded) { 
		boolean started = false;
		if (!isBusy()) {
			mUpdateIfNeeded = andLoadIfNeeded;
			startLoading(UpdaterOperation.GetUpdateInfo, new LastUpdateLoader(book, mContext));
			started = true;
		}
		return started;
	}
	
	
	public boolean updateBookList() {
		boolean started = false;
		if (!isBusy()) {
			mUpdateIfNeeded = false;
			ActiveBooksLoader newLoader = new ActiveBooksLoader(mContext);
			newLoader.setListener(mActiveBookListener);
			startLoading(UpdaterOperation.GetBookList, newLoader);
			started = true;
	    }
		return started;
	}

	/**
	 * Busy from startLoading until LoadObserver reports back or cancel() runs.
	 */
	public boolean isBusy() {
		return (mThread != null);
	}

	
	/**
	 * Clearing mThread lets a new load start at once; the old loader is cancelled and the shared
	 * observer is removed from it.
	 */
	public void cancel() {
		if (mThread != null) {
			mThread.cancel();
			mThread = null;
		}
	}

	public void setUseOldThread(boolean newVal) {
		mUseOldThread = newVal;
	}


	private class LoadObserver extends SIModelObserverAdapter {

		@Override
		public void modelDidLoad(SIModel aModel) {
			Log.d(TAG, "loaded context:" + aModel);
			// Cleared first because processUpdateInfo may call loadBookContent, which refuses to
			// start while isBusy() is true.
			mThread = null;
			boolean doNotify = true;
			// Book-list results need no post-processing here; the listener handles them.
			switch(mUpdaterOperation) {
			case GetUpdateInfo:
				doNotify = processUpdateInfo(aModel);
				break;
			case GetUpdatedBook:
				processBookContent(aModel);
				break;
			default:
				break;
			}
			// When processUpdateInfo chained a content load, doNotify is false and
			// mUpdaterOperation already reads GetUpdatedBook, so the finished update check is
			// never reported.
			if (doNotify && mListener != null) {
				mListener.onLoadSucceed(mUpdaterOperation);
			}
		}

		@Override
		public void modelDidFailToLoad(SIModel aModel) {
			mThread = null;
			Log.d(TAG, "Failed to load context:" + aModel);
			if (mListener != null) {
				mListener.onError(mUpdaterOperation);
			}
		}
	}


	/* The helper thread to load data in */
	public class LoaderThread extends Thread {
		private static final String TAG = "LoaderThread";
		private SINetworkContext mLoader;
		/**
		 * Checked once at the top of run(), so a cancel() before the thread runs skips the load
		 * entirely.
		 */
		private boolean mCancelled = false;
		
		public LoaderThread(SINetworkContext aLoader) {
			// Minimum priority keeps network work from competing with the foreground threads.
			this.setPriority(Thread.MIN_PRIORITY);
			mLoader = aLoader;
		}
		
		public void cancel() {
			mCancelled = true;
			if (mLoader != null) {
				mLoader.cancel();
				mLoader.removeObserver(mLoadingObserver);
			}
		}
		
		public boolean isCancelled() {
			return mCancelled;
		}
		
	    public void run() {
			Log.d(TAG, "LoaderThread run");
			if (mCancelled) {
				Log.d(TAG, "LoaderThread cancelled on start");
				return;
			}

			// Attached before load() so any callback fired during load() reaches LoadObserver.
			mLoader.addObserver(mLoadingObserver);
			if (!mLoader.load()) {
				Log.d(TAG, "Failed to run context!");
				// A false return from load() goes through the same failure path as an observer
				// callback. mLoader is detached and dropped first so a later cancel() skips it.
				SINetworkContext failedLoader = mLoader;
				failedLoader.removeObserver(mLoadingObserver);
				cleanup();
				mLoadingObserver.modelDidFailToLoad(failedLoader);
			}
	    }
	    
		protected void cleanup() {
			mLoader = null;
		}
	}
	

	/**
	 * Returns false only after starting a content load, which needs mUpdateIfNeeded true and a
	 * server update time later than the book's stored one. With equal times, the check is reported
	 * as succeeded and nothing more is loaded.
	 */
	private boolean processUpdateInfo(SIModel aModel) {
		boolean notifySuccess = true;
		LastUpdateLoader lastUpd = (LastUpdateLoader)aModel; 
		// The ad is taken from every update result, whether or not a download follows.
		mAdToShow = lastUpd.getAdToShow();
		BookDescription currentBook = lastUpd.getBook();
		Date currentUpdate = currentBook.getLastUpdate();
		Log.d(TAG, "lastUpdate:" + lastUpd.getLastUpdate() + " \nCurrent update:"+currentUpdate);
		
		if (mUpdateIfNeeded && lastUpd.getLastUpdate().after(currentUpdate)) {
			loadBookContent(lastUpd.getBook());
			notifySuccess = false;
		}
		return notifySuccess;
	}

	/**
	 * Copies the loader's update time onto the book and stores it. A database failure is only
	 * printed, and the operation is still reported as succeeded.
	 */
	private void processBookContent(SIModel aModel) {
		
		BookContentLoader bl = (BookContentLoader)aModel; 
		BookDescription contentBook = bl.getBook();
		contentBook.setLastUpdate(bl.getLastUpdate());
		try {
			BooksService booksDb = AppSettings.getDatabaseManager().getBooksService();
			booksDb.open();
			booksDb.updateBook(contentBook);
			booksDb.close();
		} 
		catch (Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	
}
