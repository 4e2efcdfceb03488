/*
 * On a broadcast, waits 50 ms. If no wired headset is connected while both the player and the
 * audio system report playback, it shows the play icon and clears the playing state. It then
 * writes the seek bar position as a last-location bookmark through the bookmark URI.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;

/**
 * Stops playback in the player and saves the last location as a bookmark
 * when the wired headset is unplugged during playback.
 */
public final class PlayerHeadsetReceiver extends BroadcastReceiver{

    final PlayerActivity activity;

    public PlayerHeadsetReceiver(PlayerActivity activity) {
	this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

	final AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

	try{
	    // The short sleep blocks onReceive; an interruption is only logged, and the check still
	    // runs.
	    Thread.sleep(50);
	} catch (InterruptedException e) {
	    Log.e("PlayerActivity",e.getMessage());
	} catch(Exception e) {
	    Log.e("PlayerActivity",e.getMessage());
	}

	// All three conditions must hold; if the player is not playing, no bookmark is written.
	if(!audioManager.isWiredHeadsetOn() && PlayerActivity.isPlaying(activity) && audioManager.isMusicActive()){
	    PlayerActivity.getPlayButton(activity).setImageResource(R.drawable.ic_av_play_circle_fill);
	    PlayerActivity.clearPlaying(activity);
	    // A new ContentValues replaces the player's bookmark values, so no keys from an earlier
	    // bookmark end up in this row.
	    PlayerActivity.setBookmarkValues(activity, new ContentValues());
	    PlayerActivity.getBookmarkValues(activity).put("content_id", PlayerActivity.getContent(activity).contentId);
	    PlayerActivity.getBookmarkValues(activity).put("part_number", PlayerActivity.getCurrentChapter().partNumber);
	    PlayerActivity.getBookmarkValues(activity).put("chapter_number", PlayerActivity.getCurrentChapter().chapterNumber);
	    // The position is the seek bar progress stored as a string, so 95000 becomes "95000";
	    // last_location is stored as the string "true".
	    PlayerActivity.getBookmarkValues(activity).put("milliseconds", Integer.toString(PlayerActivity.getSeekBar(activity).getProgress()));
	    PlayerActivity.getBookmarkValues(activity).put("last_location", "true");
	    activity.getContentResolver().insert(CatalistContentProvider.BOOKMARK_URI, PlayerActivity.getBookmarkValues(activity));
	}
    }
};
