package unnamed;

import android.view.animation.Animation;

import com.norleno.catalistdigital.mobile.SexyTabbedContentListActivity;

public final class StartLoadingRunnable implements Runnable {

	final SexyTabbedContentListActivity activity;
	
	public StartLoadingRunnable(SexyTabbedContentListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {

			// Set on every run so the spin keeps looping until the indicator's animation is
			// cleared.
			SexyTabbedContentListActivity.getSpinAnimation(activity).setRepeatCount(Animation.INFINITE);
			// Starts the animation only when none is attached or the attached one has not started,
			// so repeated runs do not restart the spin.
			if(SexyTabbedContentListActivity.getRefreshIndicator(activity).getAnimation() == null || !SexyTabbedContentListActivity.getRefreshIndicator(activity).getAnimation().hasStarted())
			SexyTabbedContentListActivity.getRefreshIndicator(activity).startAnimation(SexyTabbedContentListActivity.getSpinAnimation(activity));
			SexyTabbedContentListActivity.setRefreshing(activity, true);
			// The indicator becomes the refresh menu item's action view.
			// A reply may land before the first menu is built; onCreateOptionsMenu then starts the spinner.
			if (SexyTabbedContentListActivity.getRefreshMenuItem(activity) != null)
			SexyTabbedContentListActivity.getRefreshMenuItem(activity).setActionView(SexyTabbedContentListActivity.getRefreshIndicator(activity));
	}

}
