/*
 * Plays the video at the path passed in the launching Intent, with a MediaController for the
 * user's controls, and can open the audio recorder for the same path when playback completes.
 * launchVideoActivity writes both extras, and onCreate reads them and hands the path to the
 * VideoView without starting it. Playback starts in startPlayback. onResume calls it when the
 * storage-permission check returns true, and onRequestPermissionsResult calls it when request 12
 * comes back granted. onPause saves the position so that startPlayback can seek back to it. On a
 * player error the activity shows a toast and closes.
 */
package com.si.dreamland.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.si.dreamland.R;
import com.si.utils.PermissionUtils;

public class VideoActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {
	/**
	 * Intent extra keys: launchVideoActivity writes them and onCreate reads them, so both sides
	 * must use these constants.
	 */
	public static final String VIDEO_PARAM = "VIDEO_PATH";
	public static final String VIDEO_PARAM_START_AUDIO_RECORDER_AFTER_VIDEO_BOOL = "VIDEO_START_AUDIO_RECORDER_AFTER_VIDEO_BOOL";

	private static final String TAG = VideoActivity.class.getSimpleName();

	private VideoView mVideoView;
	private MediaController mVideoController;
	private String mVideoPath;
	/**
	 * Playback position in milliseconds, saved in onPause. It stays 0 until the first pause, so
	 * the first start plays from the beginning.
	 */
	private int mPrevPosition;
    private boolean mStartAudioRecorderAfterVideo = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		Intent i = getIntent();
		if (i != null) {
			if (i.hasExtra(VIDEO_PARAM)) {
				mVideoPath = i.getStringExtra(VIDEO_PARAM);
			}

            if(i.hasExtra(VIDEO_PARAM_START_AUDIO_RECORDER_AFTER_VIDEO_BOOL))
            {
                mStartAudioRecorderAfterVideo = i.getBooleanExtra(VIDEO_PARAM_START_AUDIO_RECORDER_AFTER_VIDEO_BOOL, false);
                Log.i(TAG, "StartAudioRecorderAfterVideo=" + Boolean.toString(mStartAudioRecorderAfterVideo));
            }
		}

		mVideoView = (VideoView) findViewById(R.id.video);

		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        
		mVideoController = new MediaController(this);
		mVideoView.setMediaController(mVideoController);

		// Only sets the source. start() is left to startPlayback, so nothing plays before the
		// permission check in onResume.
		mVideoView.setVideoPath(mVideoPath);
	}
	
    @Override
    public void onPause() {
        // The position is read before pause() so that the next startPlayback can seek back to it.
        mPrevPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
        Log.d(TAG, "onPause, mPrevPosition:" + mPrevPosition);
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume, mPrevPosition:" + mPrevPosition);
        // Request code 12 must match the value checked in onRequestPermissionsResult, or a grant
        // there would finish the activity instead of playing.
        if (PermissionUtils.checkAndAskPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12, true)) {
        	startPlayback();
        }
    }
    
    /**
     * Any exception from building or starting the Intent is printed and the method returns
     * normally, so the caller gets no sign of failure.
     */
    public static void launchVideoActivity(Context context, String videoPath, boolean startAudioRecorderAfterVideo) {
		try {
			Intent i = new Intent(context, VideoActivity.class);
			i.putExtra(VIDEO_PARAM, videoPath);
			i.putExtra(VIDEO_PARAM_START_AUDIO_RECORDER_AFTER_VIDEO_BOOL, startAudioRecorderAfterVideo);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError:" + what);
		Toast.makeText(this, getString(R.string.error_start_play), Toast.LENGTH_LONG).show();
		finish();
		
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion");
        if (mStartAudioRecorderAfterVideo) {
            // The recorder gets the same path that was just played.
            AudioRecordActivity.launchAudioActivity(this, mVideoPath);
        }
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
			@NonNull int[] grantResults) {
		// Playback resumes only for request 12 with exactly one result, all granted. Any other
		// outcome finishes the activity, including an empty result array from a cancelled request.
		if (requestCode == 12 && PermissionUtils.isAllGranted(grantResults) && grantResults.length == 1) {
			startPlayback();
		} else {
			finish();
		}
	}
	
	private void startPlayback() {
		// Seeks only when a position was saved and the view reports it can seek forward; otherwise
		// start() continues from the view's current position. For example, a pause at 4500 ms
		// gives seekTo(4500) and then start().
		if (mPrevPosition > 0 && mVideoView.canSeekForward()) {
			mVideoView.seekTo(mPrevPosition);
			Log.d(TAG, "didSeekTo");
		}
		mVideoView.start();
	}
	
}
