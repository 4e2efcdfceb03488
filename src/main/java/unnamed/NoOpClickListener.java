/*
 * Dialog button listener whose onClick does nothing, for a button that needs no action of its own.
 */
package unnamed;

import android.content.DialogInterface;

import com.norleno.catalistdigital.mobile.NotesFragment;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

	final NotesFragment fragment;
	
	public NoOpClickListener(NotesFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// no op
	}

}
