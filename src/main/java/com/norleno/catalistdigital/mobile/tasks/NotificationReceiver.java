package com.norleno.catalistdigital.mobile.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Daily alarm set at sign-in and at start: posts the expiry notifications the user chose.
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A new task is made for every alarm, so nothing is carried from one run to the next.
		new NotificationTask(context).execute();
	}
}
