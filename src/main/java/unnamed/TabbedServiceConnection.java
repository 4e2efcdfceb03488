/*
 * Connects the content details screen to the playback service. On connect it stores the service
 * from the binder, marks it bound and records what the service reports as now playing. On
 * disconnect it only marks it unbound.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norleno.catalistdigital.mobile.TabbedContentDetailsActivity;
import com.norleno.catalistdigital.mobile.audio.PlaybackService$PlaybackBinder;

/**
 * serviceConnection is used for Binding to the PlaybackService.
 * Handles the case when a connection is establised or lost.
 */
public final class TabbedServiceConnection implements android.content.ServiceConnection {
	
	final TabbedContentDetailsActivity activity;
    public TabbedServiceConnection(TabbedContentDetailsActivity activity) {
	    super();
	    this.activity = activity;
    }

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The IBinder must be the playback binder; any other type throws ClassCastException.
		PlaybackService$PlaybackBinder binder = (PlaybackService$PlaybackBinder) service;
		TabbedContentDetailsActivity.setPlaybackService(activity, binder.getService());
		TabbedContentDetailsActivity.setServiceBound(activity, true);
		// This call reads the service stored two lines above, so setPlaybackService must run
		// first.
		TabbedContentDetailsActivity.setNowPlaying(activity, TabbedContentDetailsActivity.getPlaybackService(activity).nowPlaying());
	}

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		TabbedContentDetailsActivity.setServiceBound(activity, false);
	}

}
