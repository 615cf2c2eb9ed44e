/*
 * Stand-in for the YouTube Android Player API's base activity
 * (com.google.android.youtube.player.YouTubeBaseActivity). It ties the players of its
 * YouTubePlayerViews to its life cycle: they pause when the activity pauses and are released when
 * it is destroyed.
 */
package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class YouTubeBaseActivity extends Activity {

    private final List<YouTubePlayerView> mPlayerViews = new ArrayList<>();

    void registerPlayerView(YouTubePlayerView view) {
        if (!mPlayerViews.contains(view)) {
            mPlayerViews.add(view);
        }
    }

    @Override
    protected void onPause() {
        for (YouTubePlayerView view : mPlayerViews) {
            view.pausePlayer();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (YouTubePlayerView view : mPlayerViews) {
            view.releasePlayer();
        }
        mPlayerViews.clear();
        super.onDestroy();
    }
}
