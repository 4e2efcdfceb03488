package com.norleno.catalistdigital.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import device.ProxyMediaInfoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device the app runs on in tests and in the start command: Robolectric is the host, and
 * this class does what the system would around it: it sets the device's ANDROID_ID, creates the
 * manifest's services (started intents reach them, binds get their binders), launches the
 * launcher activity, follows the activities the app starts and finishes, and lets the app's own
 * code run until it settles.
 */
public class Device {

	public static final String ANDROID_ID = "robolectric-device-1";

	public final Application app;
	/**
	 * Keyed by the class name the manifest declares, which service(type) looks up with
	 * type.getName().
	 */
	private final Map<String, Service> services = new LinkedHashMap<String, Service>();
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<ActivityController<? extends Activity>>();

	public Device() throws Exception {
		// Runs before the services below are created, so their onCreate sees none of a former
		// test's static state.
		freshProcess();
		app = RuntimeEnvironment.getApplication();
		// Set before any component is created, so code that reads ANDROID_ID on create sees this
		// value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		ProxyMediaInfoProvider.install();
		ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		// Each declared service is created once here, and the same instance takes every start and
		// bind for the life of this device.
		for (ServiceInfo info : declared) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
			Service service = Robolectric.buildService(type).create().get();
			services.put(info.name, service);
			ComponentName name = new ComponentName(app, type);
			// onBind is called once, up front; every bindService with this intent gets the binder
			// it returned.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, service.onBind(new Intent(app, type)));
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		// null for a type the manifest does not declare.
		return (T) services.get(type.getName());
	}

	/** Starts the manifest's launcher activity, as tapping the app's icon does, and settles. */
	public Activity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launch);
		settle();
		return current();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// As on a device, the covered screen is paused before the new one is created and
			// resumed; one already finishing is left to step(), which destroys it.
			ActivityController<? extends Activity> previous = activities.peek();
			if (previous != null && !previous.get().isFinishing()) {
				previous.pause();
			}
			// setup() runs create, start, post-create and resume, and makes the window visible.
			activities.push(Robolectric.buildActivity(type, intent).setup());
			// as on a device, the screen now covered is stopped (restarted when it shows again)
			if (previous != null && !previous.get().isFinishing()) {
				previous.stop();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity on top. */
	public Activity current() {
		// null once every activity has finished.
		return activities.isEmpty() ? null : activities.peek().get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T current(Class<T> type) {
		Activity activity = current();
		if (!type.isInstance(activity)) {
			// Also thrown when no activity is left, as null is an instance of no type.
			throw new AssertionError("expected " + type.getSimpleName() + " but the screen is " + activity);
		}
		return (T) activity;
	}

	/**
	 * Turns the phone: the screen on top is recreated as Android recreates it on a configuration
	 * change (its state saved and restored, its fragments' loaders kept), and settles.
	 */
	public void rotate() {
		activities.peek().recreate();
		settle();
	}

	/**
	 * Lets the app's code run, on the main looper and its background threads, delivering started
	 * services and activities, until nothing has happened for a while.
	 */
	public void settle() {
		long deadline = System.currentTimeMillis() + 30000;
		long quietSince = System.currentTimeMillis();
		// Settling ends after 400 ms with nothing to do, or after 30 s in all; reaching the
		// deadline returns without failing, so a thread that never leaves app code makes every
		// settle take 30 s.
		while (System.currentTimeMillis() - quietSince < 400 && System.currentTimeMillis() < deadline) {
			// Only delivered starts, finished activities and working app threads reset the quiet
			// time; main-looper messages run by step() do not.
			if (step() || appThreadsBusy()) {
				quietSince = System.currentTimeMillis();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Whether one of the app's own threads (a timer, a task, a download, a request) is still at
	 * work; the proxy's and the server replacement's threads waiting for requests do not count.
	 */
	private static boolean appThreadsBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// The calling thread runs this class, itself under com.norleno., so it would always
			// look busy.
			if (thread.getKey() == Thread.currentThread()) {
				continue;
			}
			// Frames run from the innermost call outward, and the first matching frame decides: a
			// thread now in the server replacement's code counts as waiting even when app code
			// called it, while app code below library frames, as in a blocking read or wait,
			// counts as busy.
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				if (name.startsWith("stubs.") || name.endsWith(".SimpleWebServer") || name.endsWith(".SimpleWebServerConnection")) {
					break;
				}
				if (name.startsWith("com.norleno.") || name.startsWith("unnamed.") || name.startsWith("retrofit.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Moves the device's clock on, letting the app run meanwhile (playback, timers). */
	public void advance(long millis) {
		// The clock moves in slices of at most 100 ms, with a step after each so starts made
		// meanwhile are delivered: advance(250) idles for 100, 100 and 50 ms.
		for (long done = 0; done < millis; done += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
			step();
		}
		settle();
	}

	private boolean step() {
		boolean changed = false;
		// Idling first runs what the app has posted, so the starts it posts are found below; the
		// last idle runs what the delivered starts posted.
		shadowOf(Looper.getMainLooper()).idle();
		musicActive();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Service service = services.get(started.getComponent().getClassName());
			// Every delivery has flags 0 and start id 1, so a service that compares start ids
			// always sees the same one.
			service.onStartCommand(started, 0, 1);
			changed = true;
		}
		// Finishing activities are destroyed from the top down, and the one below is restarted and
		// resumed only if it is not finishing too, so a run of finished screens goes in one step.
		while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
			activities.pop().pause().stop().destroy();
			if (!activities.isEmpty() && !activities.peek().get().isFinishing()) {
				activities.peek().restart().resume();
			}
			changed = true;
		}
		// At most one started activity is taken per step; later ones wait for the next step.
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null) {
			// A chooser, or an intent with no component, would go to another app, so it is only
			// recorded.
			if (Intent.ACTION_CHOOSER.equals(next.getAction()) || next.getComponent() == null) {
				chooserIntents.add(next);
			} else {
				start(next);
			}
			changed = true;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return changed;
	}

	/** Intents the app handed to other apps (share and mail choosers, browsers). */
	public final List<Intent> chooserIntents = new ArrayList<Intent>();

	/** Taps a view, then settles. */
	public void tap(View view) {
		if (!view.performClick()) {
			throw new AssertionError("nothing handled the tap on " + view);
		}
		settle();
	}

	public void tap(int viewId) {
		tap(current().findViewById(viewId));
	}

	/** Types into the sign-in screen's fields and taps its button, as a user signs in. */
	public Activity signIn(String user, String password) {
		((EditText) current().findViewById(R.id.login_username)).setText(user);
		((EditText) current().findViewById(R.id.login_password)).setText(password);
		tap(R.id.login_button);
		return current();
	}

	/** Picks the top activity's options menu item that has this title, then settles. */
	public void menu(String title) {
		Activity activity = current();
		Menu menu = optionsMenu(activity);
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				// Going through the activity, as the window does, lets fragments'
				// onOptionsItemSelected handle the item too.
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no menu item '" + title + "' on " + activity);
	}

	/** The menu the activity built for its action bar, kept in the window's options panel (null if none). */
	private static Menu optionsMenu(Activity activity) {
		// The false asks for the panel without creating one, so an activity with no options menu
		// gives null.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
				ReflectionHelpers.ClassParameter.from(boolean.class, false));
		// The panel's menu field stays null until the menu has been built.
		return panel == null ? null : (Menu) ReflectionHelpers.getField(panel, "menu");
	}

	/** Texts that are showing: the top activity's and, above it, a showing dialog's. */
	public List<String> visibleTexts() {
		List<String> texts = new ArrayList<String>();
		collect(current().getWindow().getDecorView(), texts);
		// Only the latest dialog is read; an earlier one still showing is not.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view hidden itself or by an ancestor is left out with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped; the list comes in depth-first layout order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Saves what the top activity shows as a PNG (under @GraphicsMode(NATIVE)). */
	public void screenshot(File file) throws Exception {
		View root = current().getWindow().getDecorView();
		// A window not laid out yet has size 0 and is drawn at 480 by 800.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		// Measured and laid out again at that size, even when already laid out.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Expands the top activity's options menu item that has this title (as tapping a collapsible
	 * action item in the action bar does), settles, and returns its action view (e.g. a search
	 * field).
	 */
	public View expandActionView(String title) {
		Menu menu = optionsMenu(current());
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				menu.getItem(i).expandActionView();
				settle();
				return menu.getItem(i).getActionView();
			}
		}
		throw new AssertionError("no menu item '" + title + "' on " + current());
	}

	/**
	 * Lets the app run, as settle() does, until the condition holds, for a test that acts while
	 * the app's own work is still under way.
	 */
	public void runUntil(java.util.function.BooleanSupplier condition) {
		// Unlike settle(), this returns as soon as the condition holds, without waiting for quiet,
		// and fails after 30 s; a condition already true returns before any step.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the app did not reach the awaited state");
			}
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Presses and holds a view, then settles. */
	public void longPress(View view) {
		if (!view.performLongClick()) {
			throw new AssertionError("nothing handled the long press on " + view);
		}
		settle();
	}

	/**
	 * Tells the audio manager whether music plays, as the system does: while a MediaPlayer that one
	 * of the device's services holds is playing.
	 */
	private void musicActive() {
		boolean playing = false;
		for (Service service : services.values()) {
			// Only fields the service's own class declares, typed exactly MediaPlayer, are read;
			// inherited fields are not.
			for (java.lang.reflect.Field field : service.getClass().getDeclaredFields()) {
				if (field.getType() == android.media.MediaPlayer.class) {
					android.media.MediaPlayer player = ReflectionHelpers.getField(service, field.getName());
					// One playing player is enough.
					playing |= player != null && player.isPlaying();
				}
			}
		}
		shadowOf((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setIsMusicActive(playing);
	}

	/**
	 * A started service gets a copy of the intent, as the system sends it (as a parcel) when
	 * startService is called; Robolectric keeps the sender's own object, which a sender that
	 * reuses its intent changes before the service gets it. Registered in robolectric.properties.
	 */
	@org.robolectric.annotation.Implements(android.app.Instrumentation.class)
	public static class StartedIntentCopies extends org.robolectric.shadows.ShadowInstrumentation {
		@Override
		protected ComponentName startService(Intent intent) {
			// The copy constructor gives the service its own intent, so later changes to the
			// sender's object do not reach it.
			return super.startService(new Intent(intent));
		}
	}

	/**
	 * The app starts in a fresh process on a new device, but Robolectric keeps static state from
	 * test to test; the process-wide state that would carry over is dropped: the support
	 * library's LocalBroadcastManager (holding the receivers of screens a former test left open)
	 * and the download service's table of running downloads.
	 */
	private static void freshProcess() {
		// The next getInstance then builds a new manager for this test's application.
		ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		com.norleno.catalistdigital.mobile.core.services.AudioDownloadService.curDownloadTasks = null;
	}

	/**
	 * Fires the scheduled alarm whose broadcast goes to this receiver, as the system does when its
	 * time comes (a repeating one is set again), then settles.
	 */
	public void fireAlarm(Class<?> receiver) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Only alarms set with a PendingIntent are looked at, and the first one whose intent
			// names this receiver is fired.
			if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				alarms.fireAlarm(alarm);
				settle();
				return;
			}
		}
		throw new AssertionError("no alarm scheduled for " + receiver.getSimpleName());
	}

	/** Whether the top activity's options menu shows an item with this title (false if it has none). */
	public boolean menuShows(String title) {
		Menu menu = optionsMenu(current());
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				// A hidden item gives false, as an absent one does.
				return menu.getItem(i).isVisible();
			}
		}
		return false;
	}

	/** Shows the details screen's tab at this index, as a tap on its title does. */
	public void page(int index) {
		((android.support.v4.view.ViewPager) current(TabbedContentDetailsActivity.class).findViewById(R.id.details_pager)).setCurrentItem(index);
		settle();
	}

	/** The details screen's first tab. */
	public ContentDetailsFragment details() {
		for (android.support.v4.app.Fragment fragment : current(TabbedContentDetailsActivity.class).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ContentDetailsFragment) {
				return (ContentDetailsFragment) fragment;
			}
		}
		throw new AssertionError("no details tab");
	}

	/** Shows the details screen's tab of this list fragment; its list. */
	public android.widget.ListView tab(Class<? extends android.support.v4.app.ListFragment> type, int index) {
		// Paging first lets the pager create that tab's fragment before it is looked for.
		page(index);
		for (android.support.v4.app.Fragment fragment : current(TabbedContentDetailsActivity.class).getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return ((android.support.v4.app.ListFragment) fragment).getListView();
			}
		}
		throw new AssertionError("no tab " + type);
	}

	/** Taps a list's row (the test settles when it is ready to). */
	public void tapRow(android.widget.ListView list, int position) {
		// getChildAt counts visible rows only: position 5 with row 3 first visible is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
	}

	/**
	 * Long-presses a list's row and picks the item with this title from the context menu the app
	 * builds for it, then settles.
	 */
	public void contextMenu(android.widget.AbsListView list, int position, String title) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null || !list.showContextMenuForChild(row)) {
			throw new AssertionError("no context menu on row " + position + " of " + list);
		}
		// Runs the main looper so the dialog showing the context menu exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// the window shows the context menu as a dialog listing the items
		android.widget.ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.contentEquals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle())) {
				// The item view is null; position and id are both i.
				items.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no context menu item '" + title + "'");
	}
}
