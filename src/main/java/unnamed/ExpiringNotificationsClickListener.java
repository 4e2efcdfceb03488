/*
 * Every key is written on each click, with either a label string or the literal "false", so a
 * stale value never remains from an earlier choice. The number of checked boxes becomes the
 * summary text shown on the settings screen and the value of the analytics event.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.SettingsActivity;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Listen for the user pressing the ok button on the alert dialog. Update the shared preferences 
 * settings according to the user input on the expiring notifications selections.
 */
public final class ExpiringNotificationsClickListener implements DialogInterface.OnClickListener {

	final SettingsActivity activity;
	final CheckBox sevenDaysBox;
	final CheckBox threeDayBox;
	final CheckBox oneDayBox;
	final CheckBox immediatelyBox;
	
	public ExpiringNotificationsClickListener(SettingsActivity activity, CheckBox sevenDaysBox, CheckBox threeDayBox, CheckBox oneDayBox, CheckBox immediatelyBox) {
		this.activity = activity;
		this.sevenDaysBox = sevenDaysBox;
		this.threeDayBox = threeDayBox;
		this.oneDayBox = oneDayBox;
		this.immediatelyBox = immediatelyBox;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Counts the checked boxes, from 0 to 4, for the summary text and the analytics value.
		int numberChecked = 0;

		if(sevenDaysBox.isChecked()){
			// Each write is its own edit followed by commit(), which saves synchronously on the
			// calling thread before the next box is checked.
			SettingsActivity.getPreferences(activity).edit().putString("seven.days", "7 Days before due").commit();
			numberChecked++;
		}
		else
			SettingsActivity.getPreferences(activity).edit().putString("seven.days", "false").commit();

		if(threeDayBox.isChecked()){
			SettingsActivity.getPreferences(activity).edit().putString("three.day", "3 Days before due").commit();
			numberChecked++;
		}
		else
			SettingsActivity.getPreferences(activity).edit().putString("three.day", "false").commit();

		if(oneDayBox.isChecked()){
			SettingsActivity.getPreferences(activity).edit().putString("one.day", "1 Day before due").commit();
			numberChecked++;
		}
		else
			SettingsActivity.getPreferences(activity).edit().putString("one.day", "false").commit();

		if(immediatelyBox.isChecked()){
			SettingsActivity.getPreferences(activity).edit().putString("immediately", "When a title expires").commit();
			numberChecked++;
		}
		else
			SettingsActivity.getPreferences(activity).edit().putString("immediately", "false").commit();

		String notificationSummary;
		// Only a count of exactly 1 uses the singular: one box gives "1 Notification selected",
		// while zero gives "0 Notifications selected" and three gives "3 Notifications selected".
		if(numberChecked==1)
			notificationSummary = numberChecked + " Notification selected";
		else
			notificationSummary = numberChecked + " Notifications selected";
		SettingsActivity.getNotificationsText(activity).setText(notificationSummary);
		
		// The count is boxed as a Long because it is the event's value; the event label is null.
		EasyTracker.getTracker().sendEvent("Application", "Set Expiring Notifications", null, Long.valueOf(numberChecked));
		
		BugSenseHandler.leaveBreadcrumb("Set Expiring Notifications");
	}

}
