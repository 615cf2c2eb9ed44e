/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms:play-services-analytics), which
 * Maven Central does not serve. Each hit is written to the log. Only the members that the app calls.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "hit on screen " + mScreenName + ": " + hit);
    }
}
