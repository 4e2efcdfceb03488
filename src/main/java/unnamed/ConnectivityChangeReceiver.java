package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norleno.catalistdigital.mobile.LoginActivity;
import com.norleno.catalistdigital.mobile.core.services.AudioDownloadService;

/**
 * Stops the downloads when the connection is lost and restarts the unfinished ones when it comes
 * back.
 */
public final class ConnectivityChangeReceiver extends BroadcastReceiver {

	final AudioDownloadService service;

	public ConnectivityChangeReceiver(AudioDownloadService service) {
		super();
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The sticky broadcast delivered on registering tells of no change.
		if (isInitialStickyBroadcast()) {
			return;
		}
		// The active network is read again on each change and stored on the service before it is
		// tested.
		AudioDownloadService.setNetworkInfo(service, AudioDownloadService.getConnectivityManager(service).getActiveNetworkInfo());
		if (AudioDownloadService.getNetworkInfo(service) == null || !AudioDownloadService.getNetworkInfo(service).isConnected()) {
			// No network, or one that is not yet connected, stops every download.
			AudioDownloadService.stopAllDownloads();
		} else {
			String sessionId = AudioDownloadService.getSessionId(service);
			// The service keeps a session only from a restart request; otherwise the signed-in
			// profile's session is used.
			if (sessionId == null) {
				sessionId = LoginActivity.getCachedProfile(context).getSessionId();
			}
			// Only downloads left unfinished are restarted, under the chosen session.
			AudioDownloadService.restartDownloads(service, sessionId);
		}
	}
}
