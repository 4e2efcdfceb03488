/*
 * Connects SexyTabbedContentListActivity to the playback service. When the bind completes it
 * stores the service on the activity, sets the bound flag and syncs the now-playing state and bar.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import com.norleno.catalistdigital.mobile.SexyTabbedContentListActivity;
import com.norleno.catalistdigital.mobile.audio.PlaybackService$PlaybackBinder;

/**
 * The ServiceConnection used to connect the App to the PlaybackService.
 */
public final class PlaybackServiceConnection implements ServiceConnection {

	final SexyTabbedContentListActivity activity;
	
	public PlaybackServiceConnection(SexyTabbedContentListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {

		final PlaybackService$PlaybackBinder binder = (PlaybackService$PlaybackBinder) service;
		SexyTabbedContentListActivity.setPlaybackService(activity, binder.getService());
		SexyTabbedContentListActivity.setBound(activity, true);
		// The activity's nowPlaying is overwritten only when the service reports something, so an
		// existing value on the activity is kept when the service has nothing playing.
		if(SexyTabbedContentListActivity.getPlaybackService(activity).nowPlaying() != null){
			SexyTabbedContentListActivity.setNowPlaying(activity, SexyTabbedContentListActivity.getPlaybackService(activity).nowPlaying());
		}

		if(SexyTabbedContentListActivity.getNowPlaying(activity) != null){
			SexyTabbedContentListActivity.updateNowPlayingBar(activity);
		}
		else if(SexyTabbedContentListActivity.getNowPlayingBar(activity).isShown()){
			SexyTabbedContentListActivity.getNowPlayingBar(activity).setVisibility(View.GONE);
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the bound flag is cleared here; the stored service reference stays on the activity.
		SexyTabbedContentListActivity.setBound(activity, false);
	}

}
