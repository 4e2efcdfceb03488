package com.norleno.catalistdigital.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.services.AudioDownloadService;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.tasks.CheckinTask;
import com.norleno.catalistdigital.mobile.tasks.ContentRetrievalReceiver;
import com.norleno.catalistdigital.mobile.tasks.DeleteContentReceiver;
import com.norleno.catalistdigital.mobile.tasks.NotificationReceiver;
import com.norleno.catalistdigital.model.CatalistContent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import stubs.server.RunningServer;

/** Settings (job 9) and the background tasks (job 10), run from the settings item as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * One day in milliseconds (86,400,000). It is a long, so offsets such as -20 * DAY are
	 * computed in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * A fresh stub server for each test. serverStatus reads its catalogue directly, so the
	 * server's side of a loan is checked without going through the app.
	 */
	@Rule
	public final RunningServer server = new RunningServer();

	/**
	 * Two loans, one downloaded and playing, one with a reminder posted: after the confirm both are
	 * checked in at the server, and nothing of the user stays on the device.
	 */
	@Test
	public void signOutChecksInEveryLoanClearsTheDeviceAndShowsSignIn() throws Exception {
		Device d = signedIn();
		checkOut(d, "The Lighthouse Keeper");
		// This title is not lent yet: the first play tap on its details checks it out, and
		// listen() keeps tapping until the player shows.
		openTitle(d, "The Last Copy");
		d.tap(R.id.playButton);
		listen(d);
		// a reminder for the sign-out to remove
		setExpiry(d, "1001", 7 * DAY + DAY / 2);
		d.menu("Settings");
		// The daily check only reminds on the days ticked in settings, so the choice must be saved
		// before the alarm fires.
		chooseNotifications(d, "7 Days before due");
		d.fireAlarm(NotificationReceiver.class);
		// This posted reminder is the one the sign-out is expected to remove.
		assertEquals(1, notifications(d).size());
		// Downloaded audio lives under "audio" in the external files directory; audioFiles counts
		// it through every subdirectory.
		File audio = new File(d.app.getExternalFilesDir(null), "audio");
		assertTrue(audioFiles(audio) > 0);
		// Read the session now; after the sign-out the cached profile is gone, and the server is
		// still asked with this session.
		String session = LoginActivity.getCachedProfile(d.app).getSessionId();

		d.tap(R.id.settings_button_logout);
		// Sign-out only runs once the confirm dialog's positive button is pressed.
		button(d, DialogInterface.BUTTON_POSITIVE);

		d.current(LoginActivity.class);
		assertEquals("NOT_IN_USE", serverStatus(session, "1001"));
		assertEquals("NOT_IN_USE", serverStatus(session, "1003"));
		// Sign-out must also stop the player and drop what it holds, not only pause it.
		assertNull(d.service(PlaybackService.class).nowPlaying());
		assertFalse(d.service(PlaybackService.class).isPlaying());
		assertFalse(d.service(AudioDownloadService.class).downloadsInProgress());
		// No content row is left in the provider, for any title.
		assertEquals(0, rows(d).size());
		assertEquals(0, audioFiles(audio));
		assertEquals(0, notifications(d).size());
		assertFalse(LoginActivity.hasCachedProfile(d.app));
	}

	/** The check-in task started with no title checks every loan in, as its class says it does. */
	@Test
	public void theCheckInTaskStartedWithNoTitleChecksInEveryLoan() throws Exception {
		Device d = signedIn();
		checkOut(d, "The Lighthouse Keeper");
		checkOut(d, "The Last Copy");
		String session = LoginActivity.getCachedProfile(d.app).getSessionId();
		// execute() with no argument names no title, so every loan is checked in. settle() lets
		// the task finish before the server is asked.
		new CheckinTask(d.app).execute();
		d.settle();
		assertEquals("NOT_IN_USE", serverStatus(session, "1001"));
		assertEquals("NOT_IN_USE", serverStatus(session, "1003"));
	}

	/**
	 * The dialog shows the default, then the choice saved (two weeks); the daily check archives and
	 * checks in the loan ended 20 days ago and keeps the one ended 5 days ago.
	 */
	@Test
	public void storageShowsAndSavesTheChoiceAndTheDailyCheckArchivesLoansExpiredLongerThanIt() throws Exception {
		Device d = signedIn();
		checkOut(d, "The Lighthouse Keeper");
		checkOut(d, "The Last Copy");
		String session = LoginActivity.getCachedProfile(d.app).getSessionId();
		d.menu("Settings");

		d.tap(R.id.settings_button_storage);
		RadioGroup choices = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.settings_radiogroup_deleteoptions);
		// Nothing is saved yet, so the dialog opens on the default choice.
		assertEquals(R.id.delete_default, choices.getCheckedRadioButtonId());
		choices.findViewById(R.id.delete_2wks).performClick();
		button(d, DialogInterface.BUTTON_POSITIVE);
		// Reopening the dialog shows the radio button that was saved, not the default.
		d.tap(R.id.settings_button_storage);
		choices = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.settings_radiogroup_deleteoptions);
		assertEquals(R.id.delete_2wks, choices.getCheckedRadioButtonId());
		// Cancel leaves the saved two-week choice as it is.
		button(d, DialogInterface.BUTTON_NEGATIVE);

		// the loans end while the catalogue (whose list checks in what it shows expired) is out of sight
		setExpiry(d, "1001", -20 * DAY);
		setExpiry(d, "1003", -5 * DAY);
		d.fireAlarm(DeleteContentReceiver.class);
		CatalistContent expiredLong = new ContentUtils(d.app).getContent("1001");
		assertEquals("NOT_IN_USE", expiredLong.licenseStatus.name());
		// Archiving clears the stored expiry as well as the status.
		assertNull(expiredLong.expirationDate);
		assertEquals("NOT_IN_USE", serverStatus(session, "1001"));
		// Inside the limit the loan stays on, both in the app and at the server.
		assertEquals("IN_USE", new ContentUtils(d.app).getContent("1003").licenseStatus.name());
		assertEquals("IN_USE", serverStatus(session, "1003"));
	}

	/**
	 * Three of the four choices (not "1 Day"): saved and counted; the daily check reminds of the loan
	 * ending in 7 days, not of the one ending tomorrow.
	 */
	@Test
	public void notificationChoicesAreSavedAndCountedAndTheDailyCheckRemindsOnChosenDaysOnly() throws Exception {
		Device d = signedIn();
		checkOut(d, "The Lighthouse Keeper");
		checkOut(d, "The Last Copy");
		// 7.5 days ahead falls on the "7 Days" reminder, which is ticked.
		setExpiry(d, "1001", 7 * DAY + DAY / 2);
		// 1.5 days ahead would fall on the "1 Day" reminder, which stays unticked, so no reminder
		// is posted for this loan.
		setExpiry(d, "1003", DAY + DAY / 2);
		d.menu("Settings");

		chooseNotifications(d, "7 Days before due", "3 Days before due", "When a title expires");
		// The summary counts only ticked boxes: 3 of the 4.
		assertEquals("3 Notifications selected", ((TextView) d.current().findViewById(R.id.notificationstext)).getText().toString());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(d.app);
		// A ticked choice is saved as its label text, and an unticked one as the string "false",
		// not a boolean.
		assertEquals("7 Days before due", preferences.getString("seven.days", null));
		assertEquals("3 Days before due", preferences.getString("three.day", null));
		assertEquals("false", preferences.getString("one.day", null));
		assertEquals("When a title expires", preferences.getString("immediately", null));

		d.fireAlarm(NotificationReceiver.class);
		List<Notification> posted = notifications(d);
		assertEquals(1, posted.size());
		assertEquals("The Lighthouse Keeper", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("expires in 7 days.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** Feedback goes to a mail chooser; privacy policy and terms open AboutActivity on their pages. */
	@Test
	public void feedbackOpensAMailChooserAndTheLegalPagesOpenInAboutActivity() throws Exception {
		Device d = signedIn();
		d.menu("Settings");

		d.tap(R.id.settings_button_feedback);
		// The latest chooser started; the mail itself is the intent it wraps.
		Intent chooser = d.chooserIntents.get(d.chooserIntents.size() - 1);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The message/rfc822 type asks the chooser for mail apps.
		assertEquals("message/rfc822", mail.getType());
		assertEquals("android.developer@audiobook-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		d.tap(R.id.settings_button_privacypolicy);
		assertEquals("Privacy Policy", d.current(AboutActivity.class).getTitle().toString());
		assertEquals(SettingsActivity.PRIVACY_URL, shadowOf((WebView) d.current().findViewById(R.id.aboutWebView)).getLastLoadedUrl());
		// Return to settings first, since tap() acts on the current activity.
		back(d);
		d.tap(R.id.settings_button_termsofservice);
		assertEquals("Terms of Service", d.current(AboutActivity.class).getTitle().toString());
		assertEquals(SettingsActivity.TERMS_URL, shadowOf((WebView) d.current().findViewById(R.id.aboutWebView)).getLastLoadedUrl());
	}

	/**
	 * The quotes toggle is saved and the player shows its quotes button by it; "Now playing" shows
	 * only once something plays, and opens the player on it.
	 */
	@Test
	public void quotesToggleShowsOrHidesThePlayersQuotesButtonAndNowPlayingOpensThePlayer() throws Exception {
		Device d = signedIn();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(d.app);
		d.menu("Settings");
		// "Now playing" is hidden until something plays.
		assertFalse(d.menuShows("Now playing"));
		// The setting defaults to off, so one flip turns it on.
		toggle(d, R.id.toggleButtonQuotes);
		assertTrue(preferences.getBoolean("config.hearquotes.enabled", false));
		back(d);
		openTitle(d, "The Last Copy");
		d.tap(R.id.playButton);
		listen(d);
		assertEquals(View.VISIBLE, d.current().findViewById(R.id.play_hear_quotes_button).getVisibility());

		d.menu("Settings");
		// With playback running, the menu now offers "Now playing".
		assertTrue(d.menuShows("Now playing"));
		toggle(d, R.id.toggleButtonQuotes);
		// Turned off while the title plays. The player opened next must show the new state.
		assertFalse(preferences.getBoolean("config.hearquotes.enabled", true));
		d.menu("Now playing");
		PlayerActivity player = d.current(PlayerActivity.class);
		// The player is opened on the playing title, passed as its "content.id" extra.
		assertEquals("1003", player.getIntent().getStringExtra("content.id"));
		assertEquals(View.GONE, player.findViewById(R.id.play_hear_quotes_button).getVisibility());
	}

	/** The refresh alarm the application sets at start wakes its receiver, which logs the automatic refresh. */
	@Test
	public void theTwoHourlyRefreshAlarmSetAtStartRunsItsReceiver() throws Exception {
		// No launch: the application's start alone sets this alarm.
		Device d = new Device();
		d.fireAlarm(ContentRetrievalReceiver.class);
		boolean ran = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsStandIn")) {
			// |= so that any one matching line among the tag's logs passes.
			ran |= item.msg.equals("event Content/Refresh/Automatic/null");
		}
		assertTrue(ran);
	}

	// ---- a user's steps

	private static Device signedIn() throws Exception {
		Device d = new Device();
		d.launch();
		d.signIn("alice", "alice123");
		return d;
	}

	/** Taps the title in the catalogue's list, opening its details. */
	private static void openTitle(Device d, String title) {
		List<ListView> lists = new ArrayList<ListView>();
		// Only lists shown on screen are searched, so lists on hidden tabs are skipped. The first
		// list holding the title wins.
		findLists(d.current().getWindow().getDecorView(), lists);
		for (ListView list : lists) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (title.equals(((CatalistContent) list.getAdapter().getItem(i)).title)) {
					// The row's own view is not needed here; the click goes by position and
					// adapter id.
					list.performItemClick(null, i, list.getAdapter().getItemId(i));
					d.settle();
					d.current(TabbedContentDetailsActivity.class);
					return;
				}
			}
		}
		throw new AssertionError("no " + title + " in the list");
	}

	private static void findLists(View view, List<ListView> lists) {
		// A shown ListView is collected without searching its rows. A hidden one is neither
		// collected nor searched.
		if (view instanceof ListView && view.isShown()) {
			lists.add((ListView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findLists(((ViewGroup) view).getChildAt(i), lists);
			}
		}
	}

	/** Checks the title out from its details and goes back to the catalogue. */
	private static void checkOut(Device d, String title) {
		openTitle(d, title);
		d.tap(R.id.playButton);
		// The button reading "Listen" shows that the check-out went through.
		assertEquals("Listen", ((TextView) d.current().findViewById(R.id.playButton)).getText().toString());
		back(d);
	}

	/** Taps Listen on the details until the player shows (the first tap may only start the download), and lets it play. */
	private static void listen(Device d) {
		// At most three taps. The loop stops as soon as the details screen is no longer current.
		for (int taps = 0; taps < 3 && d.current() instanceof TabbedContentDetailsActivity; taps++) {
			d.tap(R.id.playButton);
		}
		d.current(PlayerActivity.class);
		// One second of playback, so isPlaying reflects a started player.
		d.advance(1000);
		assertTrue(d.service(PlaybackService.class).isPlaying());
	}

	private static void back(Device d) {
		d.current().onBackPressed();
		d.settle();
	}

	/** In the settings' notifications dialog, ticks exactly these choices and presses Ok. */
	private static void chooseNotifications(Device d, String... labels) {
		d.tap(R.id.settings_button_notifications);
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		findBoxes(ShadowDialog.getLatestDialog().getWindow().getDecorView(), boxes);
		// The dialog holds exactly four choices. Labels that match no box are ignored.
		assertEquals(4, boxes.size());
		for (CheckBox box : boxes) {
			boolean wanted = Arrays.asList(labels).contains(box.getText().toString());
			// Clicking toggles the box, so only boxes in the wrong state are clicked, whatever was
			// ticked before.
			if (box.isChecked() != wanted) {
				box.performClick();
			}
		}
		button(d, DialogInterface.BUTTON_POSITIVE);
	}

	private static void findBoxes(View view, List<CheckBox> boxes) {
		if (view instanceof CheckBox) {
			boxes.add((CheckBox) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findBoxes(((ViewGroup) view).getChildAt(i), boxes);
			}
		}
	}

	/** Presses a button of the dialog showing; its listener runs from the main looper. */
	private static void button(Device d, int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// The click only posts to the looper; settle() runs the listener.
		d.settle();
	}

	/** Flips a toggle (it has a change listener, not a click listener). */
	private static void toggle(Device d, int id) {
		d.current().findViewById(id).performClick();
		d.settle();
	}

	// ---- what the device and the server hold

	/**
	 * Moves a loan's end, as a reply of the server naming that expiry would store it (UTC, the
	 * app's expiry format).
	 */
	private static void setExpiry(Device d, String contentId, long fromNow) {
		// Formatted in UTC with the app's expiry pattern, as the value from a server reply is
		// stored.
		SimpleDateFormat format = new SimpleDateFormat(CatalistMobileConstants.EXPIRATION_DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		ContentValues values = new ContentValues();
		values.put("expiration_date", format.format(new Date(System.currentTimeMillis() + fromNow)));
		// Written straight to the app's store. The server's loan end is left unchanged.
		new ContentUtils(d.app).updateContent(contentId, values);
	}

	/** The title's license status as the server gives it to that session. */
	private String serverStatus(String session, String contentId) {
		JsonObject request = new JsonObject();
		request.addProperty("session_id", session);
		for (JsonElement content : server.getCatalogue().checkContent(request, 1, 100).getAsJsonArray("content_list")) {
			if (contentId.equals(content.getAsJsonObject().get("contentId").getAsString())) {
				return content.getAsJsonObject().get("licenseStatus").getAsString();
			}
		}
		// A title missing from the server's list fails the test rather than giving a status.
		throw new AssertionError("no " + contentId + " on the server");
	}

	private static List<String> rows(Device d) {
		List<String> ids = new ArrayList<String>();
		// Every stored row, whatever its status.
		Cursor cursor = d.app.getContentResolver().query(CatalistContentProvider.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(cursor.getColumnIndexOrThrow("content_id")));
		}
		cursor.close();
		return ids;
	}

	private static int audioFiles(File dir) {
		int count = 0;
		File[] files = dir.listFiles();
		// listFiles gives null for a missing directory, which counts as 0. Only plain files are
		// counted.
		for (int i = 0; files != null && i < files.length; i++) {
			count += files[i].isDirectory() ? audioFiles(files[i]) : 1;
		}
		return count;
	}

	private static List<Notification> notifications(Device d) {
		// Every notification posted and still showing, from the shadow's record.
		return shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
