package unnamed;

import android.content.DialogInterface;

import com.norleno.catalistdigital.mobile.ContentDetailsFragment;

/**
 * Listen for the user pressing the cancel button in the dialog
 * The onClick() method cancels the dialog.
 */
public final class DialogCancelListener implements DialogInterface.OnClickListener {

/**
 * Held but not used by onClick.
 */
final ContentDetailsFragment fragment;
	
	public DialogCancelListener(ContentDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int id) {
		// cancel() also fires any cancel listener on the dialog, unlike dismiss().
		dialogInterface.cancel();
	}

}
