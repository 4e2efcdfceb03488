package unnamed;

import com.norleno.catalistdigital.mobile.SexyTabbedContentListActivity;

public final class StopLoadingRunnable implements Runnable {

	final SexyTabbedContentListActivity activity;
	
	public StopLoadingRunnable(SexyTabbedContentListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// This null check covers only clearAnimation; setClickable below dereferences the
		// indicator anyway.
		if (SexyTabbedContentListActivity.getRefreshIndicator(activity) != null) {
			SexyTabbedContentListActivity.getRefreshIndicator(activity).clearAnimation();
		}
		SexyTabbedContentListActivity.setRefreshing(activity, false);
		SexyTabbedContentListActivity.getRefreshIndicator(activity).setClickable(true);
	}

}
