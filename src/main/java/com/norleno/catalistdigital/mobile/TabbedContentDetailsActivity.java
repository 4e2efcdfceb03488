/*
 * Loads one stored title by the id from the launching intent and builds four tab specs, each
 * carrying that id in its own Bundle. It hands them to the pager through the TabsAdapter. The
 * PlaybackService is bound between onStart and onStop, and getNowPlaying asks it what is playing
 * only while bound. Static getters and setters that take the activity as an argument let other
 * classes read and write its private fields.
 */
package com.norleno.catalistdigital.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.model.NowPlaying;
import com.norleno.catalistdigital.model.CatalistContent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import unnamed.EmptyDialogListener;
import unnamed.FragmentSpec;
import unnamed.NoteDialogListener;
import unnamed.TabbedServiceConnection;

/**
 * Shows one title, given by the "content.id" extra, in four tabs: details, chapters, bookmarks and
 * notes. Binds the PlaybackService while started and offers a dialog to add a note.
 */
public class TabbedContentDetailsActivity extends SherlockFragmentActivity {

	/**
	 * Tab titles, in the order of the tabs.
	 */
	static final int tabTitles[] = { R.string.details_tab_details, R.string.details_tab_chapters,
			R.string.details_tab_bookmarks, R.string.details_tab_notes };

	private String contentId;
	private CatalistContent content;
	private ContentUtils contentUtils;
	private SimpleDateFormat dateFormat;
	private ArrayList<FragmentSpec> tabs;
	private ViewPager viewPager;
	private PagerTabStrip pagerTabStrip;

	private PlaybackService playbackService;
	private boolean serviceBound;
	private NowPlaying nowPlaying;
	private ServiceConnection serviceConnection = new TabbedServiceConnection(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabbed_content_details);

		contentUtils = new ContentUtils(this);
		contentId = getIntent().getStringExtra("content.id");
		// setTitle below reads content.title, so a null result here fails at creation.
		content = contentUtils.getContent(contentId);
		// Notes are stamped with the day, as NotesFragment writes them.
		dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		setTitle(content.title);

		// One spec per tab; each fragment gets its own arguments carrying the content id.
		tabs = new ArrayList<FragmentSpec>();
		// buildArguments reads contentId, so the specs must be built after the id is taken from
		// the intent.
		tabs.add(new FragmentSpec(getString(tabTitles[0]), ContentDetailsFragment.class, buildArguments()));
		tabs.add(new FragmentSpec(getString(tabTitles[1]), ContentChaptersFragment.class, buildArguments()));
		tabs.add(new FragmentSpec(getString(tabTitles[2]), BookmarksFragment.class, buildArguments()));
		tabs.add(new FragmentSpec(getString(tabTitles[3]), NotesFragment.class, buildArguments()));

		pagerTabStrip = (PagerTabStrip) findViewById(R.id.details_tab_strip);
		pagerTabStrip.setDrawFullUnderline(true);
		// The colour resource is read as text and parsed back into the int the strip's indicator
		// takes.
		pagerTabStrip.setTabIndicatorColor(Color.parseColor(getResources().getString(R.color.the_orange)));

		viewPager = (ViewPager) findViewById(R.id.details_pager);
		// The adapter reads the tab list only through getTabs when the pager asks for items, so
		// the list must already be filled when it is set.
		viewPager.setAdapter(new TabbedContentDetailsActivity$TabsAdapter(this, getSupportFragmentManager()));
	}

	/**
	 * A new Bundle on each call, so no two fragments share one arguments object.
	 */
	private Bundle buildArguments() {
		Bundle arguments = new Bundle();
		arguments.putString("content.id", contentId);
		return arguments;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The connection sets serviceBound; it is checked so a repeated onStart binds only once.
		if (!serviceBound) {
			bindService(new Intent(this, PlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on resume and cleared on pause, so the shared flag is true only while this screen is
		// in front.
		CatalistDigital.uiInForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		CatalistDigital.uiInForeground = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinding a connection that is not bound would throw. Clearing the flag lets the next
		// onStart bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is added without an id, so onOptionsItemSelected recognises it by its title
		// text.
		menu.add(R.string.details_add_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item whose title equals this string opens the dialog. Everything else goes to the
		// superclass.
		if (item.getTitle().equals(getString(R.string.details_add_note))) {
			showNoteDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The typed text is saved as a note of this content when OK is pressed.
	 */
	private void showNoteDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.details_add_note);
		EditText noteInput = new EditText(this);
		alert.setView(noteInput);
		// The listener is given the EditText so it can read the typed text when OK is pressed.
		alert.setPositiveButton(R.string.settings_ok, new NoteDialogListener(this, noteInput));
		alert.setNegativeButton(R.string.settings_cancel, new EmptyDialogListener(this));
		alert.show();
	}

	/**
	 * Cleared first, so an unbound service gives null rather than an old value.
	 */
	public NowPlaying getNowPlaying() {
		nowPlaying = null;
		if (serviceBound) {
			// playbackService is only read while the flag is set.
			nowPlaying = playbackService.nowPlaying();
		}
		return nowPlaying;
	}

	/**
	 * These static accessors give code outside the activity, such as the adapter, access to its
	 * private fields.
	 */
	public static CatalistContent getContent(TabbedContentDetailsActivity activity) {
		return activity.content;
	}

	public static SimpleDateFormat getDateFormat(TabbedContentDetailsActivity activity) {
		return activity.dateFormat;
	}

	public static ArrayList<FragmentSpec> getTabs(TabbedContentDetailsActivity activity) {
		return activity.tabs;
	}

	/**
	 * Each setter returns the value it stores.
	 */
	public static PlaybackService setPlaybackService(TabbedContentDetailsActivity activity, PlaybackService playbackService) {
		activity.playbackService = playbackService;
		return playbackService;
	}

	public static PlaybackService getPlaybackService(TabbedContentDetailsActivity activity) {
		return activity.playbackService;
	}

	/**
	 * Writes the flag that onStart, onStop and getNowPlaying test.
	 */
	public static boolean setServiceBound(TabbedContentDetailsActivity activity, boolean bound) {
		activity.serviceBound = bound;
		return bound;
	}

	public static NowPlaying setNowPlaying(TabbedContentDetailsActivity activity, NowPlaying nowPlaying) {
		activity.nowPlaying = nowPlaying;
		return nowPlaying;
	}
}
