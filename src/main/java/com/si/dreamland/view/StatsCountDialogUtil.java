/*
 * Shows a translucent dialog with a loading message and computes the current book's progress from
 * stored stats in a background task. It then shows the result for four seconds and closes.
 * createInputSequenceStatsDialog shows the dialog first and then starts StatsTask, whose
 * onPostExecute hands the text to publishResult. publishResult hides the progress bar and
 * schedules closeDialog on a Timer. Dismissing the dialog by any path cancels both the task and
 * the timer.
 */
package com.si.dreamland.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.si.dreamland.R;
import com.si.dreamland.database.StatService;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.Stat;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BooksManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatsCountDialogUtil {
	private static final String TAG = StatsCountDialogUtil.class.getSimpleName();

	private static final long RESULTS_DISPLAY = 4000;
	private static final int MIN_PROGRESS_DISPLAY = 400;

	private Context mContext;
	private Dialog  mDialog;
	private AsyncTask mAsyncTask;
	private Timer mTimer;
	
	public StatsCountDialogUtil(Context context) {
		mContext = context;
	}
	
	public void createInputSequenceStatsDialog() {
		showDialog();
		mAsyncTask = new StatsTask().execute();
	}
	
	public void closeDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	private void showDialog() {
		// Sets the app locale to the current book before the dialog and its strings are created.
		BooksManager.getInstance().setAppLocaleToCurrentBook(mContext);
		mDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_stats_result);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cancelTask();
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		});
		setTextToTextView(R.id.selectorMessageText, 
							BooksManager.getInstance().getLocalizedStr(mContext, R.string.stat_loading_text));
		mDialog.show();
	}
	
	private void cancelTask() {
		if (mAsyncTask != null) {
			// cancel(false) does not interrupt a running query, but a cancelled AsyncTask skips
			// onPostExecute, so no result is published.
			mAsyncTask.cancel(false);
			mAsyncTask = null;
		}
	}

	private void publishResult(String txt) {
		if (mDialog != null) { 
			View v = mDialog.getWindow().findViewById(R.id.dialogBg);
			int oldHeight = v.getHeight();
			Log.e(TAG, "Height1:"+ oldHeight);
			//hide the progress bar by zeroing its width
			v = mDialog.getWindow().findViewById(R.id.selectorProgress);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// Only the params object changes here; the zero width takes effect at the next layout
			// pass, which setTextToTextView requests.
			lp.width = 0; //hide old ProgressBar
			
			// An empty result means the background work threw before building the text, so the
			// localized error text is shown instead.
			if (TextUtils.isEmpty(txt)) {
				setTextToTextView (R.id.selectorMessageText, 
						BooksManager.getInstance().getLocalizedStr(mContext, R.string.error_stat_load));
			} else {
				setTextToTextView(R.id.selectorMessageText, txt);
			}
			//stay right amount of time, then hide dialog
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					closeDialog();
				}
			}, RESULTS_DISPLAY);
			
			v = mDialog.getWindow().findViewById(R.id.dialogBg);
			Log.e(TAG, "Height2:"+ v.getHeight());
		}
	}
	
	private void setTextToTextView (int id, String txt) {
		TextView tv = (TextView) (mDialog.getWindow().findViewById(id));
		if (tv != null) {
			tv.setText(txt);
			tv.requestLayout();
		}
	}
	
	private void delayTask (long startTime) throws InterruptedException {
		long duration = System.currentTimeMillis() - startTime;
		duration = MIN_PROGRESS_DISPLAY - duration;
		// Pads the task so the progress shows for at least 400 ms: 150 ms elapsed sleeps 250 ms,
		// while 500 ms elapsed does not sleep at all.
		if (duration > 0) Thread.sleep(duration);
	}
	
	private class StatsTask extends AsyncTask<Integer, Void, String>{
		private long mStartTime;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread just before doInBackground, so the minimum delay counts from
			// the start of the task.
			mStartTime = System.currentTimeMillis();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			String result = "";
			final StatService statService = AppSettings.getDatabaseManager().getStatService();
			BookDescription currBook = BooksManager.getInstance().getLastBook();
			try {
				statService.open();
				List<Stat> lst = statService.getAllStatsForBook(currBook.getBookId());
				int totalCount = lst.size();
				int passedCount = 0;
				for (Stat stat : lst) {
					if (stat.getResult() == 1) {
						passedCount++;
					}
				}
				String progressStatText = BooksManager.getInstance().getLocalizedStr(mContext, R.string.stat_progress_book);
				// With no stats, and a nonzero entry count, the first expression gives 0.
				// Otherwise the share of passed stats over the book's entry count is used, capped
				// at 100. For example, 30 passed of 50 entries gives 60.
				float val = 100.0f * totalCount / currBook.getStatsEntries();
				if (totalCount != 0) {
					val = 100.0f * passedCount / currBook.getStatsEntries();
				}
				if (val > 100.0f) val = 100.0f; //hard limit
				progressStatText = BooksManager.getInstance().getLocalizedStr(mContext, R.string.stat_progress_correct);
				// The result reads as the formatted value, a percent sign, the localized word for
				// from, and the entry count.
				result += String.format(progressStatText, val) + "% " + 
							BooksManager.getInstance().getLocalizedStr(mContext, R.string.from) + " " +
							currBook.getStatsEntries();
				delayTask(mStartTime);
			} catch (Exception e) {
				Log.e(TAG, "Error when Stat count", e);
			} finally {
				// Errors on close are ignored, so the computed text is still returned.
				try {
					statService.close();
				} catch (Exception e) {}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			publishResult(result);
		}
	}

}
