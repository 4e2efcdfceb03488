/*
 * Stand-in for Google Analytics' Tracker, a service that is not rebuilt here: it keeps the
 * members the app calls and only logs what it is given.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("AnalyticsStandIn", "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void sendView(String screen) {
		Log.i("AnalyticsStandIn", "view " + screen);
	}
}
