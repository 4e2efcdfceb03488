/*
 * Handles the confirm button of the expired-content removal dialog. It saves the choice checked in
 * the radio group to preferences and records it with analytics and a BugSense breadcrumb.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.SettingsActivity;
import com.google.analytics.tracking.android.EasyTracker;

public final class ExpiredRemovalClickListener implements
		DialogInterface.OnClickListener {

	final SettingsActivity activity;
	final LinearLayout layout;
	final RadioGroup group;
	
	public ExpiredRemovalClickListener(SettingsActivity activity, LinearLayout layout, RadioGroup group) {
		this.activity = activity;
		this.layout = layout;
		this.group = group;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {

		// The lookup searches within layout, so the radio group's buttons must be inside that
		// layout.
		final RadioButton button = (RadioButton) layout.findViewById(group.getCheckedRadioButtonId());
		
		final String removalDays = (String)button.getText();
		
		// The preference holds the checked button's view id rather than a day count, so whatever
		// reads content.delete has to map that id back to a button.
		SettingsActivity.getPreferences(activity).edit().putInt("content.delete", group.getCheckedRadioButtonId()).commit();
		
		EasyTracker.getTracker().sendEvent("Application", "Set Expired Content Removal", removalDays, null);
		BugSenseHandler.leaveBreadcrumb("Set Expired Content Removal");
	}

}
