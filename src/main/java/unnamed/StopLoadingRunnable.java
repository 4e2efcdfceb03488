package unnamed;

import com.norleno.catalistdigital.mobile.SexyTabbedContentListActivity;

public final class StopLoadingRunnable implements Runnable {

	final SexyTabbedContentListActivity activity;
	
	public StopLoadingRunnable(SexyTabbedContentListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// The indicator may not exist yet; then there is nothing to stop or make clickable.
		if (SexyTabbedContentListActivity.getRefreshIndicator(activity) != null) {
			SexyTabbedContentListActivity.getRefreshIndicator(activity).clearAnimation();
		}
		SexyTabbedContentListActivity.setRefreshing(activity, false);
		if (SexyTabbedContentListActivity.getRefreshIndicator(activity) != null) {
			SexyTabbedContentListActivity.getRefreshIndicator(activity).setClickable(true);
		}
	}

}
