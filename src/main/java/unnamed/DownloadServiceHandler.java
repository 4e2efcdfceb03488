package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norleno.catalistdigital.mobile.core.services.AudioDownloadService;

/**
 * Runs each start command of the AudioDownloadService on the service's worker thread.
 */
public final class DownloadServiceHandler extends Handler {

	final AudioDownloadService service;

	public DownloadServiceHandler(AudioDownloadService service, Looper looper) {
		// Messages run on the thread of the given looper, one at a time, in the order they were
		// sent.
		super(looper);
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Every message's obj is the start command's Intent, which may be null after a restart; its
		// arg1 is the start id.
		AudioDownloadService.setHandledStartId(service, msg.arg1);
		service.onHandleIntent((Intent) msg.obj);
	}
}
