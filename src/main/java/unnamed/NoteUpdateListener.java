/*
 * Saves an edited note. On click it builds ContentValues from the note's database id and content
 * id, the EditText's current text and the current time, and inserts them through the note URI of
 * CatalistContentProvider.
 */
package unnamed;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;

import com.norleno.catalistdigital.mobile.NotesFragment;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.model.Note;

import java.util.Date;

public final class NoteUpdateListener implements DialogInterface.OnClickListener {

	final NotesFragment fragment;
	final EditText text;
	final Note note;

	public NoteUpdateListener(NotesFragment fragment, EditText text, Note note) {
		this.fragment = fragment;
		this.text = text;
		this.note = note;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// The date is taken at click time, so the stored date marks this edit rather than when the
		// note was first made.
		final Date date = new Date();
		final ContentValues values = new ContentValues();
		final String newText = text.getText().toString();
		values.put("_id", note.getDatabaseId());
		values.put("content_id", note.getContentId());
		values.put("note_text", newText);
		// The fragment's date format decides the stored date string, so changing that format
		// changes what is saved.
		values.put("date", NotesFragment.getDateFormat(fragment).format(date));
		fragment.getActivity().getContentResolver().insert(CatalistContentProvider.NOTE_URI, values);

	}

}
