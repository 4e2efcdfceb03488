/*
 * Shows the splash layout and starts a SplashTimer holding this activity. launchMainActivity opens
 * the content list screen with the parsed profile stored as a parcel under "profile.object".
 */
package com.norleno.catalistdigital.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.model.MobileProfile;

import unnamed.SplashTimer;

public class SplashActivity extends Activity {
	public boolean _active = true;

	public int _splashTime = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		BugSenseHandler.leaveBreadcrumb("Splash Screen");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// The window is set to 32-bit RGBA with dithering before the timer starts.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		SplashTimer splashTimer = new SplashTimer(this);
		splashTimer.start();
	}

	/**
	 * Static and given the activity explicitly so code outside this class can trigger the launch.
	 */
	public static void launchMainActivity(SplashActivity splashActivity,
			MobileProfile parsedProfile) {
		Intent mainActivityIntent = new Intent(splashActivity,
				SexyTabbedContentListActivity.class);

		Bundle splashProfileBundle = new Bundle();
		splashProfileBundle.putParcelable("profile.object", parsedProfile);
		mainActivityIntent.putExtras(splashProfileBundle);

		splashActivity.startActivity(mainActivityIntent);
	}

}
