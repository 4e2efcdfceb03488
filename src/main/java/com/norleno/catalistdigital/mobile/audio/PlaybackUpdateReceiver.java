package com.norleno.catalistdigital.mobile.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContentChapter;

/**
 * The player's receiver for PlaybackService's UPDATE and SEEK_COMPLETE broadcasts: both carry the
 * chapter playing and the progress to show; after a seek the display is redrawn at once, which
 * also restarts its refreshes stopped while the seek bar was dragged.
 */
public final class PlaybackUpdateReceiver extends BroadcastReceiver {

	final PlayerActivity activity;

	public PlaybackUpdateReceiver(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The screen shows the title's last location when it resumes; a chapter or bookmark picked
		// elsewhere is shown once the service plays it.
		final String contentId = intent.getStringExtra(PlaybackService.CUR_CONTENT_ID);
		final String part = intent.getStringExtra("content.chapter.part");
		final String number = intent.getStringExtra("content.chapter.number");
		final CatalistContentChapter shown = PlayerActivity.getCurrentChapter();
		// The chapter is reloaded only when none is shown or the broadcast names another title,
		// part or number. TextUtils.equals counts two nulls as equal.
		if (shown == null || !TextUtils.equals(PlayerActivity.getContent(activity).contentId, contentId) || !TextUtils.equals(shown.partNumber, part) || !TextUtils.equals(shown.chapterNumber, number)) {
			final ContentUtils contentUtils = PlayerActivity.getContentUtils(activity);
			activity.newChapter(contentUtils.getContent(contentId), contentUtils.getChapter(contentId, part, number));
		}
		// A missing extra reads as 0, so a broadcast without progress shows an empty bar at the
		// start.
		activity.setProgress(intent.getIntExtra(PlaybackService.DURATION, 0), intent.getIntExtra(PlaybackService.POSITION, 0), intent.getIntExtra(PlaybackService.BUFFERED, 0));
		if (PlaybackService.SEEK_COMPLETE.equals(intent.getAction())) {
			activity.updateProgressDisplay();
		}
	}
}
