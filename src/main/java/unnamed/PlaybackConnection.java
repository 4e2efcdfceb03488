package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.audio.PlaybackService$PlaybackBinder;
import com.norleno.catalistdigital.mobile.social.ShareHearQuoteActivity;

/**
 * The quotes screen's connection to the PlaybackService: it keeps the service and hands the
 * service's MediaPlayer to the screen, whose visualizer listens to that player's audio session.
 */
public final class PlaybackConnection implements ServiceConnection {

	final ShareHearQuoteActivity activity;

	public PlaybackConnection(ShareHearQuoteActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for PlaybackService's own binder.
		PlaybackService$PlaybackBinder binder = (PlaybackService$PlaybackBinder) service;
		ShareHearQuoteActivity.setPlaybackService(activity, binder.getService());
		// Read from the service just stored, so the service and the player match by the time bound
		// is set.
		ShareHearQuoteActivity.setMediaPlayer(activity, PlaybackService.getMediaPlayer(ShareHearQuoteActivity.getPlaybackService(activity)));
		ShareHearQuoteActivity.setBound(activity, true);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; the service and the player stay set on the activity.
		ShareHearQuoteActivity.setBound(activity, false);
	}

}
