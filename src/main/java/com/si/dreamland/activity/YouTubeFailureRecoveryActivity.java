package com.si.dreamland.activity;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.si.dreamland.R;

/**
 * Base of the YouTube screens. A failed player initialization shows the library's recovery dialog
 * when the user can fix it, and an error toast otherwise. After the recovery screen returns, the
 * player is initialized again.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if the user performed a recovery action
            getYouTubePlayerProvider().initialize(DEVELOPER_KEY, this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The view that hosts the player, to initialize it again after recovery.
     */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
