/*
 * Handles the cancel button of a player dialog by running the player's play-button click handler
 * and then cancelling the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.norleno.catalistdigital.mobile.audio.PlayerActivity;

public final class CancelDialogListener implements DialogInterface.OnClickListener {

	final PlayerActivity activity;
	public CancelDialogListener(PlayerActivity activity) {
	    this.activity = activity;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// lazy; simulate pressing play
		activity.onClick(PlayerActivity.getPlayButton(activity));
		dialog.cancel();
	}
	
};
