/*
 * Passes each message on its looper to the service's onHandleIntent, so intents are handled one at
 * a time on that looper's thread.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norleno.catalistdigital.mobile.audio.PlaybackService;

public final class PlaybackServiceHandler extends Handler{

    final PlaybackService service;

    public PlaybackServiceHandler(PlaybackService playbackService, Looper looper) {
	super(looper);
	this.service = playbackService;
    }

    @Override
    public final void handleMessage(Message msg){
	// msg.obj must hold an Intent, or the cast fails.
	service.onHandleIntent((Intent)msg.obj);
    }
}
