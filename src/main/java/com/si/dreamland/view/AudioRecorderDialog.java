/*
 * Records a voice sample from the microphone into a temporary file and plays it back from the same
 * dialog. One footer button cycles record, stop, play, stop. mHasAudio chooses between the
 * recording and playback branches. mRecorder is non-null only while recording, and the player's
 * state shows whether playback runs. Ending or stopping playback clears mHasAudio, so the next tap
 * records a new sample. dismiss stops the recorder and player and deletes the temp file. With
 * useBookLocale, the app locale is switched to the current book's before the layout is inflated.
 */
package com.si.dreamland.view;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.utils.AudioPlayer;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.PathUtils;

import java.io.File;

public class AudioRecorderDialog extends Dialog {
	private static final String TAG = AudioRecorderDialog.class.getSimpleName();

    /**
     * Set in onCreate. It is both the recorder's output and the player's source, and dismiss
     * deletes it.
     */
    private String mFileName = null;

	private TextView mCheckBtnCaption;
	private ImageView mCheckYourselfImg = null;
    /**
     * True only after a recording stopped successfully; cleared when playback stops, ends or fails
     * to start.
     */
    private boolean mHasAudio;
    /**
     * Non-null only between a successful start and stopRecording; the footer handler uses this to
     * tell whether a tap should stop recording.
     */
    private MediaRecorder mRecorder = null;
    private AudioPlayer mPlayer = null;
    private boolean  mUseBookLocale = false;

	public AudioRecorderDialog(Context context, boolean useBookLocale) {
		super(context);
        mUseBookLocale = useBookLocale;
	}

    public AudioRecorderDialog(Context context) {
        this(context, false);
    }

	/**
	 * With audio, a tap plays when a player exists and is not playing, otherwise it stops. Without
	 * audio, a tap starts recording when none runs, otherwise it stops with success. Example: tap
	 * 1 records, tap 2 stops and sets mHasAudio, tap 3 plays, tap 4 stops and clears mHasAudio.
	 */
	View.OnClickListener mRecordPlayListener  = new View.OnClickListener() {
        @Override
		public void onClick(View view) {
            if (mHasAudio)
                onPlay((mPlayer==null || mPlayer.getState() == AudioPlayer.PlayState.PLAYING) ? false : true);
            else
                onRecord(mRecorder == null ? true : false);
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before setContentView and the getLocalizedStr calls below, so the locale switch
        // comes before any text is set.
        setupLocaleIfPossible();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_audio_recorder);
        setCancelable(true);

        findViewById(R.id.exercise_footer).setOnClickListener(mRecordPlayListener);
        mCheckBtnCaption = (TextView) findViewById(R.id.exercise_btn_listen_caption);
        mCheckYourselfImg = (ImageView) findViewById(R.id.exercise_btn_listen_page);
        mCheckBtnCaption.setText(BooksManager.getInstance().getLocalizedStr(getContext(), R.string.check_yourself));
        ((TextView) findViewById(R.id.audioExitText)).setText(
                BooksManager.getInstance().getLocalizedStr(getContext(), R.string.audio_exit));

        // The player is built once for the path the recorder writes, so each later play() targets
        // that file.
        mFileName = PathUtils.getTempRecordFilePath(getContext());
        mPlayer = new AudioPlayer(getContext(), AudioPlayer.PlayMode.AUDIO_FROM_PATH, mFileName);
        mPlayer.setListener(new PlayerListener());

		View.OnClickListener exitListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) { dismiss(); };
		};
		findViewById(R.id.audioExit).setOnClickListener(exitListener);
	}

    private void onRecord(boolean start) {
        if (start)
            startRecording();
        else
            stopRecording(true);
    }

    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * On failure, mHasAudio is cleared so the next footer tap records again instead of retrying
     * playback.
     */
    private void startPlaying() {
        if (mPlayer != null && mPlayer.play()) {
            mCheckYourselfImg.setImageResource(R.drawable.stop_selector_invert);
            mCheckBtnCaption.setText(R.string.check_enough);
        } else {
            Log.e(TAG, "Player play() failed");
            mHasAudio = false;
            Toast.makeText(getContext(), getContext().getString(R.string.error_start_play), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets to the record state in every case; it is also the end-of-playback handler and part of
     * dismiss.
     */
    private void stopPlaying() {
        if (mPlayer != null) mPlayer.stop();
        mHasAudio = false;
        mCheckYourselfImg.setImageResource(R.drawable.record_img_selector_invert);
        mCheckBtnCaption.setText(R.string.check_yourself);
    }

    /**
     * MediaRecorder needs this order: audio source, then output format, then output file and
     * encoder, then prepare(), and start() last.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mRecorder.prepare();
            // A runtime recorder error stops with failure, so the button falls back to record and
            // mHasAudio stays false.
            mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.e(TAG, "Recorder error:" + what + ":" + extra);
                    Log.e(TAG, "File:" + mFileName);
                    stopRecording(false);
                    Toast.makeText(getContext(), getContext().getString(R.string.error_start_record), Toast.LENGTH_SHORT).show();
                }
            });
            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Log.e(TAG, "Recorder info:" + what + ":" + extra);
                }
            });
            mRecorder.start();
            mCheckYourselfImg.setImageResource(R.drawable.record_active_selector);
            mCheckBtnCaption.setText(R.string.check_speak);
        } catch (Exception e) {
            Log.e(TAG, "Record prepare() failed");
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(getContext(), getContext().getString(R.string.error_start_record), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * MediaRecorder.stop() throws when no valid audio was captured, for example right after start.
     * That case is treated as failure. The recorder is released and nulled either way.
     */
    private void stopRecording(boolean isSucceed) {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception ex) {ex.printStackTrace(); isSucceed = false;};
            mRecorder.release();
            mRecorder = null;
        }
        // Success offers playback of the new file; failure leaves the button in the record state.
        if (isSucceed) {
            mHasAudio = true;
            mCheckYourselfImg.setImageResource(R.drawable.audio_selector_invert);
            mCheckBtnCaption.setText(R.string.check_listen_yourself);
        } else {
            mHasAudio = false;
            mCheckYourselfImg.setImageResource(R.drawable.record_img_selector_invert);
            mCheckBtnCaption.setText(R.string.check_yourself);
        }
    }
    private void setupLocaleIfPossible() {
        if (mUseBookLocale)
            BooksManager.getInstance().setAppLocaleToCurrentBook(getContext());
    }

    /**
     * Stops the recorder before deleting its output file, then stops playback. A failed delete is
     * only printed, so dismissal always completes.
     */
    @Override
    public void dismiss() {
        if (mRecorder != null) {
            stopRecording(false);
            mCheckYourselfImg.setImageResource(R.drawable.record_img_selector_invert);
        }
        stopPlaying();
        mHasAudio = false;
        if (!TextUtils.isEmpty(mFileName)) {
            try{
                File tmpAudio = new File(mFileName);
                tmpAudio.delete();
            } catch (Exception ex) {ex.printStackTrace();}
        }
        super.dismiss();
    }

    /**
     * Flips mStartPlaying after each click, so clicks alternate between onPlay(true) and
     * onPlay(false), and the caption names the next action.
     */
    class PlayButton extends Button {
		boolean mStartPlaying = true;

		View.OnClickListener clicker = new View.OnClickListener() {
			public void onClick(View v) {
				onPlay(mStartPlaying);
				if (mStartPlaying) {
					setText("Stop playing");
				} else {
					setText("Start playing");
				}
				mStartPlaying = !mStartPlaying;
			}
		};

		public PlayButton(Context ctx) {
			super(ctx);
			setText("Start playing");
			setOnClickListener(clicker);
		}
	}

	/**
	 * Same alternation as PlayButton, driving onRecord with its own mStartRecording flag.
	 */
	class RecordButton extends Button {
		boolean mStartRecording = true;

		View.OnClickListener clicker = new View.OnClickListener() {
			public void onClick(View v) {
				onRecord(mStartRecording);
				if (mStartRecording) {
					setText("Stop recording");
				} else {
					setText("Start recording");
				}
				mStartRecording = !mStartRecording;
			}
		};

		public RecordButton(Context ctx) {
			super(ctx);
			setText("Start recording");
			setOnClickListener(clicker);
		}
	}

    /**
     * Playback ending returns the dialog to the record state; an error adds a toast first.
     */
    private class PlayerListener implements AudioPlayer.PlayerListener {
        @Override
        public void onPlayerFinished(boolean error) {
            if (error)
                Toast.makeText(AudioRecorderDialog.this.getContext(), getContext().getString(R.string.error_start_play),
                        Toast.LENGTH_SHORT).show();
            stopPlaying();
        }
    }
}
