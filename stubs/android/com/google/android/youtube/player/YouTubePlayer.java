/*
 * Stand-in for the YouTube Android Player API's player interface
 * (com.google.android.youtube.player.YouTubePlayer), which is not served by Maven Central. Only the
 * members that the app calls, plus the controls (pause, seek, cue, duration, fullscreen) that a
 * user of the player's own controls would reach. The working player is in YouTubePlayerView.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** The app lays the player out itself when it goes fullscreen. */
    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;
    /** The player goes fullscreen whenever the screen is in landscape. */
    int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 2;

    enum ErrorReason { NOT_PLAYABLE }

    /** CHROMELESS shows no controls, so taps on the view do not pause or resume. */
    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason errorReason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    /** Loads the video and starts playing it from the beginning. */
    void loadVideo(String videoId);

    /** Loads the video and starts playing it at timeMillis. */
    void loadVideo(String videoId, int timeMillis);

    /** Loads the video without playing it. */
    void cueVideo(String videoId);

    void play();

    void pause();

    void seekToMillis(int timeMillis);

    boolean isPlaying();

    int getCurrentTimeMillis();

    int getDurationMillis();

    /** Stops playback for good; a released player ignores further commands. */
    void release();

    void setPlayerStyle(PlayerStyle style);

    void setFullscreen(boolean fullscreen);

    void addFullscreenControlFlag(int flag);

    int getFullscreenControlFlags();

    void setFullscreenControlFlags(int flags);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);
}
