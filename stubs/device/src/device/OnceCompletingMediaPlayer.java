package device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's media player: Robolectric's ShadowMediaPlayer, reporting the end of playback once,
 * as a device's player does. After a seek to the end while playing, the shadow schedules its
 * completion event twice (on restarting after the seek, and again after handling the seek's
 * event); the second would report the end again, by then of whatever the app has given the
 * player next. A player completes only while playing (or on an error its listener leaves
 * unhandled). Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class OnceCompletingMediaPlayer extends ShadowMediaPlayer {

	@Override
	public void invokeCompletionListener() {
		// Otherwise dropped; the plain shadow completes regardless.
		if (getState() == State.STARTED || getState() == State.ERROR) {
			super.invokeCompletionListener();
		}
	}
}
