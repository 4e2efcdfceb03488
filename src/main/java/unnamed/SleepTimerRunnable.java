package unnamed;

import com.norleno.catalistdigital.mobile.audio.PlaybackService;

/**
* This runnable is used to check the sleep timer 
*/
public final class SleepTimerRunnable implements Runnable {

	final PlaybackService service;
	public SleepTimerRunnable(PlaybackService playbackService) {
	    this.service = playbackService;
    }

	@Override
	public final void run() {
    	// Runs one sleep timer check per post.
    	service.checkSleepTimer();
    }
};
