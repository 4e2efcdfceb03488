/*
 * Stand-in for the BugSense crash reporting service, which is not rebuilt here: it keeps the
 * members the app calls and only logs what it is given.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class BugSenseHandler {

	private static final String TAG = "BugSenseStandIn";

	public static void initAndStartSession(Context context, String apiKey) {
		// Installs no crash handler, unlike BugSense's.
		Log.i(TAG, "session started for key " + apiKey);
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		Log.i(TAG, "breadcrumb: " + breadcrumb);
	}

	public static void addCrashExtraMap(HashMap<String, String> extras) {
		Log.i(TAG, "crash extras: " + extras);
	}
}
