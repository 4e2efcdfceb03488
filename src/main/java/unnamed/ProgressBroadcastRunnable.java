/*
 * Lets the service's broadcastProgress be scheduled as a Runnable; each run makes exactly one
 * call.
 */
package unnamed;

import com.norleno.catalistdigital.mobile.audio.PlaybackService;

/**
 * A ProgressBroadcastRunnable calls the broadcastProgress
 * @see broadcastProgress
 */
public final class ProgressBroadcastRunnable implements Runnable {

	final PlaybackService service;

	public ProgressBroadcastRunnable(PlaybackService playbackService) {
	    this.service = playbackService;
    }

	@Override
	public final void run() {
    	service.broadcastProgress();
    }
};
