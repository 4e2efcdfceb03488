/*
 * Wraps the activity's now-playing bar update as a Runnable so it can be posted to a Handler and
 * run later.
 */
package unnamed;

import com.norleno.catalistdigital.mobile.SexyTabbedContentListActivity;

public final class ActivityUpdateRunnable implements Runnable {

	final SexyTabbedContentListActivity activity;
	
	public ActivityUpdateRunnable(SexyTabbedContentListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		SexyTabbedContentListActivity.updateNowPlayingBar(activity);
	}

}
