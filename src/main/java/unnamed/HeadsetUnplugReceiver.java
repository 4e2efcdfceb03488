/*
 * Pauses the playback service after a 210 ms wait, but only if no wired headset is connected and
 * music is still active.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.norleno.catalistdigital.mobile.audio.PlaybackService;

/**
 * Pauses playback when the wired headset is unplugged while music is playing.
 */
public final class HeadsetUnplugReceiver extends BroadcastReceiver{

    final PlaybackService service;

    public HeadsetUnplugReceiver(PlaybackService service) {
	super();
	this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

	final AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

	try{
	    // The sleep blocks onReceive; an interruption is only logged, and the check still runs.
	    Thread.sleep(210);
	} catch (InterruptedException e) {
	    Log.e("PlaybackService",e.getMessage());
	} catch(Exception e) {
	    Log.e("PlaybackService",e.getMessage());
	}

	// Both conditions must hold; if a headset is still reported as connected, nothing happens.
	if(!audioManager.isWiredHeadsetOn() && audioManager.isMusicActive()){
	    PlaybackService.pausePlayback(service);
	}
    }
};
