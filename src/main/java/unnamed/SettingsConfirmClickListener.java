package unnamed;

import android.content.DialogInterface;

import com.norleno.catalistdigital.mobile.SettingsActivity;

/**
 * Listen for the user pressing the ok/"Yes" button in the confirm logout dialog
 */
public final class SettingsConfirmClickListener implements DialogInterface.OnClickListener {

	/**
	 * Starts the logout at once; this listener asks nothing more.
	 */
	final SettingsActivity activity;
	
	public SettingsConfirmClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SettingsActivity.startLogout(activity);
	}

}
