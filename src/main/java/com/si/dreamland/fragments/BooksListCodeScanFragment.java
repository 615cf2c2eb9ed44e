/*
 * Treats a scanned code as a book QR code. The background step looks the code up in the books
 * database, and the post step remembers the found book as the last book, shows its name and
 * launches its video. mResult carries the lookup outcome from the background step to
 * onPostProcess, and a code stored in the static mPrevBookPageCode is replayed once on resume.
 */
package com.si.dreamland.fragments;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.database.BooksService;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BooksManager;

/**
 * UI fragment, for code scan display
 *
 */
public class BooksListCodeScanFragment extends CodeScanFragmentBase {

	/**
	 * Static, so a pending code outlives the fragment instance; onResume replays it and then
	 * clears it.
	 */
	private static String mPrevBookPageCode = null;

	private TextView mTvCurrentBook;

	private enum ScannedResult { BOOK, NEED_SHOW_CURRENT_VIDEO, INVALID}
	private ScannedResult mResult;	

	private Dialog mBookActionDialog;

	@Override
	protected boolean onBgCodeProcess(String code) {
		boolean processed = true;
		BooksService booksDb = AppSettings.getDatabaseManager().getBooksService();
		// Reset first, so a failed or empty lookup leaves INVALID, which onPostProcess ignores.
		mResult = ScannedResult.INVALID;
		try {
			booksDb.open();
			mLastActiveBook = booksDb.getBookByQR(code);
			if (mLastActiveBook != null) {
				mResult = ScannedResult.NEED_SHOW_CURRENT_VIDEO;
			} else {
				processed = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A lookup error is treated like an unrecognised code.
			processed = false;
		} finally {
			// The database is closed even when the lookup threw, and errors while closing are
			// ignored.
			try {
				booksDb.close();	
			} catch (Exception ex) {
				// nothing to do
			}
		}

		return processed;
	}

	@Override
	protected boolean onPostProcess(TopicPage page) {
		if (mLastActiveBook != null) {
			BooksManager.getInstance().setLastBook(mLastActiveBook);
			if (mTvCurrentBook.getVisibility() == View.GONE) {
				mTvCurrentBook.setVisibility(View.VISIBLE);
			}
			mTvCurrentBook.setText(getString(R.string.qr_scan_current_book, mLastActiveBook.getName()));
		}
		// Returns true only after a video was shown, which tells the base class to skip its own
		// handling.
		boolean skipPostPrcessing = false;
		
		switch (mResult) {
		case NEED_SHOW_CURRENT_VIDEO:
			showVideoForBook(mLastActiveBook);
			skipPostPrcessing = true;
			setQRProcessed();
			break;
		default:
			break;
		}
		return skipPostPrcessing;
	}

	@Override
	protected void initUI(View rootView) {
		mTvCurrentBook = (TextView) rootView.findViewById(R.id.scanner_current_book);
		// The label starts hidden when no book was scanned before, and the first successful scan
		// makes it visible.
		if (BooksManager.getInstance().getLastBook() != null) {
			mTvCurrentBook.setText(getString(R.string.qr_scan_current_book, BooksManager.getInstance().getLastBook().getName()));
		} else {
			mTvCurrentBook.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_codes_scan;
	}
	
	@Override
	public void onPause() {

		super.onPause();

		closeBookActionDialog();
	}

	@Override
	public void onResume() {
		super.onResume();		
		if (!TextUtils.isEmpty(mPrevBookPageCode)) {
			codeRecognized(mPrevBookPageCode);
			mPrevBookPageCode = null;
		}
	}
	
	private void showVideoForBook(BookDescription book) {
		if (book == null || TextUtils.isEmpty(book.getVideoId())) {
			Toast.makeText(getActivity(), getText(R.string.error_promo_video_not_found), Toast.LENGTH_SHORT).show();
		} else {
			// If the video activity could not be launched, the code is marked processed here.
			if (!YoutubeVideoActivity.launchVideoActivity(getActivity(), book.getVideoId())) {
				setQRProcessed();
			}
			closeBookActionDialog();
		}
	}

	
	private void closeBookActionDialog() {
		if (mBookActionDialog != null) {
			mBookActionDialog.dismiss();
			mBookActionDialog = null;
		}
	}
}
