/*
 * Drives the app from its launcher through a Device helper against the RunningServer rule and
 * checks what the start, sign-in and "what is" jobs leave behind: the database directory, the
 * local web server, the scheduled alarms, toasts and the cached profile. Each test gets a fresh
 * Device in setUp, and alarms() reads Robolectric's alarm manager shadow keyed by the receiver
 * class each alarm wakes.
 */
package com.norleno.catalistdigital.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.SimpleWebServer;
import com.norleno.catalistdigital.mobile.tasks.ContentRetrievalReceiver;
import com.norleno.catalistdigital.mobile.tasks.DeleteContentReceiver;
import com.norleno.catalistdigital.mobile.tasks.NotificationReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import stubs.server.RunningServer;

/** The start, sign-in and "what is" jobs, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Rule
	public final RunningServer server = new RunningServer();
	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	/** Alarms by the receiver they wake, with their intervals. */
	private Map<String, Long> alarms() {
		ShadowAlarmManager alarmManager = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
		Map<String, Long> alarms = new HashMap<String, Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
			// Keyed by the class named in the pending intent's saved intent; if two alarms wake
			// the same receiver, the later one in the list overwrites the earlier.
			alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.interval);
		}
		return alarms;
	}

	@Test
	public void startLeadsToSignInThenWithACachedProfileToTheCatalogueWithTheDailyAlarms() throws Exception {
		device.launch();
		assertTrue(new File(ContentUtils.getDBDir(device.app)).isDirectory());
		// 7200000 ms is two hours; this refresh alarm is set at launch even before anyone signs
		// in.
		assertEquals(Long.valueOf(7200000L), alarms().get(ContentRetrievalReceiver.class.getName()));
		// Any response code, even for the unknown path "/none", shows the local server is
		// listening; without a listener getResponseCode throws instead.
		HttpURLConnection proxy = (HttpURLConnection) new URL("http://127.0.0.1:" + SimpleWebServer.PORT + "/none").openConnection();
		assertTrue(proxy.getResponseCode() > 0);
		device.current(LoginActivity.class);
		// The daily alarms exist only once a profile is cached.
		assertFalse(alarms().containsKey(DeleteContentReceiver.class.getName()));

		device.signIn("alice", "alice123");
		// Finishing the catalogue and resetting the alarm shadow lets the second launch's alarms
		// be read on their own.
		device.current(SexyTabbedContentListActivity.class).finish();
		device.settle();
		ShadowAlarmManager.reset();

		device.launch();
		device.current(SexyTabbedContentListActivity.class);
		// 86400000 ms is one day, the interval of both daily receivers.
		assertEquals(Long.valueOf(86400000L), alarms().get(DeleteContentReceiver.class.getName()));
		assertEquals(Long.valueOf(86400000L), alarms().get(NotificationReceiver.class.getName()));
	}

	@Test
	public void signInRefusesEmptyFieldsAndWrongPasswordsAndCachesTheRightOne() {
		device.launch();
		// An empty password is refused on the device, with a toast and no dialog.
		device.signIn("alice", "");
		assertEquals(device.app.getString(R.string.login_empty_error_message), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		device.signIn("alice", "wrong");
		device.current(LoginActivity.class);
		// A wrong password leaves the user on sign-in and caches no profile.
		assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginActivity.hasCachedProfile(device.app));

		device.signIn("alice", "alice123");
		device.current(SexyTabbedContentListActivity.class);
		assertEquals("alice", LoginActivity.getCachedProfile(device.app).getUsername());
		// the session is kept, the password is not
		assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app).getAll().containsValue("alice123"));
	}

	@Test
	public void aServerErrorPageOnSignInShowsTheServersReason() throws Exception {
		device.launch();
		// From here every request gets this 500 page; the toast shows the status line's reason
		// phrase, not the page body.
		server.answerEachRequestWith(500, "Internal Server Error", "<html><body>It broke</body></html>");
		device.signIn("alice", "alice123");
		device.current(LoginActivity.class);
		assertEquals("Internal Server Error", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginActivity.hasCachedProfile(device.app));
	}

	@Test
	public void whatIsButtonOpensItsScreen() {
		device.launch();
		device.tap(R.id.login_what_is_button);
		device.current(WhatIsActivity.class);
		// The screen's visible texts include the whatIsText string resource.
		assertTrue(device.visibleTexts().contains(device.app.getString(R.string.whatIsText)));
	}
}
