/*
 * Reacts to a broadcast that names a content id, part and chapter number. It looks up the content
 * and the chapter through the player's content utilities and stores them as current. It then shows
 * the play icon, clears the playing state, loads the new chapter and sets the progress to zero.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;

/**
 * Switches the player to the content and chapter named in the received intent.
 */
public final class ChapterChangeReceiver extends BroadcastReceiver {

	final PlayerActivity activity;

	private ChapterChangeReceiver(PlayerActivity activity) {
		this.activity = activity;
	}

	/**
	 * The byte argument is never read; this public constructor only forwards to the private one.
	 */
	public ChapterChangeReceiver(PlayerActivity activity, byte ignored) {
		this(activity);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String newContentId = intent
		        .getStringExtra("content.id");
		String newPartNumber = intent
		        .getStringExtra("content.chapter.part");
		String newChapterNumber = intent
		        .getStringExtra("content.chapter.number");
		PlayerActivity.setContent(activity, PlayerActivity.getContentUtils(activity)
		        .getContent(newContentId));
		// The chapter lookup uses all three extras; an extra missing from the intent is passed on
		// as null.
		PlayerActivity.setCurrentChapter(PlayerActivity.getContentUtils(activity)
		        .getChapter(newContentId, newPartNumber, newChapterNumber));
		PlayerActivity.getPlayButton(activity).setImageResource(
		        R.drawable.ic_av_play_circle_fill);
		PlayerActivity.clearPlaying(activity);
		activity.newChapter(PlayerActivity.getContent(activity),
		        PlayerActivity.getCurrentChapter());
		activity.setProgress(0, 0, 0);
	}
}
