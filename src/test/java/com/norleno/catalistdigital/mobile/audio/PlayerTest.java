/*
 * Runs the app end to end on a Robolectric Device, with taps on views and the device clock moved
 * by advance(), and checks the results against the service's MediaPlayer, the player's views and
 * the library's provider. Most tests start through listenTo, which leaves the current
 * PlayerActivity and PlaybackService in fields that the helpers position(), chapterPlaying(),
 * seekBar() and text() read. Whenever a new player screen opens, player must be fetched again, or
 * those helpers read a finished activity. RowKeeper wraps the library provider to keep the cursors
 * of media_url lookups. DownloadHold parks the download thread at the DOWNLOADING state until the
 * test releases it.
 */
package com.norleno.catalistdigital.mobile.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norleno.catalistdigital.mobile.BookmarksFragment;
import com.norleno.catalistdigital.mobile.ContentChaptersFragment;
import com.norleno.catalistdigital.mobile.ContentDetailsFragment;
import com.norleno.catalistdigital.mobile.Device;
import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.CryptoGrowingFileInputStream;
import com.norleno.catalistdigital.mobile.util.CatalistFileResolver;
import com.norleno.catalistdigital.model.Bookmark;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.DownloadState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.RunningServer;

/**
 * Listening (issue 9), run from the catalogue as a user would: alice signs in, opens a title,
 * checks it out, lets its download finish and taps Play. The Lighthouse Keeper's chapters last 6,
 * 5 and 4 seconds. The player and the service read the wall clock for the sleep timer, so their
 * package is instrumented: its clock is then the device's, which advance() moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norleno.catalistdigital.mobile.audio")
public class PlayerTest {

	/**
	 * A JUnit rule, so the stub server is set up around each test; its catalogue also gives the
	 * chapter bytes the player's stream must match.
	 */
	@Rule
	public final RunningServer server = new RunningServer();
	/**
	 * Set by listenTo, or directly in a test that needs its own setup; every helper below goes
	 * through this device.
	 */
	private Device d;
	private PlayerActivity player;
	private PlaybackService service;

	@Test
	public void listenPlaysTheFirstChapterThroughTheProxyAndTheSeekBarFollows() throws Exception {
		listenTo("1001");

		assertTrue(d.visibleTexts().containsAll(List.of("The Lighthouse Keeper", "Chapter 1", "0:06")));
		assertTrue(service.isPlaying());
		// The data source is read by reflection off the shadow's DataSource. A loopback URL means
		// the MediaPlayer is fed by a local proxy, whose whole body must equal the server's
		// chapter 01 audio.
		String source = ReflectionHelpers.getField(shadowOf(PlaybackService.getMediaPlayer(service)).getDataSource(), "dataSource");
		assertTrue(source, source.startsWith("http://127.0.0.1:"));
		try (InputStream in = new URL(source).openStream()) {
			assertArrayEquals(server.getCatalogue().chapterAudio("1001", "", "01"), in.readAllBytes());
		}

		// the screen shows the service's latest update, sent once a second
		d.advance(3000);
		// After 3000 ms the MediaPlayer is at 3 s, but the seek bar and time text hold the
		// previous once-a-second update, so they read 2 s, one step behind.
		assertEquals(3, position() / 1000);
		// The seek bar's range is the chapter's duration in ms, 6000 for this 6 s chapter.
		assertEquals(6000, seekBar().getMax());
		assertEquals(2, seekBar().getProgress() / 1000);
		assertEquals("0:02", text(R.id.timeText));
	}

	@Test
	public void pauseSavesTheLastLocationWhereTheTitleResumes() throws Exception {
		listenTo("1001");
		d.advance(2000);
		d.tap(R.id.pausebutton);

		assertFalse(service.isPlaying());
		// The saved last location must hold this exact position as a string, with the chapter it
		// was in.
		int paused = position();
		Bookmark last = library().getLastLocation("1001");
		assertEquals("01", last.chapterNumber);
		assertEquals(Integer.toString(paused), last.milliseconds);

		// another title in between, then back to this one
		back();
		back();
		open("1004");
		d.tap(R.id.playButton); // Check out
		d.tap(R.id.playButton); // Play
		assertEquals("1004", service.nowPlaying().getContent().contentId);
		back();
		back();
		open("1001");
		d.tap(R.id.playButton); // Play
		// Play opens a new player screen, so the field is fetched again for text() and seekBar().
		player = d.current(PlayerActivity.class);
		assertEquals("1001", service.nowPlaying().getContent().contentId);
		assertEquals("01", chapterPlaying());
		assertTrue(service.isPlaying());
		// Resumed at about 2 s, where it was paused after advance(2000), although another title
		// played in between.
		assertEquals(2, position() / 1000);
		assertEquals("0:02", text(R.id.timeText));
	}

	@Test
	public void seekJumpsAndChaptersMoveThroughTheTitle() throws Exception {
		listenTo("1001");

		// dragging the seek bar
		player.onStartTrackingTouch(seekBar());
		seekBar().setProgress(4000);
		player.onStopTrackingTouch(seekBar());
		d.settle();
		assertEquals(4, position() / 1000);
		assertEquals("0:04", text(R.id.timeText));

		d.tap(R.id.rewindbutton); // back 30 s stops at the chapter's start
		assertEquals(0, position() / 1000);
		assertEquals("0:00", text(R.id.timeText));

		d.advance(3500);
		d.tap(R.id.prevbutton); // past 2 s: the chapter restarts
		assertEquals(0, position() / 1000);
		assertEquals("01", chapterPlaying());

		d.tap(R.id.nextbutton);
		assertEquals("02", chapterPlaying());
		assertTrue(d.visibleTexts().contains("Chapter 2"));
		// One second into chapter 2 is below the 2 s mark, so the prev tap below goes to chapter 1
		// instead of restarting.
		d.advance(1000);
		d.tap(R.id.prevbutton); // near the start: the chapter before
		assertEquals("01", chapterPlaying());

		d.advance(1000);
		// One second into the 6 s chapter, +30 s would overshoot, so the position stops at the end
		// and chapter 2 starts and keeps playing.
		d.tap(R.id.forwardbutton); // forward 30 s stops at the chapter's end, which moves on
		assertEquals("02", chapterPlaying());
		assertTrue(service.isPlaying());
		assertTrue(d.visibleTexts().contains("Chapter 2"));
		// Chapter 2 lasts 5 s, so 5000 ms of play reaches its end and chapter 3 follows.
		d.advance(5000);
		assertEquals("03", chapterPlaying());
		assertTrue(d.visibleTexts().contains("Chapter 3"));
	}

	@Test
	public void aChapterOrBookmarkPickedInTheDetailsShowsTheChapterThatPlays() throws Exception {
		listenTo("1001");
		d.advance(2000);
		// Saves a bookmark at about 2 s into chapter 1, used below from the bookmarks tab.
		d.tap(PlayerActivity.getBookmarkButton(player)); // a bookmark in chapter 1
		back();

		// Row 2 of the chapters tab, which is tab index 1, is the third chapter: "03", whose 4 s
		// shows as 0:04.
		d.tapRow(d.tab(ContentChaptersFragment.class, 1), 2);
		d.settle();
		player = d.current(PlayerActivity.class);
		assertEquals("03", chapterPlaying());
		assertEquals("Chapter 3", text(R.id.player_chaptertitle));
		assertEquals("0:04", text(R.id.durationText));

		back();
		// Row 0 of the bookmarks tab, tab index 2, is the bookmark saved above, so chapter 01
		// plays.
		d.tapRow(d.tab(BookmarksFragment.class, 2), 0);
		d.settle();
		player = d.current(PlayerActivity.class);
		assertEquals("01", chapterPlaying());
		d.advance(3000);
		assertEquals("Chapter 1", text(R.id.player_chaptertitle));
		assertEquals("0:06", text(R.id.durationText));
	}

	@Test
	public void bookmarkTapSavesOneLongPressAsksForItsTitleFirst() throws Exception {
		listenTo("1001");
		d.advance(2000);

		// The expected milliseconds are the seek bar's progress, what the screen shows, not the
		// MediaPlayer's position.
		String shown = Integer.toString(seekBar().getProgress());
		d.tap(PlayerActivity.getBookmarkButton(player));
		assertEquals("Bookmark Added", ShadowToast.getTextOfLatestToast());

		// The long press pauses playback while the title dialog is open; OK is expected to resume
		// it.
		d.longPress(PlayerActivity.getBookmarkButton(player));
		assertFalse(service.isPlaying());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext_title)).setText("The storm");
		((EditText) dialog.findViewById(R.id.edittext_description)).setText("where the lamp fails");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();

		assertTrue(service.isPlaying());
		List<Bookmark> bookmarks = bookmarks("1001");
		// Rows come in _id order, so the tap's bookmark, with its default title and description,
		// comes first and the dialog's second; both carry the shown position.
		assertEquals(2, bookmarks.size());
		assertEquals("Bookmark", bookmarks.get(0).title);
		assertEquals("N/A", bookmarks.get(0).desc);
		assertEquals("01", bookmarks.get(0).chapterNumber);
		assertEquals(shown, bookmarks.get(0).milliseconds);
		assertEquals("The storm", bookmarks.get(1).title);
		assertEquals("where the lamp fails", bookmarks.get(1).desc);
		assertEquals(shown, bookmarks.get(1).milliseconds);
	}

	@Test
	public void sleepTimerStopsPlaybackAfterMinutesOrAtTheEndOfTheChapter() throws Exception {
		listenTo("1001");

		// five minutes: the time left counts down, paused or playing, and playback stops then
		setSleepTimer(R.string.dialog_sleep_5);
		assertTrue(service.isPlaying());
		// Paused right away; the countdown must keep running anyway.
		d.tap(R.id.pausebutton);
		d.advance(2000);
		// Five minutes less 2 s leaves 4:58, which shows as whole minutes, "04 min".
		assertEquals("Zzz in 04 min", text(R.id.sleepText));
		// the clock runs a little ahead while the screen redraws, so the last seconds are read off it
		while (text(R.id.sleepText).endsWith("min")) {
			// Steps of 20 s until the text switches from minutes to a seconds count.
			d.advance(20000);
		}
		// Every non-digit is stripped from the text to get the seconds left. If it reads 45, the
		// clock moves 41 s, leaving 4 s on the timer.
		d.advance((Integer.parseInt(text(R.id.sleepText).replaceAll("\\D", "")) - 4) * 1000);
		d.tap(R.id.pausebutton); // play
		d.advance(1000);
		assertTrue(service.isPlaying());
		// One second plus four more passes the 4 s that were left, so the timer has fired; 5 s of
		// play still lies inside chapter 1's 6 s.
		d.advance(4000);
		assertFalse(service.isPlaying());
		assertEquals("01", chapterPlaying());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.sleepText).getVisibility());

		// the end of the chapter
		d.tap(R.id.pausebutton); // play
		setSleepTimer(R.string.dialog_sleep_eoc);
		assertTrue(service.isPlaying());
		// Play resumes near 5 s into chapter 1, so 6000 ms is enough to reach its end. The timer
		// then stops playback, with chapter 2 shown but not playing.
		d.advance(6000);
		assertFalse(service.isPlaying());
		assertTrue(d.visibleTexts().contains("Chapter 2"));

		// cancelled, the timer lets the next chapter's end move on
		d.tap(R.id.pausebutton); // play
		d.advance(1000);
		setSleepTimer(R.string.dialog_sleep_eoc);
		// Choosing the sleep menu again, with no dialog handled here, is expected to cancel the
		// end-of-chapter timer.
		d.menu(d.app.getString(R.string.menu_sleep));
		// One second of chapter 2's 5 s already played, so 5000 ms passes its end and chapter 3
		// plays on.
		d.advance(5000);
		assertEquals("03", chapterPlaying());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anUnpluggedHeadsetAndARingingPhonePausePlayback() throws Exception {
		listenTo("1001");
		d.advance(1000);

		// A headset-plug broadcast with state 0 is the unplugged case.
		d.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		d.settle();
		assertFalse(service.isPlaying());
		// Pausing on unplug also saves the last location at the paused position.
		assertEquals(Integer.toString(position()), library().getLastLocation("1001").milliseconds);

		d.tap(R.id.pausebutton); // play
		TelephonyManager phone = (TelephonyManager) d.app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback; returning to idle is expected to resume it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		d.settle();
		assertFalse(service.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		d.settle();
		assertTrue(service.isPlaying());
	}

	@Test
	public void aChapterNotYetDownloadedIsAwaited() throws Exception {
		// Builds the device itself instead of calling listenTo, because here the download must be
		// held part-way.
		d = new Device();
		d.launch();
		d.signIn("alice", "alice123");
		open("1001");
		// Registered before the checkout tap so that it sees the title turn DOWNLOADING.
		DownloadHold hold = new DownloadHold("1001");
		d.current().findViewById(R.id.playButton).performClick(); // Check out
		// Play once the screen knows of the download under way (tapped before, it queues the title again)
		d.runUntil(() -> hold.reached.getCount() == 0 && screenText(R.id.playButton).equals(d.app.getString(R.string.playButtonLabel))
				&& ContentDetailsFragment.getContent(d.details()).downloadState == DownloadState.DOWNLOADING);
		d.current().findViewById(R.id.playButton).performClick(); // Play
		// Runs the device until the clock is 1.5 s past now, giving the player time to open while
		// no chapter file exists yet.
		long waitUntil = System.currentTimeMillis() + 1500;
		d.runUntil(() -> System.currentTimeMillis() > waitUntil);
		player = d.current(PlayerActivity.class);
		service = d.service(PlaybackService.class);
		// While the download is held, the player shows the default progress text and the service
		// has nothing playing.
		assertTrue(d.visibleTexts().contains(d.app.getString(R.string.core_progress_default)));
		assertEquals(null, service.nowPlaying());

		// Releasing the latch lets the download thread go on; settle then lets the first chapter
		// start.
		hold.letGo.countDown();
		d.settle();
		assertTrue(service.isPlaying());
		assertEquals("01", chapterPlaying());
	}

	@Test
	public void nextAtTheLastChapterStaysThereAndItsEndStopsPlayback() throws Exception {
		listenTo("1001");
		// Two next taps move through chapters 02 and 03.
		d.tap(R.id.nextbutton);
		d.tap(R.id.nextbutton);
		assertEquals("03", chapterPlaying());

		d.tap(R.id.nextbutton);
		assertEquals("03", chapterPlaying());
		assertTrue(service.isPlaying());
		assertTrue(d.visibleTexts().contains("Chapter 3"));

		// Chapter 3 lasts 4 s, so 4000 ms ends the title: playback stops and the seek bar is
		// disabled.
		d.advance(4000);
		assertFalse(service.isPlaying());
		assertFalse(seekBar().isEnabled());
	}

	/**
	 * The proxy closes the chapter rows it looks up; the chapter's stream, opened as the proxy
	 * opens it, reads on from where it is sought, also back from the chapter's end.
	 */
	@Test
	public void theChapterStreamSeeksBackAndTheProxyClosesItsRows() throws Exception {
		listenTo("1001");
		byte[] audio = server.getCatalogue().chapterAudio("1001", "", "01");
		String source = ReflectionHelpers.getField(shadowOf(PlaybackService.getMediaPlayer(service)).getDataSource(), "dataSource");
		// RowKeeper wraps the provider already registered for CHAPTER_URI and takes its authority,
		// so the proxy's lookups go through it from here on.
		RowKeeper rows = new RowKeeper(ShadowContentResolver.getProvider(CatalistContentProvider.CHAPTER_URI));
		ShadowContentResolver.registerProviderInternal(CatalistContentProvider.AUTHORITY, rows);
		try (InputStream in = new URL(source).openStream()) {
			assertArrayEquals(audio, in.readAllBytes());
		}
		// At least one media_url lookup must have been seen, and each of its cursors must be
		// closed by now.
		assertFalse(rows.cursors.isEmpty());
		for (Cursor cursor : rows.cursors) {
			assertTrue(cursor.isClosed());
		}

		// Opens the chapter stream the way the resolver does, from the path part of the proxy URL.
		CryptoGrowingFileInputStream stream = (CryptoGrowingFileInputStream) new CatalistFileResolver(d.app).getSeekableInputStream(new URL(source).getFile());
		// Reads up to 30000 bytes, fewer if the chapter is shorter, so the seek below goes
		// backwards.
		read(stream, 30000);
		stream.seekTo(500);
		assertArrayEquals(Arrays.copyOfRange(audio, 500, 1500), read(stream, 1000));
		// audio.length is only an upper bound, so this reads to the end; the seek after it goes
		// back from the chapter's end.
		read(stream, audio.length);
		stream.seekTo(10);
		assertArrayEquals(Arrays.copyOfRange(audio, 10, audio.length), read(stream, audio.length));
		stream.close();
	}

	/** Up to n bytes, fewer at the stream's end. */
	private static byte[] read(InputStream in, int n) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		// The size is checked before each read, so no byte past n is taken from the stream and its
		// offset stays at n for the next seek or read.
		while (out.size() < n && (b = in.read()) != -1) {
			out.write(b);
		}
		return out.toByteArray();
	}

	/** The app's library, keeping each cursor of a lookup by media_url (the proxy's). */
	private static class RowKeeper extends ContentProvider {

		/**
		 * Added to under a lock on the list; the test reads it only after the proxy's stream has
		 * been read to the end.
		 */
		final List<Cursor> cursors = new ArrayList<Cursor>();
		private final ContentProvider library;

		RowKeeper(ContentProvider library) {
			this.library = library;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every call is passed on to the wrapped provider; only the cursor is kept.
			Cursor cursor = library.query(uri, projection, selection, args, order);
			// Only a selection of exactly "media_url = ?" counts, so other queries on the library
			// are not recorded.
			if ("media_url = ?".equals(selection)) {
				synchronized (cursors) {
					cursors.add(cursor);
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return library.getType(uri);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return library.insert(uri, values);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return library.delete(uri, selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return library.update(uri, values, selection, args);
		}
	}

	/** Signs in, opens the title, checks it out, lets the download finish and taps Play. */
	private void listenTo(String contentId) throws Exception {
		d = new Device();
		d.launch();
		d.signIn("alice", "alice123");
		open(contentId);
		d.tap(R.id.playButton); // Check out; the download follows
		// The checkout tap must leave the title DOWNLOADED, so the second tap is Play rather than
		// a wait on the download.
		assertEquals(DownloadState.DOWNLOADED, library().getContent(contentId).downloadState);
		d.tap(R.id.playButton); // Play
		// The screen and service that Play leaves current, read by the helpers below.
		player = d.current(PlayerActivity.class);
		service = d.service(PlaybackService.class);
	}

	/** Taps the title in the catalogue's list. */
	private void open(String contentId) {
		ListView list = (ListView) d.current().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (contentId.equals(((CatalistContent) list.getItemAtPosition(i)).contentId)) {
				// The click is made without a view; the item's position and id are enough for the
				// list's listener.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				d.settle();
				return;
			}
		}
		// No item's contentId matched.
		throw new AssertionError("no title " + contentId + " in the list");
	}

	private void back() {
		// Finishing the current activity stands for the back key; settle lets the screen beneath
		// resume.
		d.current().finish();
		d.settle();
	}

	/** Picks the sleep timer's option from the menu's dialog and taps OK. */
	private void setSleepTimer(int option) {
		d.menu(d.app.getString(R.string.menu_sleep));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		RadioGroup options = (RadioGroup) dialog.findViewById(R.id.sleeptimer_options);
		for (int i = 0; i < options.getChildCount(); i++) {
			RadioButton button = (RadioButton) options.getChildAt(i);
			// Options are matched by their label text against the string resource; if none
			// matches, OK is still tapped with whatever was already selected.
			if (button.getText().toString().equals(d.app.getString(option))) {
				button.performClick();
			}
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.settle();
	}

	private ContentUtils library() {
		// A new ContentUtils over the app's context on each call, so reads always go to the
		// current provider.
		return new ContentUtils(d.app);
	}

	private List<Bookmark> bookmarks(String contentId) {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		// last_location = 'false' leaves out the position saved on pause; ordering by _id gives
		// the bookmarks in the order they were saved.
		Cursor cursor = d.app.getContentResolver().query(CatalistContentProvider.BOOKMARK_URI, null, "content_id = ? AND last_location = ?",
				new String[] { contentId, "false" }, "_id");
		while (cursor.moveToNext()) {
			bookmarks.add(library().cursorToBookmark(cursor));
		}
		cursor.close();
		return bookmarks;
	}

	private SeekBar seekBar() {
		return (SeekBar) player.findViewById(R.id.playerseekbar);
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private String screenText(int id) {
		return ((TextView) d.current().findViewById(id)).getText().toString();
	}

	private int position() {
		// Read from the MediaPlayer itself, which runs ahead of the screen's once-a-second
		// updates.
		return PlaybackService.getMediaPlayer(service).getCurrentPosition();
	}

	private String chapterPlaying() {
		// nowPlaying() must be non-null here; the download test checks the null case directly
		// instead.
		return service.nowPlaying().getChapter().chapterNumber;
	}

	/**
	 * Holds a title's download on the download task's own thread as it marks the title
	 * DOWNLOADING, before any chapter's file is made, until the test lets go.
	 */
	private class DownloadHold extends ContentObserver {

		/**
		 * reached is counted down when the download thread is parked; letGo is counted down by the
		 * test to release it.
		 */
		final CountDownLatch reached = new CountDownLatch(1);
		final CountDownLatch letGo = new CountDownLatch(1);
		private final String contentId;

		DownloadHold(String contentId) {
			// With a null Handler, onChange runs on the thread that sends the change, which lets
			// it block the download thread.
			super(null);
			this.contentId = contentId;
			// Descendant URIs are included, so changes to any content row are seen.
			d.app.getContentResolver().registerContentObserver(CatalistContentProvider.CONTENT_URI, true, this);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Only the first change seen on an AsyncTask thread, while the title reads
			// DOWNLOADING, parks the thread; later changes pass through.
			if (Thread.currentThread().getName().startsWith("AsyncTask") && reached.getCount() == 1
					&& library().getContent(contentId).downloadState == DownloadState.DOWNLOADING) {
				reached.countDown();
				try {
					// Bounded to 20 s, so a test that never lets go does not hold the download
					// thread indefinitely.
					letGo.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// the download was cancelled
				}
			}
		}
	}
}
