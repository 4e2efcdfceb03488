/*
 * Fills the player screen for one content and chapter. It loads cover art with Picasso, choosing a
 * size suffix by screen density, then sets the title, chapter name, action bar title, duration
 * text and seek bar range from the chapter's duration.
 */
package unnamed;

import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;
import com.squareup.picasso.Picasso;

//For populating info
public final class ChapterDisplayRunnable implements Runnable {

	final PlayerActivity activity;
	final CatalistContent content;
	final CatalistContentChapter chapter;

	public ChapterDisplayRunnable(PlayerActivity activity, CatalistContent content,
	        CatalistContentChapter chapter) {
		this.activity = activity;
		this.content = content;
		this.chapter = chapter;
	}

	@Override
	public final void run() {
		// Density below 2.0 loads the player-sized cover, exactly 2.0 the extra-high one, and
		// anything above that the golden-ratio one; for example 1.5 takes the first branch and 3.0
		// the last. Each URL is built as base URL + content id + suffix, and the bundled cover
		// shows while loading and on error. The id comes from the player's current content, not
		// from the content field.
		if (PlayerActivity.getDensity(activity) < 2.0) {
			Picasso
					.with(activity)
					.load(
							activity
									.getString(R.string.cover_art_base_url)
									+ PlayerActivity.getContent(activity).contentId
									+ activity
											.getString(R.string.cover_catalist_mobile_player))
					.placeholder(R.drawable.book_cover_large).error(
							R.drawable.book_cover_large).into(
							PlayerActivity.getCoverImage(activity));
		} else if (PlayerActivity.getDensity(activity) == 2.0) {
			Picasso
					.with(activity)
					.load(
							activity
									.getString(R.string.cover_art_base_url)
									+ PlayerActivity.getContent(activity).contentId
									+ activity
											.getString(R.string.cover_extra_high))
					.placeholder(R.drawable.book_cover_large).error(
							R.drawable.book_cover_large).into(
							PlayerActivity.getCoverImage(activity));
		} else {
			Picasso
					.with(activity)
					.load(
							activity
									.getString(R.string.cover_art_base_url)
									+ PlayerActivity.getContent(activity).contentId
									+ activity
											.getString(R.string.cover_golden_ratio))
					.placeholder(R.drawable.book_cover_large).error(
							R.drawable.book_cover_large).into(
							PlayerActivity.getCoverImage(activity));
		}
		PlayerActivity.getTitleText(activity).setText(content.title);
		PlayerActivity.getChapterText(activity).setText(
		        chapter.getFriendlyName());
		activity.getSupportActionBar().setTitle(R.string.app_name);
		// The duration is a numeric string; a null or non-numeric value makes parseLong throw, so
		// the remaining fields are not set.
		PlayerActivity.setDuration(activity, Long
		        .parseLong(chapter.duration));
		PlayerActivity.getDurationText(activity).setText(
		        ContentUtils
		                .getTimeString(PlayerActivity.getDuration(activity)));
		// The seek bar maximum is the duration cast to int, so seek positions use the duration's
		// unit.
		PlayerActivity.getSeekBar(activity).setMax(
		        (int) PlayerActivity.getDuration(activity));
	}
}
