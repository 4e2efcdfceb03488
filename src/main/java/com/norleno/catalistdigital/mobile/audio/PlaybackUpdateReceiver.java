package com.norleno.catalistdigital.mobile.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The player's receiver for PlaybackService's UPDATE and SEEK_COMPLETE broadcasts: both carry the
 * progress to show; after a seek the display is redrawn at once, which also restarts its
 * refreshes stopped while the seek bar was dragged.
 */
public final class PlaybackUpdateReceiver extends BroadcastReceiver {

	final PlayerActivity activity;

	public PlaybackUpdateReceiver(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		activity.setProgress(intent.getIntExtra(PlaybackService.DURATION, 0), intent.getIntExtra(PlaybackService.POSITION, 0), intent.getIntExtra(PlaybackService.BUFFERED, 0));
		if (PlaybackService.SEEK_COMPLETE.equals(intent.getAction())) {
			activity.updateProgressDisplay();
		}
	}
}
