/*
 * Handles the confirm button of the bookmark dialog: it passes the trimmed title and note to the
 * player, runs the player's click handler for its bookmark button, and resumes playback if the
 * player paused to show the dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.norleno.catalistdigital.mobile.audio.PlayerActivity;

public final class BookmarkDialogListener implements DialogInterface.OnClickListener {

	final PlayerActivity activity;
	final EditText titleInput;
	final EditText noteInput;
	public BookmarkDialogListener(PlayerActivity activity, EditText titleInput, EditText noteInput) {
	    this.activity = activity;
	    this.titleInput = titleInput;
	    this.noteInput = noteInput;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String title = titleInput.getText().toString().trim();
		String note = noteInput.getText().toString().trim();
		PlayerActivity.setBookmarkTitle(activity, title);
		PlayerActivity.setBookmarkDescription(activity, note);
		activity.onClick(PlayerActivity.getBookmarkButton(activity));
		// Playback resumes through the play-button click handler, and the pause flag is then
		// cleared so a later dialog does not resume playback again.
		if(PlayerActivity.isPausedForBookmark(activity)){
			activity.onClick(PlayerActivity.getPlayButton(activity));
			PlayerActivity.clearPausedForBookmark(activity);
		}

	}
};
