/*
 * Reacts to playback broadcasts for SexyTabbedContentListActivity by choosing a branch on the
 * action string. An UPDATE broadcast refreshes the activity's nowPlaying from the bound service,
 * stores the chapter name and content id from the extras, and posts the playback refresh task.
 * SLEEP posts the same refresh task without touching any state. A content update error shows the
 * broadcast's error message.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norleno.catalistdigital.mobile.SexyTabbedContentListActivity;
import com.norleno.catalistdigital.mobile.model.CheckContentResponse;

/**
 * BroadcastReceiver for playback broadcasts from PlaybackService. On an update or sleep
 * broadcast it posts a refresh of the now playing UI to the activity's handler.
 */
public final class PlaybackUpdateReceiver extends BroadcastReceiver {

	final SexyTabbedContentListActivity activity;
	
	public PlaybackUpdateReceiver(SexyTabbedContentListActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		final String logMessage = "received broadcast " + action;

		if (action.equals("com.norleno.catalistdigital.mobile.action.DOWNLOAD_COMPLETE")) {
			final Bundle bundle = intent.getExtras();
			final String message = bundle.getString("content.id");

		} else if (action.equals("com.norleno.catalistdigital.mobile.UPDATE")) {

			final Bundle bundle = intent.getExtras();
			final String chapterName = intent.getStringExtra("com.norleno.catalistdigital.mobile.CUR_CHAP_NAME");
			final String contentId = intent.getStringExtra("com.norleno.catalistdigital.mobile.CUR_CONTENT_ID");

			// This relies on the playback service already being stored on the activity, which
			// PlaybackServiceConnection does when the bind completes.
			SexyTabbedContentListActivity.setNowPlaying(activity, SexyTabbedContentListActivity.getPlaybackService(activity).nowPlaying());

			if(SexyTabbedContentListActivity.getNowPlaying(activity) != null){
				if(!chapterName.equals(SexyTabbedContentListActivity.getNowPlaying(activity).getChapter().getFriendlyName()) || !contentId.equals(null) ){
					SexyTabbedContentListActivity.setChapterName(activity, chapterName);
					SexyTabbedContentListActivity.setContentId(activity, contentId);
					// The chapter name and content id are stored before the refresh task is
					// posted, so they are in place when the task runs on the activity's Handler.
					SexyTabbedContentListActivity.getHandler(activity).post(SexyTabbedContentListActivity.getPlaybackRefreshTask(activity));
				}
			}

		} else if (action.equals("com.norleno.catalistdigital.mobile.SLEEP")) {

			SexyTabbedContentListActivity.getHandler(activity).post(SexyTabbedContentListActivity.getPlaybackRefreshTask(activity));

		} else if (action.equals(CheckContentResponse.CONTENT_UPDATE_ERROR)) {
			// The error is shown directly from onReceive instead of being posted to the handler.
			activity.displayError(intent.getStringExtra("message.error"));
		}
	}

}
