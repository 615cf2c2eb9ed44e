/*
 * Plays a YouTube video for a quest element and shows timed word hints over it. launchVideoQuest
 * checks for a video URL and for Wi-Fi (or an emulator), stores the element in a static field and
 * starts the activity. onCreate copies the element and initializes the player view, and
 * onInitializationSuccess sets the listeners and loads the video. Once the video starts,
 * checkAndShowHints schedules ShowHintTask and HideHintTask on a Timer. Each task posts its work
 * to the main thread, shows or hides the hint text, and steps to the next hint. Tapping a hint
 * opens that hint's own video; onPause and onResume save the position and then either resume or
 * rebuild the player.
 */
package com.si.dreamland.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.si.dreamland.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementVideoQuest;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.DialogUtils;
import com.si.utils.DebugUtils;
import com.si.utils.SINetworkReachability;

import java.util.Timer;
import java.util.TimerTask;

public class VideoQuestActivity extends YouTubeFailureRecoveryActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		YouTubePlayer.OnFullscreenListener {
	private static final String TAG = VideoQuestActivity.class.getSimpleName();

	/**
	 * Sensor-based portrait is used only from Gingerbread on, with plain portrait below it.
	 * onCheckedChanged locks this orientation when the box is checked.
	 */
	private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	private static final long WAIT_BEFORE_CLOSE = 2 * 1000;

	private YouTubePlayerView playerView;
	private YouTubePlayer player;
	/**
	 * True from onPause until onResume, so a paused event that arrives while the activity is
	 * paused is not taken as the user pausing.
	 */
	private boolean mWasOnPause;
	/**
	 * Starts true so the first load uses mCurrentPos. onClick sets it true again after a hint
	 * video is launched, which makes onResume rebuild the player instead of just resuming it.
	 */
	private boolean mWasVideoRequest = true;

	private TextView mHintTextView;

	/**
	 * Index into the element's hint list. It only moves through selectNextHint, which stops at the
	 * last index.
	 */
	private int mCurrentHint;
	/**
	 * Holds at most one pending task, because launchTimer cancels the previous timer before it
	 * schedules the next one.
	 */
	private Timer mTimer;
	/**
	 * Player position in milliseconds, saved in onPause and used as the start point when the video
	 * is reloaded.
	 */
	private int mCurrentPos;

	private static PageElementVideoQuest mElement;
	/**
	 * The element this activity plays, taken from mElement in onCreate, so a later launch that
	 * replaces mElement does not change a running quest.
	 */
	private PageElementVideoQuest mQuestElement;
	/**
	 * Hint backgrounds, picked by hint index modulo the array length; for example, hint 5 gets
	 * entry 1.
	 */
	private int[] mTextBevelColors = {
			R.drawable.quest_bevel_aqua_rounded15,
			R.drawable.quest_bevel_green_rounded15,
			R.drawable.sentences_red, R.drawable.quest_bevel_orange_rounded15 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_quest);

		playerView = (YouTubePlayerView) findViewById(R.id.player);
		
		// Without initialized settings or an element from launchVideoQuest, the activity finishes
		// before the player is set up, so player stays null.
		if (!AppSettings.isInitialized() || mElement == null) {
			finish();
		} else {
			mQuestElement = mElement;
			mCurrentHint = 0;
			mHintTextView = (TextView) findViewById(R.id.text_lvl);
			// The element must hold at least one hint, or get(0) in getCurrentHint throws.
			mHintTextView.setText(getCurrentHint().mWord);
			mHintTextView.setOnClickListener(this);
			mHintTextView.setVisibility(View.INVISIBLE);

			// Only the first hint's show time is raised to at least 100 ms; later hints keep their
			// stored times.
			if (getCurrentHint().mShowTime < 100) {
				getCurrentHint().mShowTime = 100;
			}
			
			playerView.initialize(
					"YOUR_YOUTUBE_API_KEY", this);

			doLayout();
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
			boolean wasRestored) {
		this.player = player;
		player.setOnFullscreenListener(this);
		player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
		player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
			@Override
			public void onLoading() {
			}

			@Override
			public void onLoaded(String videoId) {
			}

			@Override
			public void onAdStarted() {
			}

			@Override
			public void onVideoStarted() {
				checkAndShowHints();
			}

			@Override
			public void onVideoEnded() {
			}

			@Override
			public void onError(YouTubePlayer.ErrorReason errorReason) {
			}
		});
		
		player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
			@Override
			public void onSeekTo(int positionMillis) {
				Log.d("YoutubeActivity", "On seek:" + positionMillis);
			}
			@Override
			public void onPlaying() {
				int position = player == null ? -1 : player.getCurrentTimeMillis();
				Log.e(TAG, "PlaybackEventListener, onPlaying:" + position);
			}
			@Override
			public void onPaused() {
				int position = player == null ? -1 : player.getCurrentTimeMillis();
				Log.e(TAG, "PlaybackEventListener, paused:" + position + "_wasOnPause:" + mWasOnPause);
				// Only a pause while the activity is in the foreground counts as the user's pause.
				// The timer stops, the hint text becomes a continue prompt, and the non-null tag
				// switches onClick into resume mode.
				if (player != null && !mWasOnPause) {
					clearTimer();
					mHintTextView.setVisibility(View.VISIBLE);
					mHintTextView.setText((getText(R.string.continue_playback)));
					mHintTextView.setTag(mHintTextView);
				}
			}
			@Override
			public void onStopped() {
			}
			@Override
			public void onBuffering(boolean isBuffering) {
			}
		});

		// A restored player keeps its own position. Otherwise mWasVideoRequest starts true and
		// mCurrentPos 0, so the first load begins at 0, and the reload after a hint video resumes
		// where onPause left off. The flag is cleared once a load has used it.
		if (!wasRestored) {
			Log.e(TAG, "loadVideo, wasRequest:" + mWasVideoRequest + "_mCurrentPos:" + mCurrentPos);
			if (mWasVideoRequest) {
				player.loadVideo(mQuestElement.getVideoUrl(), mCurrentPos);
				mWasVideoRequest = false;
			} else {
				player.loadVideo(mQuestElement.getVideoUrl());
			}
		}
	}

	/**
	 * Compares the playback time t with the current hint's show time S and hide time H. With
	 * S=5000 and H=8000: at t=2000 a show is scheduled 3000 ms later, at t=6000 the hint is shown
	 * now, and at t=9000 the hide runs now and steps to the next hint.
	 */
	private void checkAndShowHints() {
		if (player.getCurrentTimeMillis() <= getCurrentHint().mShowTime) {
			launchTimer(new ShowHintTask(), getCurrentHint().mShowTime - player.getCurrentTimeMillis());
		} else if (player.getCurrentTimeMillis() < getCurrentHint().mHideTime) {
			new ShowHintTask().run();
		} else {
			new HideHintTask().run();
		}
	}
	
	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return playerView;
	}

	@Override
	public void onClick(View v) {
		// A tag set in onPaused means the text is a continue prompt. Clearing the tag returns the
		// text to hint mode, and the hint schedule is rebuilt from the current time.
		if (mHintTextView.getTag() != null) {
			mHintTextView.setTag(null);
			mHintTextView.setVisibility(View.INVISIBLE);
			player.play();
			checkAndShowHints();
		} else {
			Log.e(TAG, "launchVideoActivity, video:" + getCurrentHint().mVideoUrl);
			// Stops the timer so hints do not advance while the hint video plays. The flag is set
			// only if that launch reports success, so onResume then rebuilds the player.
			clearTimer();
			if (YoutubeVideoActivity.launchVideoActivity(this, PageElementBase.getVideoCodeFromUrl(getCurrentHint().mVideoUrl))) {
				mWasVideoRequest = true;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The |= and &= ~ operations change only the landscape-fullscreen bit and keep the
		// player's other flags.
		int flags = player.getFullscreenControlFlags();
		if (isChecked) {
			setRequestedOrientation(PORTRAIT_ORIENTATION);
			flags |= YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			flags &= ~YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE;
		}
		player.setFullscreenControlFlags(flags);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		mWasOnPause = false;
		
		// After a hint video, the player is released and initialized again, so
		// onInitializationSuccess reloads at mCurrentPos. Otherwise playback resumes, and the
		// hints are checked again because onPause cleared the timer.
		if (player != null && !player.isPlaying()) {
			if (mWasVideoRequest) {
				Log.e(TAG, "onResume, fully restart player");
	        	player.release();
	        	playerView.initialize("YOUR_YOUTUBE_API_KEY", this);
			} else {				
				Log.e(TAG, "onResume, just resume player");
				player.play();
				checkAndShowHints();
			}
		}
	}
	
    @Override
    public void onPause() { 
    	mWasOnPause = true;
		// No task fires while the activity is paused; onResume rebuilds the schedule from the
		// current position.
		clearTimer();
    	if (player != null) {        	
	        mCurrentPos = player.getCurrentTimeMillis();
	        Log.e(TAG, "onPause, mCurrentPos" + mCurrentPos);
    	}
        super.onPause();
    }

	public static boolean launchVideoQuest(final Context context, PageElementBase element) {
		boolean result = false;
		
		try {
			Intent i = null;
			
			// With no element or an empty URL an error toast appears, and with no Wi-Fi outside an
			// emulator a network toast appears; both return false. An element that is not a
			// PageElementVideoQuest throws at the cast, which the catch turns into false.
			if (element != null && !TextUtils.isEmpty(element.getVideoUrl())) {
				if (SINetworkReachability.isWifiEnabled() || DebugUtils.isEmulator()) {					
					i = new Intent(context, VideoQuestActivity.class);
					// A launch while this activity is on top reaches onNewIntent and is ignored;
					// the running quest keeps its own element although mElement is replaced.
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mElement = (PageElementVideoQuest) element;
				} else {
					Toast.makeText(context, DialogUtils.getNoInetForYoutubeMsg(context), Toast.LENGTH_SHORT).show();
				}
			} else {
				String errorMessage = String.format(context.getString(R.string.error_player), context.getString(R.string.error_no_video));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
			}
			
			if (i != null) {
				context.startActivity(i);
				// True only when startActivity returned without throwing.
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(TAG, "Ignored second call");
	}

	@NonNull
	private PageElementVideoQuest.QuestHint getCurrentHint() {
		return mQuestElement.getItems().get(mCurrentHint);
	}

	private void clearTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	private void doLayout() {
	}

	/**
	 * Negative delays become 0 because Timer.schedule rejects them, so a show time already 50 ms
	 * behind runs at once.
	 */
	private void launchTimer(TimerTask task, long delay) {
		Log.e(TAG, "launchTimer, " + task.getClass().getSimpleName() + "_delay:" + delay);
		clearTimer();
		mTimer = new Timer();
		mTimer.schedule(task, Math.max(0, delay));
	}
	
	/**
	 * Returns false at the last hint and leaves the index there, so HideHintTask schedules nothing
	 * more and the hints stop.
	 */
	private boolean selectNextHint() {
		boolean result = true;
		if (mCurrentHint == mQuestElement.getItems().size() - 1) {
			result = false;
		} else {
			mCurrentHint++;
		}
		
		return result;
	}
	
	/**
	 * Checks every 200 ms until the player is not playing, then starts play and checks the hints
	 * again.
	 */
	private class CheckForegroundTask extends TimerTask {
		@Override
		public void run() {
			// A TimerTask runs on the Timer's own thread, so the player and view calls are posted
			// to the main looper.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			
			Runnable runnable = new Runnable() {
			    @Override
			    public void run() {
					Log.e(TAG, "CheckForegroundTask, pos:" + player.getCurrentTimeMillis());
					if (!player.isPlaying()) {					
						player.play();
						checkAndShowHints();
					} else {
						launchTimer(new CheckForegroundTask(), 200);
					}
			    }
			};
			mainHandler.post(runnable);
		}
	}
	
	private class HideHintTask extends TimerTask {
		@Override
		public void run() {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			
			Runnable runnable = new Runnable() {
			    @Override
			    public void run() {
					Log.e(TAG, "HideHintTask, pos:" + player.getCurrentTimeMillis());
					// Timer delays and player time can drift apart, so more than 100 ms left means
					// reschedule. For example, with H=8000, t=7850 waits another 150 ms, while
					// t=7950 hides the hint and schedules the next one's show at S minus t.
					if (getCurrentHint().mHideTime - player.getCurrentTimeMillis() > 100) {					
						launchTimer(new HideHintTask(), getCurrentHint().mHideTime - player.getCurrentTimeMillis());
					} else {
						mHintTextView.setVisibility(View.INVISIBLE);
						if (selectNextHint()) {						
							launchTimer(new ShowHintTask(), getCurrentHint().mShowTime - player.getCurrentTimeMillis());
						}
					}
			    }
			};
			mainHandler.post(runnable);
		}
	}
	
	private class ShowHintTask extends TimerTask {
		@Override
		public void run() {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			
			Runnable runnable = new Runnable() {
			    @Override
			    public void run() {
					Log.e(TAG, "ShowHintTask, pos:" + player.getCurrentTimeMillis());
					// The same 100 ms rule applies; once the hint is shown, its hide is scheduled
					// for H minus t.
					if (getCurrentHint().mShowTime - player.getCurrentTimeMillis() > 100) {					
						launchTimer(new ShowHintTask(), getCurrentHint().mShowTime - player.getCurrentTimeMillis());
					} else {
						mHintTextView.setText(getCurrentHint().mWord);
						mHintTextView.setBackgroundResource(mTextBevelColors[mCurrentHint % mTextBevelColors.length]);
						mHintTextView.setVisibility(View.VISIBLE);
						launchTimer(new HideHintTask(), getCurrentHint().mHideTime - player.getCurrentTimeMillis());
					}
			    }
			};
			mainHandler.post(runnable);
		}
	}
}
