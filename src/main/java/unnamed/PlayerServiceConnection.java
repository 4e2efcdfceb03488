/*
 * Binds the player to the playback service. On connect it takes the service instance from the
 * binder and marks the player as bound; on disconnect it only marks it unbound and leaves the
 * stored service reference in place.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norleno.catalistdigital.mobile.audio.PlaybackService$PlaybackBinder;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;

public final class PlayerServiceConnection implements android.content.ServiceConnection {

	final PlayerActivity activity;
	public PlayerServiceConnection(PlayerActivity activity) {
	    super();
	    this.activity = activity;
    }

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// Cast the IBinder and get the PlaybackService instance
		PlaybackService$PlaybackBinder binder = (PlaybackService$PlaybackBinder) service;
		// The IBinder must be the playback service's binder, or the cast throws.
		PlayerActivity.setPlaybackService(activity, binder.getService());
		PlayerActivity.setServiceBound(activity, true);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		PlayerActivity.setServiceBound(activity, false);
	}
	
};
