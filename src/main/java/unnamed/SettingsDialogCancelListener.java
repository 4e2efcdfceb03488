package unnamed;

import android.content.DialogInterface;

import com.norleno.catalistdigital.mobile.SettingsActivity;

/**
 * Listen for the user pressing the cancel/"No" button. 
 * Cancel the current dialog. 
 */
public final class SettingsDialogCancelListener implements DialogInterface.OnClickListener {

	/**
	 * Held but not used by onClick.
	 */
	final SettingsActivity activity;
	
	public SettingsDialogCancelListener(SettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
