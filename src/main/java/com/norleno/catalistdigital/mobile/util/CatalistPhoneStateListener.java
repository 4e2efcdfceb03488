/*
 * Pauses playback when the phone starts ringing and asks for it to resume once the call state
 * returns to idle, by sending action intents to PlaybackService.
 */
package com.norleno.catalistdigital.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norleno.catalistdigital.mobile.audio.PlaybackService;

public class CatalistPhoneStateListener extends PhoneStateListener {

	private Context context;
	
	public CatalistPhoneStateListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// Off-hook is not handled, so answering a call sends nothing and the pause from ringing
		// lasts until the state is idle.
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			Intent pauseIntent = new Intent(context, PlaybackService.class);
			pauseIntent.setAction("com.norleno.catalistdigital.mobile.FOCUS_PAUSE");
			context.startService(pauseIntent);
		} else if (state == TelephonyManager.CALL_STATE_IDLE) {
			Intent resumeIntent = new Intent(context, PlaybackService.class);
			resumeIntent.setAction("com.norleno.catalistdigital.mobile.FOCUS_RESUME_PLAYING");
			context.startService(resumeIntent);
		}
	}
}
