package com.quarevel.bookshelf;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.si.utils.AnalyticsUtil;

/**
 * The app's Application: it holds the analytics tracker that AnalyticsUtil sends its hits to.
 */
public class BookshelfApplication extends Application implements AnalyticsUtil.AnalyticsApp {

    private Tracker mTracker;

    @Override
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
