package unnamed;

import android.content.DialogInterface;

import com.norleno.catalistdigital.mobile.TabbedContentDetailsActivity;

/**
 * Empty listener to use when it is necessary to have a dialog for warnings, but
 * you don't need OK and Cancel 
 */
public final class EmptyDialogListener implements DialogInterface.OnClickListener {

	/**
	 * Kept only to match the other listeners; never read.
	 */
	final TabbedContentDetailsActivity activity;
	public EmptyDialogListener(TabbedContentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
};
