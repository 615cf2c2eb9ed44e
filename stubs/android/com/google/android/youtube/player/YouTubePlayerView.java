/*
 * Stand-in for the YouTube Android Player API's view (com.google.android.youtube.player
 * .YouTubePlayerView), which is not served by Maven Central and needs the YouTube app's service.
 * This one plays nothing: it shows the video id, the state and the time as text, and its player
 * keeps a clock that runs with real time while playing and calls the app's listeners at the
 * moments the real player would. Every video is taken to be DURATION_MILLIS long, because the
 * stand-in has no stream to measure. A tap on the view pauses or resumes, except in the CHROMELESS
 * style, which has no controls. Call it from the main thread; its callbacks come on the main
 * thread.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Simulates the player on a main-thread Handler: a load posts its "loaded" step, play runs a clock
 * that posts the end and the label refreshes, and initialize ties the player to an enclosing
 * YouTubeBaseActivity when one is found. Unlike the real player, it never reports buffering or
 * ads, where the real one reports them as they happen, and initialization always gives wasRestored
 * as false.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /** Stand-in length of every video: 60 s. */
    private static final int DURATION_MILLIS = 60 * 1000;
    /** How often the shown time is refreshed while playing. */
    private static final long REFRESH_MILLIS = 500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mLabel;
    private Player mPlayer;

    public YouTubePlayerView(Context context) {
        super(context);
        init(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        mLabel = new TextView(context);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setTextColor(Color.WHITE);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null && mPlayer.mStyle != YouTubePlayer.PlayerStyle.CHROMELESS) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else {
                        mPlayer.play();
                    }
                }
            }
        });
        updateLabel();
    }

    /**
     * Answers on the main thread after this call returns, with a new player each time (a player
     * this view gave out before is released). An empty key fails.
     */
    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(developerKey)) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                    return;
                }
                if (mPlayer != null) {
                    mPlayer.release();
                }
                mPlayer = new Player();
                YouTubeBaseActivity activity = findActivity(getContext());
                if (activity != null) {
                    activity.registerPlayerView(YouTubePlayerView.this);
                }
                updateLabel();
                listener.onInitializationSuccess(YouTubePlayerView.this, mPlayer, false);
            }
        });
    }

    void pausePlayer() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPlayer != null && (mPlayer.mFlags & YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE) != 0) {
            mPlayer.setFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    private static YouTubeBaseActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof YouTubeBaseActivity) {
                return (YouTubeBaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void updateLabel() {
        String text;
        if (mPlayer == null) {
            text = "YouTube";
        } else if (mPlayer.mVideoId == null) {
            text = mPlayer.mReleased ? "YouTube: released" : "YouTube: no video";
        } else {
            text = mPlayer.stateName() + " " + mPlayer.mVideoId + "\n"
                    + formatTime(mPlayer.getCurrentTimeMillis()) + " / " + formatTime(mPlayer.getDurationMillis());
        }
        mLabel.setText(text);
    }

    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private class Player implements YouTubePlayer {
        private String mVideoId;
        private boolean mLoaded;
        private boolean mPlayWhenLoaded;
        private boolean mStarted;
        private boolean mPlaying;
        private boolean mReleased;
        private boolean mFullscreen;
        /** Position when the clock last stopped or started. */
        private int mPositionMillis;
        /** SystemClock.uptimeMillis() when playing last started. */
        private long mStartedAt;
        /** Counts loads, so a pending "loaded" from an earlier load is dropped. */
        private int mLoadCount;
        private int mFlags;
        private PlayerStyle mStyle = PlayerStyle.DEFAULT;
        private OnFullscreenListener mFullscreenListener;
        private PlayerStateChangeListener mStateListener;
        private PlaybackEventListener mPlaybackListener;

        private final Runnable mEndRunnable = new Runnable() {
            @Override
            public void run() {
                stopClock();
                mPositionMillis = DURATION_MILLIS;
                updateLabel();
                if (mPlaybackListener != null) {
                    mPlaybackListener.onStopped();
                }
                if (mStateListener != null) {
                    mStateListener.onVideoEnded();
                }
            }
        };

        private final Runnable mRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                updateLabel();
                if (mPlaying) {
                    mHandler.postDelayed(this, REFRESH_MILLIS);
                }
            }
        };

        @Override
        public void loadVideo(String videoId) {
            load(videoId, 0, true);
        }

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            load(videoId, timeMillis, true);
        }

        @Override
        public void cueVideo(String videoId) {
            load(videoId, 0, false);
        }

        private void load(final String videoId, int timeMillis, boolean play) {
            // A released player returns here without a word, where the real player throws
            // IllegalStateException; play, pause, seekToMillis and setFullscreen likewise return
            // quietly once released.
            if (mReleased) {
                return;
            }
            boolean wasPlaying = mPlaying;
            stopClock();
            if (wasPlaying && mPlaybackListener != null) {
                mPlaybackListener.onStopped();
            }
            final int loadId = ++mLoadCount;
            mLoaded = false;
            mStarted = false;
            mPlayWhenLoaded = play;
            mPositionMillis = clamp(timeMillis);
            mVideoId = TextUtils.isEmpty(videoId) ? null : videoId;
            updateLabel();
            if (mStateListener != null) {
                mStateListener.onLoading();
            }
            if (mVideoId == null) {
                if (mStateListener != null) {
                    mStateListener.onError(ErrorReason.NOT_PLAYABLE);
                }
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mReleased || loadId != mLoadCount) {
                        return;
                    }
                    mLoaded = true;
                    updateLabel();
                    if (mStateListener != null) {
                        mStateListener.onLoaded(videoId);
                    }
                    if (mPlayWhenLoaded) {
                        play();
                    }
                }
            });
        }

        @Override
        public void play() {
            if (mReleased || mVideoId == null || mPlaying) {
                return;
            }
            if (!mLoaded) {
                mPlayWhenLoaded = true;
                return;
            }
            if (mPositionMillis >= DURATION_MILLIS) {
                mPositionMillis = 0;
            }
            startClock();
            updateLabel();
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlaying();
            }
            if (!mStarted) {
                mStarted = true;
                if (mStateListener != null) {
                    mStateListener.onVideoStarted();
                }
            }
        }

        @Override
        public void pause() {
            mPlayWhenLoaded = false;
            if (mReleased || !mPlaying) {
                return;
            }
            stopClock();
            updateLabel();
            if (mPlaybackListener != null) {
                mPlaybackListener.onPaused();
            }
        }

        @Override
        public void seekToMillis(int timeMillis) {
            if (mReleased || mVideoId == null) {
                return;
            }
            mPositionMillis = clamp(timeMillis);
            if (mPlaying) {
                startClock();
            }
            updateLabel();
            if (mPlaybackListener != null) {
                mPlaybackListener.onSeekTo(mPositionMillis);
            }
        }

        @Override
        public boolean isPlaying() {
            return mPlaying;
        }

        @Override
        public int getCurrentTimeMillis() {
            if (mPlaying) {
                return clamp(mPositionMillis + (SystemClock.uptimeMillis() - mStartedAt));
            }
            return mPositionMillis;
        }

        @Override
        public int getDurationMillis() {
            return mLoaded ? DURATION_MILLIS : 0;
        }

        @Override
        public void release() {
            if (mReleased) {
                return;
            }
            stopClock();
            mReleased = true;
            mVideoId = null;
            mFullscreenListener = null;
            mStateListener = null;
            mPlaybackListener = null;
            if (mPlayer == this) {
                updateLabel();
            }
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            mStyle = style;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (mReleased || mFullscreen == fullscreen) {
                return;
            }
            // Only the flag changes and the listener is told; the view is not resized, whereas the
            // real player lays itself out fullscreen unless FULLSCREEN_FLAG_CUSTOM_LAYOUT is set.
            mFullscreen = fullscreen;
            if (mFullscreenListener != null) {
                mFullscreenListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public void addFullscreenControlFlag(int flag) {
            mFlags |= flag;
        }

        @Override
        public int getFullscreenControlFlags() {
            return mFlags;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            mFlags = flags;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mFullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mStateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            mPlaybackListener = listener;
        }

        /** Starts the clock from mPositionMillis and schedules the end of the video. */
        private void startClock() {
            mHandler.removeCallbacks(mEndRunnable);
            mHandler.removeCallbacks(mRefreshRunnable);
            mStartedAt = SystemClock.uptimeMillis();
            mPlaying = true;
            mHandler.postDelayed(mEndRunnable, DURATION_MILLIS - mPositionMillis);
            mHandler.postDelayed(mRefreshRunnable, REFRESH_MILLIS);
        }

        /** Freezes the clock at the current position. */
        private void stopClock() {
            mPositionMillis = getCurrentTimeMillis();
            mPlaying = false;
            mHandler.removeCallbacks(mEndRunnable);
            mHandler.removeCallbacks(mRefreshRunnable);
        }

        private int clamp(long millis) {
            return (int) Math.max(0, Math.min(DURATION_MILLIS, millis));
        }

        private String stateName() {
            if (!mLoaded) {
                return "Loading";
            } else if (mPlaying) {
                return "Playing";
            } else if (mPositionMillis >= DURATION_MILLIS) {
                return "Ended";
            }
            return "Paused";
        }
    }
}
