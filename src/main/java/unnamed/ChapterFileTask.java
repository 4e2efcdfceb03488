/*
 * Waits in the background until a chapter's file is on disk and its size is recorded, then starts
 * the playback service with the given action and the chapter's content id, part and chapter
 * number. Pending seek and last-location positions held by the player are attached as extras and
 * then cleared, so each one is used only once.
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;

import java.io.File;

public final class ChapterFileTask extends AsyncTask<String, Integer, Void> {

	final PlayerActivity activity;
	CatalistContent content = null;
	CatalistContentChapter chapter = null;

	public ChapterFileTask(PlayerActivity activity,
	        CatalistContent content, CatalistContentChapter chapter) {
		this.activity = activity;
		this.content = content;
		this.chapter = chapter;
	}

	@Override
	protected final Void doInBackground(String... action) {
		CatalistContentChapter updatedChapter = chapter;
		try {
			// The wait also ends as soon as the player reports a chapter as pending; otherwise
			// each pass sleeps 500 ms.
			File testFile = ContentUtils.getChapterFile(
			        PlayerActivity.getActivity(activity), chapter);
			// Poll until the chapter file is readable and its size is known
			while (!PlayerActivity.isChapterPending(activity)
					&& (!testFile.exists() || !testFile.canRead() || updatedChapter.fileSize == null)) {
				String msg = "CheckforFileTask waiting for "
				        + chapter.contentId + " ch:"
				        + chapter.getChapterId() + " size: "
				        + chapter.fileSize;

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// The task was cancelled: it stops waiting and starts nothing.
					return null;
				}
				// The chapter is read again by content, part and chapter number so that a file
				// size recorded in the meantime is seen.
				updatedChapter = PlayerActivity.getContentUtils(activity)
				        .getChapter(chapter.contentId,
				                chapter.partNumber, chapter.chapterNumber);
			}
			PlayerActivity.isChapterPending(activity);
		} catch (Exception e) {
			// Any error during polling is only logged, and the service is still started with the
			// chapter data read last.
			Log.e("PlayerActivity", "Error! " + e.toString());
		}
		String msg = "CheckforFileTask: found file. Size " + updatedChapter.fileSize;

		/* START THE PLAYBACKSERVICE */
		Intent playbackIntent = new Intent(activity, PlaybackService.class);
		// The task must be executed with at least one action string; only the first is used.
		playbackIntent.setAction(action[0]);
		/* IF THERE IS A SEEK TO POSITION */
		if (PlayerActivity.getSeekToPosition(activity) != -1) {
			String seekToMsg = "Adding seekto of "
					+ PlayerActivity.getSeekToPosition(activity);
			// A value of -1 means no pending seek; clearing it after attaching stops a later start
			// from seeking again.
			playbackIntent.putExtra("com.norleno.catalistdigital.mobile.SEEK_TO",
			        PlayerActivity.getSeekToPosition(activity));
			PlayerActivity.clearSeekToPosition(activity);
		}
		/* IF THERE IS A LAST LOCATION POSITION */
		if (PlayerActivity.getLastLocationPosition(activity) != -1) {
			String lastLocMsg = "Adding last loc of "
					+ PlayerActivity.getLastLocationPosition(activity);
			playbackIntent
			        .putExtra("com.norleno.catalistdigital.mobile.LAST_LOCATION",
			                PlayerActivity.getLastLocationPosition(activity));
			PlayerActivity.clearLastLocationPosition(activity);
		}
		String nowPlayingMsg = "(CheckForFileTask) Now asking PlaybackService to play entry "
		        + PlayerActivity.getCurrentChapter().getChapterId()
		        + " on "
		        + PlayerActivity.getContent(activity).title;
		// The content id comes from the content field, while part and chapter come from the
		// refreshed chapter.
		playbackIntent.putExtra(
				"content.id", content.contentId);
		playbackIntent.putExtra(
				"content.chapter.part",
		        updatedChapter.partNumber);
		playbackIntent.putExtra(
				"content.chapter.number",
		        updatedChapter.chapterNumber);
		activity.startService(playbackIntent);
		return null;
	}
}
