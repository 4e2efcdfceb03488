/*
 * Stand-in for Google Analytics' EasyTracker, a service that is not rebuilt here: it keeps the
 * members the app calls and only logs what it is given.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static EasyTracker getTracker() {
		return INSTANCE;
	}

	public void setContext(Context context) {
		Log.i("AnalyticsStandIn", "context " + context);
	}

	public void activityStart(Activity activity) {
		Log.i("AnalyticsStandIn", "start " + activity);
	}

	public void activityStop(Activity activity) {
		Log.i("AnalyticsStandIn", "stop " + activity);
	}
}
