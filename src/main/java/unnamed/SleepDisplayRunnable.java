/*
 * Runs the player's updateSleepDisplay once per execution, so the call can be posted wherever a
 * Runnable is accepted.
 */
package unnamed;

import com.norleno.catalistdigital.mobile.audio.PlayerActivity;

/**
 * This runnable simply invokes updateSleepDisplay.
 * @see updateSleepDisplay
 */
public final class SleepDisplayRunnable implements Runnable {

	final PlayerActivity activity;
	public SleepDisplayRunnable(PlayerActivity activity) {
	    this.activity = activity;
    }

	@Override
    public final void run() {
    	activity.updateSleepDisplay();
    }
};
