/*
 * On any broadcast, returns the player screen to its idle state: the play icon shows, the playing
 * state is cleared, and the seek bar is disabled with its main and secondary progress set to zero.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;

/**
 * Resets the player UI: shows the play button and clears and disables the seek bar.
 */
public final class PlayerResetReceiver extends BroadcastReceiver {

	final PlayerActivity activity;

	private PlayerResetReceiver(PlayerActivity activity) {
		this.activity = activity;
	}

	/**
	 * The byte parameter is never read; it only routes to the private constructor.
	 */
	public PlayerResetReceiver(PlayerActivity activity, byte ignored) {
		this(activity);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		PlayerActivity.getPlayButton(activity).setImageResource(R.drawable.ic_av_play_circle_fill);
		PlayerActivity.clearPlaying(activity);
		PlayerActivity.getSeekBar(activity).setEnabled(false);
		PlayerActivity.getSeekBar(activity).setProgress(0);
		PlayerActivity.getSeekBar(activity).setSecondaryProgress(0);
	}
}
