package com.norleno.catalistdigital.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.model.NowPlaying;
import com.norleno.catalistdigital.model.Bookmark;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.DownloadState;
import com.norleno.catalistdigital.model.LicenseStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.server.RunningServer;

/** The title details screen and its tabs, each job run from the catalogue after signing in. */
@RunWith(RobolectricTestRunner.class)
public class TitleDetailsTest {

	/**
	 * A fresh stub server for each test.
	 */
	@Rule
	public final RunningServer server = new RunningServer();
	private Device d;

	@Before
	public void setUp() throws Exception {
		d = new Device();
		// Each test starts at sign-in; some make a server loan before signing in.
		d.launch();
	}

	/** A loan made at the server, as the reader's app on another device makes it. */
	private void lend(String user, String password, String contentId) {
		JsonObject login = new JsonObject();
		login.addProperty("username", user);
		login.addProperty("password", password);
		JsonObject checkout = new JsonObject();
		checkout.addProperty("sessionId", server.getCatalogue().login(login).get("sessionId").getAsString());
		checkout.addProperty("contentId", contentId);
		assertEquals("true", server.getCatalogue().checkout(checkout).get("status").getAsString());
	}

	private ListView catalogue() {
		// The catalogue's first fragment is taken to be its content list.
		return ((ContentListFragment) ((SexyTabbedContentListActivity) d.current()).getSupportFragmentManager().getFragments().get(0)).getListView();
	}

	/** The catalogue's row of this title. */
	private int row(String title) {
		ListAdapter adapter = catalogue().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(((CatalistContent) adapter.getItem(i)).title)) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Taps the catalogue's row of this title, as a user opens it. */
	private TabbedContentDetailsActivity open(String title) {
		int row = row(title);
		// The row index also serves as the item id.
		catalogue().performItemClick(null, row, row);
		d.settle();
		return d.current(TabbedContentDetailsActivity.class);
	}

	private String text(int id) {
		return ((TextView) d.current().findViewById(id)).getText().toString();
	}

	/** Whether the server has this title on loan to the signed-in reader. */
	private boolean onLoanAtServer(String contentId) {
		JsonObject request = new JsonObject();
		request.addProperty("session_id", LoginActivity.getCachedProfile(d.app).getSessionId());
		for (JsonElement title : server.getCatalogue().checkContent(request, 1, 10).getAsJsonArray("content_list")) {
			if (contentId.equals(title.getAsJsonObject().get("contentId").getAsString())) {
				// True only for IN_USE. Any other status counts as not on loan.
				return "IN_USE".equals(title.getAsJsonObject().get("licenseStatus").getAsString());
			}
		}
		throw new AssertionError("no title " + contentId);
	}

	/** Taps the details screen's delete button and confirms, as a user checks a title in. */
	private void checkIn() {
		d.tap(R.id.deleteButton);
		// The check-in only runs on the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.settle();
	}

	private CatalistContent stored(String contentId) {
		return new ContentUtils(d.app).getContent(contentId);
	}

	/** The texts of a list's rows, as they show. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view builds each row anew, so rows out of sight are read
			// too.
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/**
	 * Texts are collected depth-first. A view that is neither a TextView nor a group gives "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			// Child texts are joined by one space, with no space before the first.
			texts.append(texts.length() > 0 ? " " : "").append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	/** Saves a bookmark from the player with this title, as a long press on its bookmark button does. */
	private void bookmark(String title) {
		PlayerActivity player = d.current(PlayerActivity.class);
		// Saving a bookmark takes a long press; a plain tap does not.
		PlayerActivity.getBookmarkButton(player).performLongClick();
		d.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext_title)).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.settle();
	}

	/** Job 1: a title's fields and copies available; for a loan, its expiry. */
	@Test
	public void detailsShowTheTitlesFieldsAndALoansExpiry() {
		// Lent before sign-in, so the catalogue loaded at sign-in already shows the loan.
		lend("alice", "alice123", "1001");
		d.signIn("alice", "alice123");
		open("Two Rivers");
		List<String> texts = d.visibleTexts();
		for (String field : new String[] { "Two Rivers", "The Long Way Down", "by Jon Ferris, Ada Ferris", "Narrated by Lena Moss",
				"Publisher: Delta Books, 2011", "Genre: History", "Grade Level: 9-12", "Our Launch Date: 12/09/2011", "0:00:20",
				"Two journeys down two rivers, told in two parts.", "0.31MB", "2 copies available", "Check out" }) {
			assertTrue(field + " in " + texts, texts.contains(field));
		}
		// Back to the catalogue before opening the next title.
		d.current().finish();
		d.settle();
		open("The Lighthouse Keeper");
		// the server's loan ends in 14 days, given as yyyy-MM-ddTkk:mm:ss; its day is shown
		String[] expiry = stored("1001").expirationDate.substring(0, 10).split("-");
		// The day is shown as dd/MM/yyyy from the stored yyyy-MM-dd. For example, "2011-12-09"
		// shows as "09/12/2011".
		assertEquals("Expires on " + expiry[2] + "/" + expiry[1] + "/" + expiry[0], text(R.id.licenseTextView));
		// 13 or 14: the loan began moments ago, so the day count may drop a part day.
		assertTrue(text(R.id.infoView), text(R.id.infoView).matches("This title expires in 1[34] days\\."));
		assertEquals(d.app.getString(R.string.playButtonLabel), text(R.id.playButton));
	}

	/** Job 1: a title stored without a narrator, as the catalogue lists one with none, shows no narrator line. */
	@Test
	public void aTitleWithoutANarratorShowsItsDetails() {
		d.signIn("alice", "alice123");
		ContentValues noNarrator = new ContentValues();
		// An empty narrator is how a title without one is stored.
		noNarrator.put("narrator", "");
		new ContentUtils(d.app).updateContent("1002", noNarrator);
		// Lets the list pick up the changed row before the title is opened.
		d.settle();
		open("Two Rivers");
		List<String> texts = d.visibleTexts();
		assertTrue(texts.toString(), texts.contains("by Jon Ferris, Ada Ferris"));
		assertFalse(texts.toString(), texts.contains("Narrated by Lena Moss"));
	}

	/** Job 2: check out, at the server and stored; the button turns to listen and the download starts. */
	@Test
	public void checkOutTurnsTheButtonToPlayAndStartsTheDownload() {
		d.signIn("alice", "alice123");
		open("The Lighthouse Keeper");
		// Tapping Check out on an unlent title checks it out.
		d.tap(R.id.playButton);
		assertEquals(d.app.getString(R.string.playButtonLabel), text(R.id.playButton));
		assertTrue(onLoanAtServer("1001"));
		assertEquals(LicenseStatus.IN_USE, stored("1001").licenseStatus);
		assertNotEquals(DownloadState.NOT_DOWNLOADED, stored("1001").downloadState);
	}

	/** Job 2's refusal: the last copy went to another reader after the list was loaded. */
	@Test
	public void checkOutOfALentLastCopyShowsTheRefusal() throws Exception {
		d.signIn("alice", "alice123");
		// Lent after sign-in, so the list the app loaded still counts the last copy.
		lend("bob", "bob123", "1003");
		open("The Last Copy");
		// The stale count from sign-in; only the check-out finds the copy gone.
		assertEquals("1 copies available", text(R.id.infoView));
		d.tap(R.id.playButton);
		assertEquals("Unable to checkout The Last Copy. There are no copies available. Please try back later.", ShadowToast.getTextOfLatestToast());
		assertEquals(d.app.getString(R.string.checkoutButtonLabel), text(R.id.playButton));
		assertEquals(LicenseStatus.NOT_IN_USE, stored("1003").licenseStatus);
	}

	/** Job 2's failure: the server's reply to the check out is empty. */
	@Test
	public void checkOutAnsweredWithAnEmptyReplyShowsTheFailure() throws Exception {
		d.signIn("alice", "alice123");
		open("The Lighthouse Keeper");
		// Set after opening, so only the check-out request gets the empty 200 reply.
		server.answerEachRequestWith(200, "OK", "");
		d.tap(R.id.playButton);
		assertEquals("Error checking out The Lighthouse Keeper. Unable to checkout content.", ShadowToast.getTextOfLatestToast());
		assertEquals(d.app.getString(R.string.checkoutButtonLabel), text(R.id.playButton));
		assertEquals(LicenseStatus.NOT_IN_USE, stored("1001").licenseStatus);
	}

	/** Job 3: the confirmed check-in stops the title playing, returns it and archives it. */
	@Test
	public void checkInStopsItsPlaybackAndArchivesTheTitle() {
		d.signIn("alice", "alice123");
		open("The Lighthouse Keeper");
		d.tap(R.id.playButton); // check out, and the download runs
		d.tap(R.id.playButton); // listen
		PlaybackService player = d.service(PlaybackService.class);
		assertTrue(player.isPlaying());
		// Close the player; the details screen under it holds the delete button.
		d.current().finish();
		d.settle();
		checkIn();
		assertFalse(player.isPlaying());
		assertFalse(onLoanAtServer("1001"));
		assertEquals(LicenseStatus.NOT_IN_USE, stored("1001").licenseStatus);
		assertEquals(DownloadState.NOT_DOWNLOADED, stored("1001").downloadState);
		d.current().finish();
		d.settle();
		// A fresh row view, so it shows the title's state after the check-in.
		View row = catalogue().getAdapter().getView(row("The Lighthouse Keeper"), null, catalogue());
		// The copy is back at the server: 3 available.
		assertEquals("3 Copies Available", ((TextView) row.findViewById(R.id.list_item_available)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.list_item_on_deck).getVisibility());
	}

	/** Job 3's rule: only the title checked in stops playing. */
	@Test
	public void checkInOfAnotherTitleLeavesPlaybackOn() {
		d.signIn("alice", "alice123");
		open("The Lighthouse Keeper");
		d.tap(R.id.playButton); // check out, and the download runs
		d.tap(R.id.playButton); // listen
		// The first finish closes the player, the second the details screen, which returns to the
		// catalogue.
		d.current().finish();
		d.settle();
		d.current().finish();
		d.settle();
		open("A Short Guide to Tides");
		// Checks this title out; it is never played.
		d.tap(R.id.playButton);
		checkIn();
		assertFalse(onLoanAtServer("1004"));
		// The other title keeps playing, still on 1001.
		assertTrue(d.service(PlaybackService.class).isPlaying());
		assertEquals("1001", d.service(PlaybackService.class).nowPlaying().getContent().contentId);
	}

	/** Job 4: chapters in order with durations; only a downloaded one opens the player at it. */
	@Test
	public void chaptersTabListsPartsAndChaptersAndPlaysADownloadedOne() {
		d.signIn("alice", "alice123");
		open("Two Rivers");
		// Tab index 1 holds the chapters.
		ListView chapters = d.tab(ContentChaptersFragment.class, 1);
		// Rows are in part, then chapter, order, each with its duration.
		assertEquals(Arrays.asList("Part 1 -  Chapter 1 0:05", "Part 1 -  Chapter 2 0:04", "Part 2 -  Chapter 1 0:06", "Part 2 -  Chapter 2 0:05"), rows(chapters));
		// Not yet downloaded: the tap leaves the details screen in place.
		d.tapRow(chapters, 2);
		d.settle();
		d.current(TabbedContentDetailsActivity.class);
		// Back to the details tab, where play checks the title out and the download runs.
		d.page(0);
		d.tap(R.id.playButton);
		// The chapters list is looked up again after the page change.
		chapters = d.tab(ContentChaptersFragment.class, 1);
		d.tapRow(chapters, 2);
		d.settle();
		d.current(PlayerActivity.class);
		NowPlaying playing = d.service(PlaybackService.class).nowPlaying();
		// Row 2 is Part 2, Chapter 1, whose numbers read "02" and "01".
		assertEquals("02/01", playing.getChapter().partNumber + "/" + playing.getChapter().chapterNumber);
		assertTrue(d.service(PlaybackService.class).isPlaying());
	}

	/** Job 5: bookmarks newest first without the last location; play, edit, delete. */
	@Test
	public void bookmarksTabListsNewestFirstPlaysEditsAndDeletes() {
		d.signIn("alice", "alice123");
		open("The Lighthouse Keeper");
		d.tap(R.id.playButton); // check out, and the download runs
		d.tap(R.id.playButton); // listen
		// 1.5 s between bookmarks gives them distinct positions and times, so newest-first order
		// can be checked.
		d.advance(1500);
		bookmark("Storm");
		d.advance(1500);
		bookmark("Light");
		// Pausing stores the last location, which the bookmarks list must leave out.
		d.tap(R.id.pausebutton);
		assertNotNull(new ContentUtils(d.app).getLastLocation("1001"));
		d.current().finish();
		d.settle();
		ListView bookmarks = d.tab(BookmarksFragment.class, 2);
		List<String> rows = rows(bookmarks);
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.toString(), rows.get(0).contains("Light") && rows.get(1).contains("Storm"));
		// Row 1 holds the older bookmark, "Storm".
		Bookmark storm = (Bookmark) bookmarks.getAdapter().getItem(1);
		d.tapRow(bookmarks, 1);
		d.settle();
		d.current(PlayerActivity.class);
		int position = PlaybackService.getMediaPlayer(d.service(PlaybackService.class)).getCurrentPosition();
		// Playback starts at the bookmark: within one second after its position. For example, a
		// bookmark at 1500 ms accepts a position from 1500 to 2499.
		assertTrue(position + " from " + storm.milliseconds, position >= Integer.parseInt(storm.milliseconds) && position < Integer.parseInt(storm.milliseconds) + 1000);
		d.current().finish();
		d.settle();
		// Row 0 is the newer bookmark, renamed from "Light" to "Lantern".
		d.contextMenu(bookmarks, 0, "Edit");
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.bookmarkTitle)).setText("Lantern");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.settle();
		// Deleting "Storm" leaves only "Lantern".
		d.contextMenu(bookmarks, 1, "Delete");
		rows = rows(bookmarks);
		assertEquals(rows.toString(), 1, rows.size());
		assertTrue(rows.toString(), rows.get(0).contains("Lantern"));
	}

	/** Job 6: notes added from the menu and one edited show in the list. */
	@Test
	public void notesTabShowsAnAddedAndAnEditedNote() {
		d.signIn("alice", "alice123");
		open("A Short Guide to Tides");
		for (String note : new String[] { "Twice a day", "Moon pulls" }) {
			d.menu("Add note");
			AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ((ViewGroup) add.findViewById(android.R.id.custom)).getChildAt(0)).setText(note);
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			d.settle();
		}
		ListView notes = d.tab(NotesFragment.class, 3);
		// Each row ends with the day the note was saved, as dd/MM/yyyy in the default time zone.
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		// Notes are listed in the order they were added.
		assertEquals(Arrays.asList("Twice a day " + today, "Moon pulls " + today), rows(notes));
		d.tapRow(notes, 1);
		d.settle();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = (EditText) ((ViewGroup) edit.findViewById(android.R.id.custom)).getChildAt(0);
		// Tapping a note opens its edit dialog with the note's text already filled in.
		assertEquals("Moon pulls", text.getText().toString());
		text.setText("The moon pulls the sea");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.settle();
		assertEquals(Arrays.asList("Twice a day " + today, "The moon pulls the sea " + today), rows(notes));
	}
}
