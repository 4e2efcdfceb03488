/*
 * Connects SettingsActivity to the playback service. When the bind completes it stores the
 * service, marks the activity as bound and copies the service's now-playing item.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norleno.catalistdigital.mobile.SettingsActivity;
import com.norleno.catalistdigital.mobile.audio.PlaybackService$PlaybackBinder;

public final class SettingsServiceConnection implements ServiceConnection {

	final SettingsActivity activity;
	
	public SettingsServiceConnection(SettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {

		final PlaybackService$PlaybackBinder binder = (PlaybackService$PlaybackBinder) service;
		SettingsActivity.setPlaybackService(activity, binder.getService());
		SettingsActivity.setBound(activity, true);
		// Unlike the list activity's connection, this copies nowPlaying even when it is null, so
		// the activity's value always matches the service after a bind.
		SettingsActivity.setNowPlaying(activity, SettingsActivity.getPlaybackService(activity).nowPlaying());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the bound flag is cleared; the service and nowPlaying stay stored on the activity.
		SettingsActivity.setBound(activity, false);
	}

}
