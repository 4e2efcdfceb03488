/*
 * Answers a broadcast by loading the default shared preferences and recording an automatic content
 * refresh in analytics; the tracker's context is set before the event is sent.
 */
package com.norleno.catalistdigital.mobile.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;

public class ContentRetrievalReceiver extends BroadcastReceiver {

	private SharedPreferences settings;
	private Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		settings = PreferenceManager.getDefaultSharedPreferences(ctx);

		EasyTracker.getInstance().setContext(context);
		EasyTracker.getTracker().sendEvent("Content", "Refresh", "Automatic", null);
	}

}
