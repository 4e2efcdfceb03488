/*
 * Dialog button listener for SettingsActivity. Calling cancel() both closes the dialog and fires
 * any OnCancelListener set on it.
 */
package unnamed;

import android.content.DialogInterface;

import com.norleno.catalistdigital.mobile.SettingsActivity;

/**
 * Listen for the dialog cancel/"No" button.
 */
public final class SettingsCancelListener implements DialogInterface.OnClickListener {

	final SettingsActivity activity;
	
	public SettingsCancelListener(SettingsActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialogInterface, int id) {
		dialogInterface.cancel();
	}

}
