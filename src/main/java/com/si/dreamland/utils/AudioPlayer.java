/*
 * Plays one audio clip at a time through an Android MediaPlayer, either from a res/raw resource
 * looked up by name or from a source passed to setDataSource. play releases any previous player,
 * builds and starts a new one, and for a ranged play adds a Timer that stops playback at stopAt.
 * pause and resume switch the player between PLAYING and PAUSED, while stop and each new play
 * return it to IDLE. The end of playback and errors reach the PlayerListener through a Handler.
 * pause, resume, releasePlayer and the timer task all lock on the instance.
 */
package com.si.dreamland.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Helper for playing audio from res/raw or from a file path
 */
@SuppressWarnings("WeakerAccess")
public class AudioPlayer {
    private static final String TAG = AudioPlayer.class.getSimpleName();

    private Context mContext;
    private PlayMode mMode;
    private MediaPlayer mPlayer = null;
    private java.util.Timer mTimer = null;
    /**
     * IDLE after construction and after each release, PLAYING after a successful start, and PAUSED
     * only through pause.
     */
    private PlayState mState;
    private String mAudioPath;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the player. That thread must have a Looper, and listener callbacks run on it.
     */
    private Handler mUIHandler;

    private PlayerListener mListener;
    private MediaPlayer.OnBufferingUpdateListener mBufferingListener;

    public AudioPlayer(Context context, PlayMode mode) {
        mMode = mode;
        mContext = context;
        mState = PlayState.IDLE;
        mUIHandler = new Handler();
    }

    public AudioPlayer(Context context, PlayMode mode, String path) {
        mMode = mode;
        mAudioPath = path;
        mContext = context;
        mState = PlayState.IDLE;
        mUIHandler = new Handler();
    }

    public void setListener(PlayerListener listener) {
        mListener = listener;
    }

    public PlayState getState() {
        return mState;
    }

    public String getAudioPath() {
        return mAudioPath;
    }

    public void setAudioPath(String audioPath) {
        this.mAudioPath = audioPath;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mBufferingListener = listener;
        // When the player is PAUSED or IDLE the listener is only stored, and it reaches a player
        // at the next play.
        if (mState == PlayState.PLAYING) {
            mPlayer.setOnBufferingUpdateListener(mBufferingListener);
        }
    }

    public boolean play() {
        return play(0, 0);
    }

    public void stop() {
        releasePlayer();
    }

    public synchronized boolean pause() {
        boolean res = false;
        if (mState == PlayState.PLAYING && mPlayer != null) {
            mPlayer.pause();
            mState = PlayState.PAUSED;
            res = true;
        }
        return res;
    }

    public synchronized boolean resume() {
        boolean res = false;
        if (mState == PlayState.PAUSED && mPlayer != null) {
            mPlayer.start();
            mState = PlayState.PLAYING;
            res = true;
        }
        return res;
    }

    /**
     * Returns true only if start succeeded, and both bounds are in milliseconds. A range applies
     * only when a bound is positive and stopAt exceeds startAt. play(2000, 5000) seeks to 2000 and
     * stops near 5000, while play(3000, 1000) and play(0, 0) both play the whole clip.
     */
    public boolean play(int startAt, final int stopAt) {

        // Releasing first also cancels any earlier range timer, so at most one player and one
        // timer exist at a time.
        releasePlayer();

        mPlayer = createPlayer();
        if (mPlayer != null) {

            if ((startAt > 0 || stopAt > 0) && stopAt > startAt) {
                mPlayer.seekTo(startAt);
            }

            mPlayer.setOnCompletionListener(new CompletionListener());
            mPlayer.setOnErrorListener(new ErrorListener());
            if (mBufferingListener != null) {
                mPlayer.setOnBufferingUpdateListener(mBufferingListener);
            }



            try {
                mPlayer.start();
                if ((startAt > 0 || stopAt > 0) && stopAt > startAt) {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    // polls the position to stop playback once stopAt is reached
                    mTimer = new java.util.Timer();
                    // Runs on the Timer's own thread, first after 500 ms and then every 100 ms, so
                    // playback stops up to about 100 ms past stopAt. It also ends the play as soon
                    // as the player reports it is no longer playing, unless it was paused.
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (AudioPlayer.this) {
                                if (mPlayer != null && mState == PlayState.PLAYING) {
                                    try {
                                        int cur = mPlayer.getCurrentPosition();
                                        if (cur >= stopAt || !mPlayer.isPlaying()) {
                                            Log.i(TAG, "Time is up... " + cur + "/" + stopAt);
                                            // releasePlayer cancels this same timer from inside
                                            // its task, which Timer allows. The current run
                                            // finishes and no further runs follow.
                                            AudioPlayer.this.releasePlayer();
                                            notifyListener(false);
                                        }
                                    }catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, 500, 100);
                }

                // Set only after start succeeds. If start throws, the state stays IDLE from
                // releasePlayer, and play returns false without notifying the listener.
                mState = PlayState.PLAYING;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.d(TAG, "Player started at:" + startAt);
        } else {
            // A null player means the mode has no matching case or creation failed. The listener
            // gets an error and play returns false.
            notifyListener(true);
        }
        return mState == PlayState.PLAYING;
    }


    // PRIVATE STUFF

    private synchronized void releasePlayer() {
        // With nothing open this only resets the state to IDLE, so stop and play can call it at
        // any time.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mPlayer != null) {
            try {
                // stop is called only while playing. A prepared or paused player goes straight to
                // release.
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            } catch (Exception ex) {
                Log.e(TAG, "Error release MP", ex);
            }
        }
        mState = PlayState.IDLE;

        Log.d(TAG, "Player release");
    }

    private int findRawAudioId(String fileName) {
        // Gives 0 from getIdentifier when no raw resource has that name, and -1 when there is no
        // context or the name is empty. createRawAudioPlayer treats anything not positive as
        // missing.
        if (mContext != null && !TextUtils.isEmpty(fileName)) {
            return mContext.getResources().getIdentifier(fileName, "raw", mContext.getPackageName());
        }
        return -1;
    }

    private MediaPlayer createPlayer() {

        MediaPlayer result = null;
        try {
            boolean needPrepare = false;

            // A mode with no case here leaves result null, which play reports as an error.
            switch (mMode) {
                case AUDIO_FROM_PATH: {
                    result = createFsAudioPlayer();
                    needPrepare = true;
                    break;
                }
                case AUDIO_FROM_RAW: {
                    result = createRawAudioPlayer(mAudioPath);
                    break;
                }
            } ;
            // MediaPlayer.create returns an already prepared player, so only the path player needs
            // prepare, which blocks until the source is ready.
            if (result != null && needPrepare) {
                result.prepare();
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (result != null) {
                result.release();
            }
        }

        return null;
    }


    private MediaPlayer createRawAudioPlayer(String resName) {
        // For example, "click.mp3" looks up the raw resource "click". A null name throws here, and
        // createPlayer catches it and returns null.
        int audioId = findRawAudioId(resName.replace(".mp3", ""));
        if (audioId > 0) {
            return MediaPlayer.create(mContext, audioId);
        }
        return null;
    }

    private MediaPlayer createFsAudioPlayer() throws IOException {
        MediaPlayer player;

        player = new MediaPlayer();

        try {
            // On failure the new player is released before the exception is rethrown, so
            // createPlayer receives no player to clean up.
            player.setDataSource(mAudioPath);
        } catch (Exception ex) {
            player.release();
            throw ex;
        }

        return player;
    }

    protected void notifyListener(final boolean error) {
        if (mListener != null) {
            // Posting defers the callback until the current timer or MediaPlayer callback has
            // returned.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onPlayerFinished(error);
                }
            });
        }
    }

    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // A ranged play's end is reported by its timer.
            if (mTimer == null) {
                notifyListener(false);
            }
        }
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "Player error:" + what + ":" + extra);
            Log.e(TAG, "Player error on file:" + mAudioPath);
            notifyListener(true);

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and the listener hears of the error once.
            return true;
        }
    }

    public enum PlayMode {
        AUDIO_FROM_RAW,
        AUDIO_FROM_PATH,
        AUDIO_FROM_SOUNDCLOUD,

    }

    public enum PlayState {
        IDLE,
        PLAYING,
        PAUSED,
        CLOSED
    }

    public interface PlayerListener {
        void onPlayerFinished(boolean error);
    }
}
