/*
 * Creates the service's MediaPlayer, registers the service as its completion, error, info,
 * prepared and seek-complete listener, and then counts down the service's ready latch.
 */
package unnamed;

import android.media.MediaPlayer;

import com.norleno.catalistdigital.mobile.audio.PlaybackService;

/**
 * This is a Runnable which initializes the MediaPlayer.
 */
public final class PlaybackInitializer implements Runnable {

    final PlaybackService service;

    public PlaybackInitializer(PlaybackService playbackService) {
	this.service = playbackService;
    }

    @Override
    public final void run() {
	PlaybackService.setMediaPlayer(service, new MediaPlayer());
	PlaybackService.getMediaPlayer(service).setOnCompletionListener(service);
	PlaybackService.getMediaPlayer(service).setOnErrorListener(service);
	PlaybackService.getMediaPlayer(service).setOnInfoListener(service);
	PlaybackService.getMediaPlayer(service).setOnPreparedListener(service);
	PlaybackService.getMediaPlayer(service).setOnSeekCompleteListener(service);
	// The countdown comes last, so code waiting on the latch gets a player with every listener
	// already attached.
	PlaybackService.getReadyLatch(service).countDown();
    }
}
