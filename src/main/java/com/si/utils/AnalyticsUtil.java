/*
 * Sends Google Analytics event and screen-view hits through the Tracker exposed by the activity's
 * Application. Both methods do nothing when that Application does not implement AnalyticsApp.
 */
package com.si.utils;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsUtil {
	
	/**
	 * The activity's Application must implement this for any hit to be sent.
	 */
	public static interface AnalyticsApp {
	    Tracker getDefaultTracker();
	}
	
	/** Event tracking */
	public static void sendEvent(Activity activity, String category, String action, String label, Object value) {
		if (activity.getApplication() instanceof AnalyticsApp) {
			AnalyticsApp application = (AnalyticsApp) activity.getApplication();
			Tracker tracker = application.getDefaultTracker();
			HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
			// Only Number values are attached, converted with longValue(): 2.9 becomes 2. A null
			// or String value leaves the event without a value.
			if (value instanceof Number)
				event.setValue(((Number) value).longValue());
			tracker.send(event.build());
		}
	}

	/** Screen tracking */
	public static void sendScreen(Activity activity) {
		if (activity.getApplication() instanceof AnalyticsApp) {
			AnalyticsApp application = (AnalyticsApp) activity.getApplication();
			Tracker tracker = application.getDefaultTracker();
	  		// The screen name is the package name plus the activity's class name relative to that
	  		// package.
	  		String className = activity.getPackageName() + "." + activity.getLocalClassName();
	 		tracker.setScreenName(className);
	 		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

}
