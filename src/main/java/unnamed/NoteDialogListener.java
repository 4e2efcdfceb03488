/*
 * Saves the text typed into the note field as a new note row for the current content, stamped with
 * the current time in the activity's date format, through the provider's note URI.
 */
package unnamed;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;

import com.norleno.catalistdigital.mobile.TabbedContentDetailsActivity;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;

import java.util.Date;

/**
 * Inner class to handle saving the note the user entered
 */
public final class NoteDialogListener implements DialogInterface.OnClickListener {

	final TabbedContentDetailsActivity activity;
	final EditText noteInput;

	public NoteDialogListener(TabbedContentDetailsActivity activity, EditText noteInput) {
		super();
		this.activity = activity;
		this.noteInput = noteInput;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		ContentValues values = new ContentValues();

		// The text is stored untrimmed; an empty field still inserts a row with empty note text.
		String noteText = noteInput.getText().toString();

		Date now = new Date();

		values.put("content_id", TabbedContentDetailsActivity.getContent(activity).contentId);
		values.put("note_text", noteText);
		values.put("date", TabbedContentDetailsActivity.getDateFormat(activity).format(now));

		activity.getContentResolver().insert(CatalistContentProvider.NOTE_URI, values);
	}

};
