/*
 * Shows one audio source in a dialog with play/pause, stop, restart and exit buttons, and starts
 * playback automatically. onCreate builds the player: a SoundCloudPlayer in AUDIO_FROM_SOUNDCLOUD
 * mode, otherwise an AudioPlayer for the given mode and path. It then posts a delayed click on the
 * play/pause handler. mPlayState mirrors the player: it decides what the next play/pause click
 * does and which caption and icon are shown. When the player reports it finished, with or without
 * error, the dialog dismisses itself. dismiss stops the player, so it relies on onCreate having
 * created mPlayer.
 */
package com.si.dreamland.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.utils.AudioPlayer;
import com.si.dreamland.utils.SoundCloudPlayer;

public class AudioPlayerDialog extends Dialog {
	private static final String TAG = AudioPlayerDialog.class.getSimpleName();

    /**
     * Milliseconds that postDelayed waits after onCreate before the automatic first play/pause
     * click.
     */
    private static final long PLAY_DELAY = 100L;

    /**
     * CLOSED is set only by dismiss, and updateStatus has no case for it, so the views keep their
     * last look.
     */
    private enum PlayState { IDLE, PLAYING, PAUSED, CLOSED };

	private String mAudioPath = null;
    private PlayState mPlayState = PlayState.IDLE;
	private TextView mPlayPauseText;
	private ImageView mPlayPauseImage;
    private AudioPlayer mPlayer = null;
    /**
     * The two-argument constructor keeps this default, so its audio is read from a path.
     */
    private AudioPlayer.PlayMode mPlayMode = AudioPlayer.PlayMode.AUDIO_FROM_PATH;
    /**
     * One instance serves both the play/pause button and the auto-start runnable, so both go
     * through the same state checks.
     */
    private PlayPauseListener mPlayPauseListener = new PlayPauseListener();

	public AudioPlayerDialog(Context context, String audio) {
		super(context);
		mAudioPath = audio;
	}

    public AudioPlayerDialog(Context context, String audio, AudioPlayer.PlayMode mode) {
        super(context);
        mAudioPath = audio;
        mPlayMode = mode;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_audio_play);

		mPlayPauseText = (TextView) findViewById(R.id.audioPlayPauseText);
		mPlayPauseImage = (ImageView) findViewById(R.id.audioPlayPauseImage);
		
		findViewById(R.id.audioPlayPause).setOnClickListener(mPlayPauseListener);
		View.OnClickListener stopListener = new StopListener();
		findViewById(R.id.audioStop).setOnClickListener(stopListener);
		View.OnClickListener fromBeginningListener = new RestartListener();
        findViewById(R.id.audioFromStart).setOnClickListener(fromBeginningListener);
		View.OnClickListener exitListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) { dismiss(); };
		};
		findViewById(R.id.audioExit).setOnClickListener(exitListener);

        // Only the caption and icon are set here, because the player is created below;
        // updateStatus never touches mPlayer.
        updateStatus(PlayState.IDLE);
		setCancelable(true);

        // SoundCloudPlayer takes its listener in the constructor, while AudioPlayer gets it
        // through setListener; either way, finishing closes the dialog.
        if (mPlayMode == AudioPlayer.PlayMode.AUDIO_FROM_SOUNDCLOUD)
            mPlayer = new SoundCloudPlayer(getContext(), mAudioPath, new PlayerListener());
        else {
            mPlayer = new AudioPlayer(getContext(), mPlayMode, mAudioPath);
            mPlayer.setListener(new PlayerListener());
        }

        // Auto-start playing
        mPlayPauseText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPlayPauseListener.onClick(mPlayPauseText);
            }
        }, PLAY_DELAY);
	}

    @Override
    public void dismiss() {
        // Set before stopping: if a delayed play/pause click runs after an early dismiss, CLOSED
        // matches no case in PlayPauseListener and nothing happens.
        mPlayState = PlayState.CLOSED;
        mPlayer.stop();
        super.dismiss();
    }


    /**
     * Maps the state to the caption string and the play or pause icon, then stores it; states
     * without a case are stored with the views left unchanged.
     */
    private void updateStatus(PlayState state) {
        switch (state) {
            case IDLE:
                mPlayPauseText.setText(getContext().getString(R.string.audio_start));
                mPlayPauseImage.setImageResource(android.R.drawable.ic_media_play);
                break;
            case PLAYING:
                mPlayPauseText.setText(getContext().getString(R.string.audio_pause));
                mPlayPauseImage.setImageResource(android.R.drawable.ic_media_pause);
                break;
            case PAUSED:
                mPlayPauseText.setText(getContext().getString(R.string.audio_resume));
                mPlayPauseImage.setImageResource(android.R.drawable.ic_media_play);
                break;

        }
        mPlayState = state;
    }

    /**
     * The dialog state picks the action. For PLAYING and PAUSED, the player's own state must
     * agree, otherwise nothing changes. From IDLE the view switches to PLAYING only when play()
     * returns true; on false it keeps the start caption.
     */
    private class PlayPauseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (mPlayState) {
                case IDLE:
                    if (mPlayer.play()) {
                        updateStatus(PlayState.PLAYING);
                    }
                    break;
                case PLAYING:
                    if (mPlayer.getState() == AudioPlayer.PlayState.PLAYING) {
                        mPlayer.pause();
                        updateStatus(PlayState.PAUSED);
                    }
                    break;
                case PAUSED:
                    if (mPlayer.getState() == AudioPlayer.PlayState.PAUSED) {
                        mPlayer.resume();
                        updateStatus(PlayState.PLAYING);
                    }
                    break;
            }
        }
    }

    /**
     * Returns to IDLE, so the next play/pause click starts again through play() rather than
     * resume().
     */
    private class StopListener implements View.OnClickListener {
        public void onClick(View v) {
            if (PlayState.IDLE != mPlayState) {
                // When player is exists (i.e. not idle) player state is either or playing, or paused
                mPlayer.stop();
                updateStatus(PlayState.IDLE);
            }
        }
    }

    /**
     * Stops any running or paused playback first, then starts from the beginning; only a true
     * result from play() switches the view to PLAYING.
     */
    private class RestartListener implements View.OnClickListener {
        public void onClick(View v) {
            if (PlayState.IDLE != mPlayState) {
                mPlayer.stop();
            }
            if (mPlayer.play()) {
                updateStatus(PlayState.PLAYING);
            }
        }
    }

    /**
     * Any end of playback closes the dialog; on error a toast is shown first.
     */
    private class PlayerListener implements AudioPlayer.PlayerListener {
        @Override
        public void onPlayerFinished(boolean error) {
            if (error)
                Toast.makeText(AudioPlayerDialog.this.getContext(), getContext().getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
}
