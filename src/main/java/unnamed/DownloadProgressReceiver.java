package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.norleno.catalistdigital.mobile.SexyTabbedContentListActivity;

/**
 * The BroadcastReceiver for download progress broadcasts. On the first progress
 * broadcast it unregisters itself.
 */
public final class DownloadProgressReceiver extends BroadcastReceiver {

	final SexyTabbedContentListActivity activity;
	
	public DownloadProgressReceiver(SexyTabbedContentListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		// Unregisters itself on the first progress broadcast, so later progress broadcasts never
		// reach this receiver.
		if (action.equals("com.norleno.catalistdigital.mobile.action.DOWNLOAD_PROGRESS")) {

			// Now that progress messages arrive, unregister the receiver.
			LocalBroadcastManager.getInstance(SexyTabbedContentListActivity.getInstance()).unregisterReceiver(SexyTabbedContentListActivity.getDownloadProgressReceiver(activity));

		}
	}

}
