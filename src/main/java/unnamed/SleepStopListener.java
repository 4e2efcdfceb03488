/*
 * Handles the dialog button that stops the sleep timer. It cancels the dialog, sends the
 * stop-sleep-timer action to the playback service, and resumes playback if the player paused to
 * show the dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;

public final class SleepStopListener implements DialogInterface.OnClickListener {
    
	final PlayerActivity activity;

	public SleepStopListener(PlayerActivity activity) {
	    this.activity = activity;
    }

	@Override
    public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		Intent stopSleep = new Intent(PlayerActivity.getActivity(activity),PlaybackService.class);
		stopSleep.setAction("com.norleno.catalistdigital.mobile.STOP_SLEEP_TIMER");
		PlayerActivity.getActivity(activity).startService(stopSleep);
		if(PlayerActivity.isPausedForSleepDialog(activity)){
			PlayerActivity.clearPausedForSleepDialog(activity);
			// Playback resumes through the player's own play-button click handler.
			activity.onClick(PlayerActivity.getPlayButton(activity));
		}
    }
	
};
