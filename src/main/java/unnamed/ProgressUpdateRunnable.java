/*
 * Lets the player's updateProgressDisplay be scheduled as a Runnable; each run calls it once.
 */
package unnamed;

import com.norleno.catalistdigital.mobile.audio.PlayerActivity;

public final class ProgressUpdateRunnable implements Runnable {

	final PlayerActivity activity;
	public ProgressUpdateRunnable(PlayerActivity activity) {
	    this.activity = activity;
    }

	@Override
    public final void run() {
    	activity.updateProgressDisplay();
    }
};
