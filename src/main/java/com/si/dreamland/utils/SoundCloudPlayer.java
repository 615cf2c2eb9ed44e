/*
 * An audio player that turns a track page URL into a playable stream before playing it. Calling
 * play stores the requested range and starts a background task, which shows a progress dialog,
 * looks the track id up in a local database, falls back to a network loader when the lookup finds
 * nothing, and saves a newly loaded id. It then builds the stream URL and starts the base player.
 * The dialog closes on a failed run or once the stream first reports buffered data. stop cancels
 * both the dialog and the running task.
 */
package com.si.dreamland.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.si.dreamland.R;
import com.si.dreamland.database.ResolvedUrlService;
import com.si.dreamland.network.AudioResolveLoader;
import com.si.utils.SIModel;
import com.si.utils.SINetworkReachability;

public class SoundCloudPlayer extends AudioPlayer {

	/**
	 * Outcomes of one resolving run; the resolving listener only ever receives CANCELED, from
	 * onCancelled, while other failures go to notifyListener in onPostExecute.
	 */
	public static enum ResolvingStatus {
		SUCCESS,
		RESOLVE_FAILED,
		DB_STORE_FAILED,
		CANCELED,
		NEED_WIFI_OR_3G,
		INTERNAL_ERROR
	}
	
	private static final String TAG = SoundCloudPlayer.class.getSimpleName();
	
	private Context mContext;
	private String mUrl;
	private Dialog mResolvingDialog;
	private PreparePlayingTask mTask;
	private String mAudioId;
	/**
	 * Playback range kept by play so the background task can pass it to the base player once the
	 * id is known.
	 */
	private int mStartMs;
	private int mStopMs;
	private IResolvingListener mResolvingListener;
	
	public interface IResolvingListener {
		void onResolve(ResolvingStatus status);
	}
	
	public SoundCloudPlayer(Context context, String audioUrl, PlayerListener listener) {
		super(context, PlayMode.AUDIO_FROM_PATH);
		setListener(listener);
		mContext = context;
		mUrl = audioUrl;
	}
	
	@Override
	public boolean play() {
		return play(0, 0);
	}
	
	@Override
	public void stop() {
		if (mResolvingDialog != null) {
			closeResolvingDialog();
		}
		if (mTask != null) {
			// Passing false does not interrupt doInBackground; the task checks isCancelled between
			// steps, and onCancelled then runs instead of onPostExecute.
			mTask.cancel(false);
		}
		super.stop();
	}
	
	@Override
	public boolean play(int startMs, int stopMs) {
		// Always returns true because playback starts asynchronously; every call starts a new
		// task, but one with an already resolved id skips the lookup.
		Log.d(TAG, "Audio ID hasn't been resolved! Run startResolving() method before!");
		mStartMs = startMs;
		mStopMs = stopMs;
		startResolving();
		return true;
	}
	
	public boolean isResolved() {
		return !TextUtils.isEmpty(mAudioId);
	}
	
	public void setResolvingListener(IResolvingListener listener) {
		mResolvingListener = listener;
	}
	
	/**
	 * Start resolving URL to music ID with the current resolving listener
	 */
	public void startResolving() {
		startResolving(mResolvingListener);
	}
	
	/**
	 * Start resolving URL to music ID
	 * @param listener notified when resolving is cancelled
	 */
	public void startResolving(IResolvingListener listener) {
		// Stored so that a later startResolving() without arguments reuses this listener.
		mResolvingListener = listener;
		mTask = new PreparePlayingTask();
		mTask.execute(mUrl);
	}
	
	protected String makeDirectUrl(String id) {
		return "http://api.soundcloud.com/tracks/" + id + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	private void closeResolvingDialog() {
		if (mResolvingDialog != null) {
			mResolvingDialog.dismiss();
			mResolvingDialog = null;
		}
	}
	
	private void showResolvingDialog() {
		if (mResolvingDialog != null) {
			closeResolvingDialog();
		}
		mResolvingDialog = DialogUtils.showProgressDialog(mContext, R.string.audio_resolving_head, R.string.audio_resolving_text, true);
		// Cancelling the dialog, for example with the back key, stops the task and the player.
		mResolvingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				stop();
				notifyListener(false);
			}
		});
		mResolvingDialog.show();
	}
	
	private void preparePlayback() {
		setAudioPath(makeDirectUrl(mAudioId));
		
		// The first update with a positive percent closes the dialog and removes this listener, so
		// later updates do nothing.
		setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Log.d(TAG, "onBufferingUpdate:" + percent + "%");
				if (percent > 0) {
					if (mResolvingDialog != null) {
						closeResolvingDialog();
					}
					setOnBufferingUpdateListener(null);
				}
			}
			
		});
	}
	
	private class PreparePlayingTask extends AsyncTask<String, Void, ResolvingStatus> {

		private String mLocalAudioId;
		private AudioResolveLoader mAudioResolveLoader;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mAudioResolveLoader != null) {
				mAudioResolveLoader.cancel();
			}
			if (mResolvingListener != null) {
				mResolvingListener.onResolve(ResolvingStatus.CANCELED);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showResolvingDialog();
		}
		
		@Override
		protected ResolvingStatus doInBackground(String... params) {
			ResolvingStatus status = ResolvingStatus.SUCCESS;
			// A call with no URL ends the run with INTERNAL_ERROR.
			if (params.length < 1) {
				Log.e(TAG, "Error! You must send an URL to AsyncTask's params");
				status = ResolvingStatus.INTERNAL_ERROR;
			} else {
				// Resolve URL to valid SoundCloud audio id and save this data to DB
				String url = params[0];
				
				// An id resolved by an earlier run skips both the database and the network.
				if (!isResolved()) {
					mLocalAudioId = getAudioIdFromDB(url);
					
					if (TextUtils.isEmpty(mLocalAudioId)) {
						// A database miss needs the network; a resolved id is saved so later runs
						// find it locally.
						if (!SINetworkReachability.isWifiEnabled()) {
							return ResolvingStatus.NEED_WIFI_OR_3G;
						}
						mAudioResolveLoader = new AudioResolveLoader(url);
						boolean resolved = mAudioResolveLoader.load();
						if (!resolved) {
							return ResolvingStatus.RESOLVE_FAILED;
						}
						mLocalAudioId = mAudioResolveLoader.getTrackId();
						if (TextUtils.isEmpty(mLocalAudioId) ||
								(mAudioResolveLoader.getState() != SIModel.SIModelState.SIModelFinished)) {
							return ResolvingStatus.RESOLVE_FAILED;
						}
						if (!saveId(url, mLocalAudioId)) {
							return ResolvingStatus.DB_STORE_FAILED;
						}
					} else if (isCancelled()) {
						return ResolvingStatus.CANCELED;
					}
					// Set from the background thread; isResolved reads this field.
					mAudioId = mLocalAudioId;
				}
				
				if (isCancelled()) {
					status = ResolvingStatus.CANCELED;
				} else {
					preparePlayback();
					// The base player starts on the background thread; if the task was cancelled
					// meanwhile, it is stopped again and the run counts as CANCELED.
					boolean started = SoundCloudPlayer.super.play(mStartMs, mStopMs);
					if (!started) {
						status = ResolvingStatus.INTERNAL_ERROR;
					} else if (isCancelled()) {
						SoundCloudPlayer.super.stop();
						status = ResolvingStatus.CANCELED;
					}
				}
			}
			
			return status;
		}
		
		@Override
		protected void onPostExecute(ResolvingStatus resolvingStatus) {
			super.onPostExecute(resolvingStatus);
			// On failure the dialog closes here; on SUCCESS it stays open until buffering starts.
			if ((resolvingStatus != ResolvingStatus.SUCCESS)) {
				SoundCloudPlayer.this.notifyListener(true);
				SoundCloudPlayer.this.closeResolvingDialog();
			}
		}
		
		/**
		 * Opens the service, reads, and closes it in finally; any exception is logged and yields
		 * null, which sends the run to the network.
		 */
		private String getAudioIdFromDB(String url) {
			ResolvedUrlService service = AppSettings.getDatabaseManager()
					.getResolvedUrlService();
			String audioId = null;
			try {
				service.open();
				audioId = service.getIdByUrl(url);
			} catch (Exception e) {
				Log.e(TAG, "Problems during working with DB: getAudioIdFromDB()", e);
			} finally {
				try {
					service.close();
				} catch (Exception e) {
					// Can't close
				}
			}
			
			return audioId;
		}
		
		private boolean saveId(String url, String id) {
			ResolvedUrlService service = AppSettings.getDatabaseManager()
					.getResolvedUrlService();
			long result = -1;
			try {
				service.open();
				result = service.saveResolvedId(url, id);
			} catch (Exception e) {
				Log.e(TAG, "Problems during working with DB: saveId()", e);
			} finally {
				try {
					service.close();
				} catch (Exception e) {
					// Can't close
				}
			}
			
			// A result of -1, or an exception that leaves it at -1, gives false and ends the run
			// with DB_STORE_FAILED.
			return (result != -1);
		}
		
	}
}
