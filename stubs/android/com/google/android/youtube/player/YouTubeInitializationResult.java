/*
 * Stand-in for the YouTube Android Player API's initialization result
 * (com.google.android.youtube.player.YouTubeInitializationResult). The stand-in player needs no
 * service, so its only failure is a missing developer key, which the user cannot fix.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    DEVELOPER_KEY_INVALID;

    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog that shows the reason; the stand-in has nothing the user could install or enable. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube player: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
