/*
 * Drives the catalogue and "my list" screen the way a user would, through a Device that launches
 * the app, signs in and taps, against a CatalogueServer or a socket that takes its port. Each test
 * either lets signedIn start the usual server or puts its own in the server field first;
 * stopServers closes whatever the test left in either field. The lend and aliceCheck helpers reach
 * the catalogue directly rather than through the app, so a test can change the library under the
 * app or see what the server now holds. The row helpers scroll a title into view and read the
 * texts its row shows.
 */
package com.norleno.catalistdigital.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.Catalogue;
import stubs.server.CatalogueServer;
import stubs.server.Exchange;
import stubs.server.RunningServer;

/**
 * The catalogue and "my list" screen (SexyTabbedContentListActivity), driven from the app's start
 * against the catalogue server's replacement. The screen is tall, so every row of the short
 * catalogue is laid out and shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class CatalogueListTest {

	/**
	 * A fresh directory for each test, which the refresh test fills with its own data set for the
	 * server.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Either set by a test before signing in, so that its own data or loans stay in place, or
	 * started by signedIn.
	 */
	private CatalogueServer server;
	/**
	 * A plain server socket that a test puts on the port in place of the catalogue server, so that
	 * the app's requests fail in a chosen way.
	 */
	private ServerSocket failingServer;

	@After
	public void stopServers() throws Exception {
		if (server != null) {
			server.stop();
		}
		if (failingServer != null) {
			failingServer.close();
		}
	}

	/**
	 * The usual server starts only when the test has not already set one; the final call asserts
	 * that signing in as alice lands on the list screen.
	 */
	private Device signedIn() throws Exception {
		if (server == null) {
			server = CatalogueServer.start();
		}
		Device device = new Device();
		device.launch();
		device.signIn("alice", "alice123");
		device.current(SexyTabbedContentListActivity.class);
		return device;
	}

	@Test
	public void refreshStoresEveryPageAndTheListShowsIt() throws Exception {
		// 55 titles: the check asks for pages of 50, so the server sends a second page
		File data = folder.newFolder();
		// The data folder gets only these two files; the users are copied unchanged, and the
		// titles are the stock ones plus the added ones.
		Files.copy(new File(CatalogueServer.DATA_DIR, "users.json").toPath(), new File(data, "users.json").toPath());
		JsonObject titles = JsonParser.parseString(new String(Files.readAllBytes(new File(CatalogueServer.DATA_DIR, "titles.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		// The stock file lists four titles (the sort test shows them), and these 51 bring the
		// total to 55, which the server splits into a first page of 50 and a second page of 5.
		for (int i = 1; i <= 51; i++) {
			// Every added title has one copy and one part; its id runs from 2001 to 2051, and %02d
			// makes the last one "Tide Table 51".
			JsonObject title = JsonParser.parseString("{\"author\": [\"Ira Penn\"], \"copies\": 1, \"parts\": [[1000]]}").getAsJsonObject();
			title.addProperty("contentId", String.valueOf(2000 + i));
			title.addProperty("title", String.format("Tide Table %02d", i));
			titles.getAsJsonArray("titles").add(title);
		}
		Files.write(new File(data, "titles.json").toPath(), titles.toString().getBytes(StandardCharsets.UTF_8));
		// The server is built over the copied folder on the usual port, so the app reaches it
		// unchanged; signedIn sees the field set and keeps it.
		server = RunningServer.onThePort(() -> new CatalogueServer(data, CatalogueServer.PORT));

		Device d = signedIn();
		SexyTabbedContentListActivity list = d.current(SexyTabbedContentListActivity.class);
		// 55 rows can only be listed if the second page was stored as well.
		assertEquals(55, list(d, 0).getCount());
		assertTrue(titles(list(d, 0)).contains("Tide Table 51"));
		// The row's visible texts in layout order: title, author line, copies, size and length.
		assertEquals(Arrays.asList("A Short Guide to Tides", "by Ira Penn", "2 Copies Available", "0.23MB", "0:00:15"), row(d, "A Short Guide to Tides"));
		ImageView cover = (ImageView) rowView(d, list(d, 0), 0).findViewById(R.id.list_item_cover);
		assertEquals(R.drawable.genericbook, shadowOf(cover.getDrawable()).getCreatedFromResId());
		// the spinner stopped after the last page; the check's time and signature are kept
		assertNull(SexyTabbedContentListActivity.getRefreshIndicator(list).getAnimation());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(d.app);
		// Read before the second refresh so that the stored check value can be compared
		// afterwards.
		String checked = preferences.getString("content.data.checked", null);
		assertEquals(aliceCheck().get("data_signature").getAsString(), preferences.getString("content.data.signature", null));

		// bob borrows the last copy; the refresh item brings the change
		lend("bob", "bob123", "1003");
		d.menu("Refresh");
		assertTrue(row(d, "The Last Copy").contains("0 Copies Available"));
		assertEquals(55, list(d, 0).getCount());
		// The check value is compared as a string: it must sort after the one stored by the first
		// refresh.
		assertTrue(preferences.getString("content.data.checked", "").compareTo(checked) > 0);
		assertNull(SexyTabbedContentListActivity.getRefreshIndicator(list).getAnimation());
	}

	@Test
	public void myListTabShowsTheLoansWithDaysLeft() throws Exception {
		Device d = signedIn();
		View strip = d.current().findViewById(R.id.pager_title_strip);
		ViewPager pager = (ViewPager) d.current().findViewById(R.id.content_list_pager);
		// With no loans, the tab strip is hidden and the "My List" tab cannot be reached.
		assertEquals(View.GONE, strip.getVisibility());
		assertFalse(d.visibleTexts().contains("My List"));

		open(d, "The Last Copy");
		d.tap(R.id.playButton); // Check out
		// Finishing the details screen returns to the list, which must now show the strip because
		// of the new loan.
		d.current().finish();
		d.settle();

		assertEquals(View.VISIBLE, strip.getVisibility());
		d.tap(textView(strip, "My List"));
		assertEquals(1, pager.getCurrentItem());
		assertEquals("The Last Copy | ", titles(list(d, 1)));
		// The loan row shows both the copy count, now zero, and the days left on the loan.
		assertTrue(row(d, list(d, 1), 0).containsAll(Arrays.asList("The Last Copy", "0 Copies Available", "13 days")));
	}

	@Test
	public void sortSearchAndHideUnavailableSurviveLeavingAndComingBack() throws Exception {
		// The server is started here, before signing in, so that bob's loan already exists when
		// the list first loads.
		server = CatalogueServer.start();
		lend("bob", "bob123", "1003");
		Device d = signedIn();
		assertEquals("A Short Guide to Tides | The Last Copy | The Lighthouse Keeper | Two Rivers | ", titles(list(d, 0)));

		d.menu("Sort");
		AlertDialog sortBy = ShadowAlertDialog.getLatestAlertDialog();
		sortBy.getListView().performItemClick(null, 1, 1); // Author
		d.settle();
		// Sorting by author reorders the four titles; the assertions after it show that each menu
		// item acts on the current order.
		assertEquals("A Short Guide to Tides | Two Rivers | The Lighthouse Keeper | The Last Copy | ", titles(list(d, 0)));
		d.menu("Reverse sort");
		assertEquals("The Last Copy | The Lighthouse Keeper | Two Rivers | A Short Guide to Tides | ", titles(list(d, 0)));
		d.menu("Hide unavailable");
		// Hiding unavailable titles drops The Last Copy, the only one with no copy left, and keeps
		// the reversed order.
		assertEquals("The Lighthouse Keeper | Two Rivers | A Short Guide to Tides | ", titles(list(d, 0)));

		EditText search = editText(d.expandActionView("Search"));
		search.setText("winter"); // a subtitle
		d.settle();
		assertEquals("The Lighthouse Keeper | ", titles(list(d, 0)));
		// Lower-case "penn" finds the author Ira Penn, so matching ignores case.
		search.setText("penn"); // an author
		d.settle();
		assertEquals("A Short Guide to Tides | ", titles(list(d, 0)));
		search.setText("rivers"); // a title
		d.settle();
		assertEquals("Two Rivers | ", titles(list(d, 0)));

		// the screen is ended while the user is away; opening the app again brings the choice back
		d.current().finish();
		d.settle();
		d.launch();
		// After a fresh launch, the sort, the hidden titles and the last search term are all still
		// applied.
		assertEquals("Two Rivers | ", titles(list(d, 0)));
		editText(d.expandActionView("Search")); // a new search starts empty
		// Expanding the search again starts empty, and the list returns to the sorted, filtered
		// view without the search.
		assertEquals("The Lighthouse Keeper | Two Rivers | A Short Guide to Tides | ", titles(list(d, 0)));
		d.menu("Show unavailable");
		assertEquals("The Last Copy | The Lighthouse Keeper | Two Rivers | A Short Guide to Tides | ", titles(list(d, 0)));
	}

	@Test
	public void aSearchSurvivesTurningThePhoneAndTheLibrarysChanges() throws Exception {
		Device d = signedIn();
		editText(d.expandActionView("Search")).setText("rivers");
		d.settle();
		assertEquals("Two Rivers | ", titles(list(d, 0)));
		d.rotate();
		assertEquals("Two Rivers | ", titles(list(d, 0)));
		// The change goes straight into the app's stored content through ContentUtils, rather than
		// through the server, so that the list is rebuilt while the search is active.
		ContentValues lent = new ContentValues();
		lent.put("licenses_in_use", 1); // the library changes under the search: a copy is lent
		new ContentUtils(d.app).updateContent("1002", lent);
		d.settle();
		assertEquals("Two Rivers | ", titles(list(d, 0)));
	}

	@Test
	public void aTitleOpensItsDetailsAndTheNowPlayingBarOpensThePlayer() throws Exception {
		Device d = signedIn();
		View bar = d.current().findViewById(R.id.now_playing_bar);
		assertEquals(View.GONE, bar.getVisibility());

		open(d, "A Short Guide to Tides");
		// A tap on a row opens the details for that row's id; 1004 is A Short Guide to Tides.
		assertEquals("1004", d.current(TabbedContentDetailsActivity.class).getIntent().getStringExtra("content.id"));
		d.tap(R.id.playButton); // Check out
		d.tap(R.id.playButton); // Listen
		d.current(PlayerActivity.class);
		// Playback runs for two seconds before the screens are closed one by one, so that there is
		// something playing for the bar to show.
		d.advance(2000);
		d.current().finish(); // back to the details
		d.settle();
		d.current().finish(); // back to the list
		d.advance(1000);

		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(d.visibleTexts().containsAll(Arrays.asList("Now playing", "A Short Guide to Tides")));
		d.tap(bar);
		PlayerActivity player = d.current(PlayerActivity.class);
		// The bar opens the player with the now-playing action and the id of the title being
		// played.
		assertEquals("com.norleno.catalistdigital.mobile.NOW_PLAYING", player.getIntent().getAction());
		assertEquals("1004", player.getIntent().getStringExtra("content.id"));
	}

	@Test
	public void aServerErrorIsShownOnARefreshTheUserAsksFor() throws Exception {
		Device d = signedIn();
		// The real server is stopped so that the port can be taken by the socket that always
		// answers 503.
		server.stop();
		failingServer = RunningServer.takeThePort();
		AtomicInteger requests = new AtomicInteger();
		// Answers each connection once with a 503 and counts it; when stopServers closes the
		// socket, accept throws, the exception is swallowed and the loop ends.
		Thread failing = new Thread(() -> {
			while (!failingServer.isClosed()) {
				try (Socket socket = failingServer.accept()) {
					requests.incrementAndGet();
					new Exchange(socket).respondText(503, "Service Unavailable", "down for maintenance");
				} catch (Exception e) {
					// closed
				}
			}
		});
		// A daemon thread does not keep the JVM alive if the loop is still blocked in accept.
		failing.setDaemon(true);
		failing.start();

		d.menu("Refresh");
		assertEquals("Service Unavailable", ShadowToast.getTextOfLatestToast());

		// a tap on the spinning indicator asks for a refresh too
		ShadowToast.reset();
		d.tap(SexyTabbedContentListActivity.getRefreshIndicator(d.current(SexyTabbedContentListActivity.class)));
		assertEquals("Service Unavailable", ShadowToast.getTextOfLatestToast());
		// Two requests in all: one for the menu refresh and one for the tap on the indicator, with
		// no retries.
		assertEquals(2, requests.get());
	}

	@Test
	public void aLostConnectionIsShownOnAForcedRefreshAndTheSpinnerStops() throws Exception {
		Device d = signedIn();
		server.stop();
		// The port is taken again, this time by a socket that the app cannot get a good answer
		// from, as the toast below shows.
		failingServer = RunningServer.answerOnThePort(0, null, null);

		d.menu("Refresh");
		assertEquals("An error occurred retrieving your list. Check network connection?", ShadowToast.getTextOfLatestToast());

		ImageView spinner = SexyTabbedContentListActivity.getRefreshIndicator(d.current(SexyTabbedContentListActivity.class));
		d.tap(spinner);
		// After the failed refresh, the indicator has stopped spinning and still accepts taps.
		assertNull(spinner.getAnimation());
		assertTrue(spinner.isClickable());
	}

	@Test
	public void anExpiredLoanShowsExpiredThenTheListChecksItIn() throws Exception {
		Device d = signedIn();
		open(d, "The Last Copy");
		d.tap(R.id.playButton); // Check out
		d.current().finish();
		d.settle();
		// the user keeps expired titles two weeks
		PreferenceManager.getDefaultSharedPreferences(d.app).edit().putInt("content.delete", R.id.delete_2wks).commit();

		// the stored expiry stands for the time gone by: a day past, then fifteen
		expire(d, "1003", 1);
		assertTrue(row(d, "The Last Copy").contains("Expired"));
		assertTrue(aliceCheck().toString().contains("\"licenseStatus\":\"IN_USE\""));

		// Fifteen days is past the two weeks, so the list checks the title in: the copy is back,
		// the strip is hidden, and the server no longer shows the loan as in use.
		expire(d, "1003", 15);
		assertFalse(row(d, "The Last Copy").contains("Expired"));
		assertTrue(row(d, "The Last Copy").contains("1 Copies Available"));
		assertEquals(View.GONE, d.current().findViewById(R.id.pager_title_strip).getVisibility());
		assertFalse(aliceCheck().toString().contains("\"licenseStatus\":\"IN_USE\""));
	}

	// ---- the screen, as the user sees it

	/** The list of a tab: 0 the catalogue, 1 my list. */
	private static ListView list(Device d, int tab) {
		// The tab's fragment comes from the pager's adapter, and its ListView has the platform
		// list id.
		ViewPager pager = (ViewPager) d.current().findViewById(R.id.content_list_pager);
		return (ListView) ((SexyTabbedContentListActivity.ContentListPagerAdapter) pager.getAdapter()).getFragment(tab)
				.getView().findViewById(android.R.id.list);
	}

	private static String titles(ListView list) {
		// Each title is followed by " | ", so one title gives "Two Rivers | " and an empty list
		// gives an empty string.
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			titles.append(((CatalistContent) list.getItemAtPosition(i)).title).append(" | ");
		}
		return titles.toString();
	}

	private static int position(ListView list, String title) {
		// Returns the first row with exactly this title; an unlisted title fails the test at this
		// point.
		for (int i = 0; i < list.getCount(); i++) {
			if (((CatalistContent) list.getItemAtPosition(i)).title.equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title + " is not listed");
	}

	/** A row, scrolled to as the user does. */
	private static View rowView(Device d, ListView list, int position) {
		// Selecting the position scrolls the row into view, and settle lays it out; the child
		// index is relative to the first visible row, because the list only holds children for the
		// rows on screen.
		list.setSelection(position);
		d.settle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The texts a row shows. */
	private static List<String> row(Device d, ListView list, int position) {
		List<String> texts = new ArrayList<String>();
		collect(rowView(d, list, position), texts);
		return texts;
	}

	private static List<String> row(Device d, String title) {
		return row(d, list(d, 0), position(list(d, 0), title));
	}

	private static void collect(View view, List<String> texts) {
		// Depth first and in child order; a hidden view is skipped together with everything inside
		// it, so the texts are only those the user can see.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps a title in the catalogue. */
	private static void open(Device d, String title) {
		ListView list = list(d, 0);
		int position = position(list, title);
		// The click is given the row's own view, as a real tap would be.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		d.settle();
	}

	private static TextView textView(View view, String text) {
		// contentEquals compares the shown CharSequence without needing it to be a String; the
		// first match in depth-first order wins, and null means none.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = textView(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static EditText editText(View view) {
		// Finds the first EditText inside the expanded action view, which is the search box.
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Moves a stored loan's expiry to this many days ago. */
	private static void expire(Device d, String contentId, int daysAgo) {
		ContentValues values = new ContentValues();
		// 86400000 ms is one day; daysAgo is multiplied as a long, and an extra hour (3600000 ms)
		// is taken off, so one day ago becomes 25 hours ago.
		values.put("expiration_date", new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L - 3600000L)));
		new ContentUtils(d.app).updateContent(contentId, values);
		d.settle();
	}

	// ---- the server's side

	private void lend(String user, String password, String contentId) {
		Catalogue catalogue = server.getCatalogue();
		// Logs in and checks out straight on the catalogue, not through the app, so the app only
		// learns of the loan on its next refresh.
		JsonObject login = new JsonObject();
		login.addProperty("username", user);
		login.addProperty("password", password);
		JsonObject checkout = new JsonObject();
		checkout.addProperty("sessionId", catalogue.login(login).get("sessionId").getAsString());
		checkout.addProperty("contentId", contentId);
		assertEquals("true", catalogue.checkout(checkout).get("status").getAsString());
	}

	/** The catalogue as the server tells alice of it now. */
	private JsonObject aliceCheck() {
		JsonObject request = new JsonObject();
		// Uses the session that the app stored under "login.session" at sign-in, and asks for page
		// 1 with pages of 50, as the app's check does.
		request.addProperty("session_id", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("login.session", null));
		return server.getCatalogue().checkContent(request, 1, 50);
	}
}
