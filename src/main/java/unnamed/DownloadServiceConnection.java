package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norleno.catalistdigital.mobile.core.services.AudioDownloadService;
import com.norleno.catalistdigital.mobile.tasks.LogoutTask;

/**
 * Hands the bound AudioDownloadService to the LogoutTask waiting for it.
 */
public final class DownloadServiceConnection implements ServiceConnection {

	final LogoutTask task;

	public DownloadServiceConnection(LogoutTask task) {
		this.task = task;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for the binder that AudioDownloadService returns from its own bind.
		final AudioDownloadService.AudioDownloadBinder binder = (AudioDownloadService.AudioDownloadBinder) service;
		// The service is stored before the flag, so the waiting task never sees bound without it.
		LogoutTask.setDownloadService(task, binder.getService());
		LogoutTask.setServiceBound(task, true);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; the stored service reference stays set.
		LogoutTask.setServiceBound(task, false);
	}
}
