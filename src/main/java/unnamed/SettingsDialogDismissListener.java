/*
 * Dialog button listener for SettingsActivity that calls cancel() rather than dismiss(), so any
 * OnCancelListener on the dialog runs as it closes.
 */
package unnamed;

import android.content.DialogInterface;

import com.norleno.catalistdigital.mobile.SettingsActivity;

/**
 * Cancel the current dialog. 
 */
public final class SettingsDialogDismissListener implements DialogInterface.OnClickListener {

	final SettingsActivity activity;
	
	public SettingsDialogDismissListener(SettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
