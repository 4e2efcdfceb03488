package com.norleno.catalistdigital.mobile.audio;

import android.os.Binder;

/**
 * The binder PlaybackService hands to its clients. The service runs in the app's own process, so
 * a client casts the IBinder it gets back to this class and takes the service from it.
 */
public class PlaybackService$PlaybackBinder extends Binder {

	final PlaybackService service;

	public PlaybackService$PlaybackBinder(PlaybackService service) {
		this.service = service;
	}

	public PlaybackService getService() {
		// The same service that built this binder. Calls on it run on the caller's thread.
		return service;
	}
}
