package com.norleno.catalistdigital.mobile.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Daily alarm set at sign-in and at start: checks in and archives the loans that expired longer
 * ago than the storage setting allows.
 */
public class DeleteContentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// onReceive runs on the main thread and must return quickly, so the work goes to the task.
		new DeleteContentTask(context).execute();
	}
}
