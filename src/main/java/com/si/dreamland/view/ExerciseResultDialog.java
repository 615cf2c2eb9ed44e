/*
 * Shows an exercise result dialog for 1500 ms, then closes it either by timer or when the user
 * cancels it. Both paths stop the timer, clear the dialog reference and call closeFragment.
 * closeFragment tells the listener and, when closeAfter was given, presses back on the stored
 * activity. onPause stops the timer and dismisses the dialog without calling closeFragment.
 */
package com.si.dreamland.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.si.dreamland.utils.DialogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ExerciseResultDialog {
	public interface IResultDialogListener {
		void onDialogHide(boolean closeFragment);
	}
	private static final int RESULTS_DISPLAY = 1500;
	private Activity mActivity;
	private Dialog mSuccessDialog;
	private Timer mFinishTimer;
	private boolean mCloseAfter;
	private IResultDialogListener mListener;

	public ExerciseResultDialog() {
		super();
	}

	public void showResult(Activity activity, String txt, boolean closeAfter) {
		mActivity = activity;
		mCloseAfter = closeAfter;
		// A second call drops the pending timer so an earlier result cannot close this one.
		if (mFinishTimer != null)
			mFinishTimer.cancel();
		mSuccessDialog = DialogUtils.showExerciseResultDialog(activity, txt);
		mSuccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mFinishTimer != null) {
					mFinishTimer.cancel();
					mFinishTimer = null;
				}
				mSuccessDialog = null;
				closeFragment();
			}
		});

		mFinishTimer = new Timer();
		mFinishTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// The timer runs on its own thread, so dismissal and back navigation are
					// posted to the UI thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mSuccessDialog != null) {
								mSuccessDialog.dismiss();
								mSuccessDialog = null;
							}
							if (mFinishTimer != null) {
								mFinishTimer.cancel();
								mFinishTimer = null;
							}
							closeFragment();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, RESULTS_DISPLAY);
	}
	
	public void onPause() {
		if (null != mFinishTimer) {
			mFinishTimer.cancel();
			mFinishTimer = null;
		}
		if (mSuccessDialog != null) {
			mSuccessDialog.dismiss();
			mSuccessDialog = null;
		}
	}
	
	public void setListener(IResultDialogListener listener) {
		mListener = listener;
	}

	private void closeFragment() {
		if (mListener != null) {
			mListener.onDialogHide(mCloseAfter);
		}
		// The listener is notified even when closeAfter is false; only back navigation depends on
		// it.
		if (mActivity != null && mCloseAfter) {
			try {
				mActivity.onBackPressed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
