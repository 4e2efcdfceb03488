/*
 * Prepares app-wide services each time the process starts, before any screen appears. onCreate
 * starts crash reporting and moves the db and audio folders from an older external path into
 * getExternalFilesDir(null). It then makes sure the database directory exists, schedules a
 * repeating broadcast to ContentRetrievalReceiver, and starts a SimpleStreamingWebServer over a
 * CatalistFileResolver. The server is kept in a static field so onTerminate can shut it down.
 */
package com.norleno.catalistdigital.mobile;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.SimpleStreamingWebServer;
import com.norleno.catalistdigital.mobile.core.util.SimpleWebServer;
import com.norleno.catalistdigital.mobile.tasks.ContentRetrievalReceiver;
import com.norleno.catalistdigital.mobile.util.CatalistFileResolver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class CatalistDigital extends Application {

	/**
	 * A public static flag shared across the process; this class never changes it.
	 */
	public static boolean uiInForeground = false;
	
	/**
	 * Extra values attached to crash reports; it holds only the storage.avail preference.
	 */
	private HashMap<String, String> crashExtras;
	
	private static SimpleStreamingWebServer webServer;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Log the memory class available to this process
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();
		
		Log.e("TestCatalistDigital", "MEMORY VALUE = " + String.valueOf(memoryClass));
		
		// Initialize BugSense
		BugSenseHandler.initAndStartSession(CatalistDigital.this, getResources().getString(R.string.bugSenseAPIKey));
		
		File oldDB = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getApplicationContext().getPackageName() + "/db/");
		File oldAudio = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getApplicationContext().getPackageName() + "/audio/");
		
		// Each folder is moved only when it exists at the old path.
		if (oldDB.exists()) {
			File newDB = new File(getExternalFilesDir(null) + "/db/");
			oldDB.renameTo(newDB);
		}
		if (oldAudio.exists()) {
			File newAudio = new File(getExternalFilesDir(null) + "/audio/");
			oldAudio.renameTo(newAudio);
		}
		
		// Resolve the database directory
		ContentUtils.getDBDir(this);
		
		// Check to see if SD is avail
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CatalistDigital.this);

		crashExtras = new HashMap<String, String>();
		// The preference defaults to false when it has never been written.
		crashExtras.put("storage.avail", String.valueOf(preferences.getBoolean("storage.avail", false)));
		
		BugSenseHandler.addCrashExtraMap(crashExtras);
		
		File dbDir = new File(ContentUtils.getDBDir(CatalistDigital.this));
		if (!dbDir.exists()) {
			dbDir.mkdirs();
		}
		
		Intent intent = new Intent(this, ContentRetrievalReceiver.class);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this receiver, so each start
		// replaces the schedule instead of adding another one.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// ELAPSED_REALTIME does not wake a sleeping device; an alarm that comes due during sleep
		// is delivered once the device wakes.
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Fire right away, then every two hours
		am.setRepeating(AlarmManager.ELAPSED_REALTIME,
		              0,
		              7200000L,
		              pi);
		
		
		CatalistFileResolver fileResolver = new CatalistFileResolver(this);
		
		try {
			// If construction or start throws, the error is only logged and the app runs on
			// without the server.
			webServer = new SimpleStreamingWebServer(0, fileResolver);				
			webServer.start();
			String proxyStartedMsg = "Proxy started on PORT " + SimpleWebServer.PORT;
		} catch (Exception e) {
			Log.e("TestCatalistDigital", "could not start streaming server", e);
		}
		
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// webServer stays null when the server was never created.
		if (webServer != null) {
			webServer.shutdown();
		}
	}
}
