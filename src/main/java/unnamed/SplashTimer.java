/*
 * Runs as a background thread for the splash screen. While the splash activity stays active it
 * waits, then it closes the activity. With a cached profile it schedules two daily repeating
 * alarms and opens the main screen; otherwise it opens the login screen.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norleno.catalistdigital.mobile.LoginActivity;
import com.norleno.catalistdigital.mobile.SplashActivity;
import com.norleno.catalistdigital.mobile.model.MobileProfile;
import com.norleno.catalistdigital.mobile.tasks.DeleteContentReceiver;
import com.norleno.catalistdigital.mobile.tasks.NotificationReceiver;

public final class SplashTimer extends Thread {

	final SplashActivity activity;

	public SplashTimer(SplashActivity activity) {
	    super();
	    this.activity = activity;
    }

	/**
	 * Waits out the splash time, then schedules the daily alarms and opens the
	 * main screen for a cached profile, or opens the login screen otherwise.
	 */
	@Override
	public final void run() {
		int waited = 0;
		try {
			// Each pass sleeps 150 ms but adds only 100 to waited, and only while the activity is
			// active; for example, a _splashTime of 3000 takes 30 passes, about 4.5 s.
			while (activity._active && (waited < activity._splashTime)) {
				sleep(150);
				if (activity._active) {
					waited += 100;
				}
			}
		} catch (InterruptedException e) {
		} finally {
			// The finally block runs after a normal end or an interruption, so the next screen is
			// chosen either way.
			activity.finish();
			
			if(LoginActivity.hasCachedProfile(activity)){
				AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				Intent delete = new Intent(activity.getApplicationContext(), DeleteContentReceiver.class);
				// Both alarms repeat every 86400000 ms (24 hours) on elapsed realtime; a start
				// time of 0 has already passed, so the first one fires right away.
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, 86400000, PendingIntent.getBroadcast(activity.getApplicationContext(), 0, delete, PendingIntent.FLAG_CANCEL_CURRENT));
				Intent notify = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, 86400000, PendingIntent.getBroadcast(activity.getApplicationContext(), 0, notify, PendingIntent.FLAG_CANCEL_CURRENT));
				MobileProfile profile = LoginActivity.getCachedProfile(activity);
		
				SplashActivity.launchMainActivity(activity, profile);
			} else {
				Intent launchLogin = new Intent(activity,LoginActivity.class);
				activity.startActivity(launchLogin);
				activity.finish();
			}
		}
	}
};
