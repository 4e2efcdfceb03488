package com.norleno.catalistdigital.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.services.AudioDownloadService;
import com.norleno.catalistdigital.mobile.core.tasks.AudioDownloadTask;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.MrCrypto;
import com.norleno.catalistdigital.mobile.util.CatalistFileResolver;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;
import com.norleno.catalistdigital.model.DownloadState;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.RunningServer;

/**
 * Downloads (issue 8), run from the details screen against the server replacement: alice signs
 * in, opens a title and checks it out; the details screen's button then starts the download.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Rule
	public final RunningServer server = new RunningServer();
	private Device d;
	private ContentUtils library;

	@Test
	public void aTitleOnLoanDownloadsEveryChapterStoredEncrypted() throws Exception {
		ContentDetailsFragment details = signInAndOpen("1001");
		// The tap's settle runs the whole download, so its end state is checked straight away.
		d.tap(R.id.playButton); // Check out

		assertEquals(DownloadState.DOWNLOADED, library.getContent("1001").downloadState);
		String mediaPrefix = d.app.getString(R.string.CONTENT_URL);
		int downloaded = 0;
		for (CatalistContentChapter chapter : library.getPlaylist("1001")) {
			byte[] audio = server.getCatalogue().chapterAudio("1001", chapter.partNumber, chapter.chapterNumber);
			byte[] stored = Files.readAllBytes(ContentUtils.getChapterFile(d.app, chapter).toPath());
			assertEquals(DownloadState.DOWNLOADED, chapter.downloadState);
			assertEquals(Integer.toString(audio.length), chapter.fileSize);
			// The stored file is the encrypted form: its length is what MrCrypto(20480) reports
			// for the audio's length.
			assertEquals(new MrCrypto(20480).encryptedSize(audio.length), stored.length);
			// Nor does it start with a RIFF header in the clear.
			assertNotEquals("RIFF", new String(stored, 0, 4, "US-ASCII"));
			InputStream decrypted = (InputStream) new CatalistFileResolver(d.app)
					.getSeekableInputStream(chapter.mediaUrl.substring(mediaPrefix.length()));
			assertArrayEquals(audio, decrypted.readAllBytes());
			// Progress counts stored, encrypted bytes, so the final value is their sum over all
			// chapters.
			downloaded += stored.length;
		}
		// the last progress the screen drew; once downloaded its bar is hidden, and a reload that
		// read the title just before the end may redraw it from the cleared partial size
		assertEquals(downloaded, ContentDetailsFragment.getSavedBundle(details).getInt("message.download.progress"));
	}

	@Test
	public void pauseKeepsThePartialSizeResumeFinishesAndStopAllLeavesNothing() throws Exception {
		ContentDetailsFragment details = signInAndOpen("1001");
		checkOutAndHoldAtSecondChapter(details);

		d.tap(R.id.pauseButton);
		CatalistContent paused = library.getContent("1001");
		// Held at chapter 02, only chapter 01 is stored, so the partial size and the bar both
		// equal that file's length.
		long firstChapter = chapterFile("1001", "01").length();
		assertEquals(DownloadState.DOWNLOAD_PAUSED, paused.downloadState);
		assertEquals(firstChapter, paused.partialDownloadSize);
		assertEquals(firstChapter, progressBar(details).getProgress());
		assertTrue(d.visibleTexts().contains(".1MB / .2MB (40%)"));
		// a connection coming back leaves a paused title to its user
		d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		d.settle();
		assertEquals(DownloadState.DOWNLOAD_PAUSED, library.getContent("1001").downloadState);

		d.tap(R.id.pauseButton); // resume
		assertEquals(DownloadState.DOWNLOADED, library.getContent("1001").downloadState);
		assertEquals(DownloadState.DOWNLOADED, library.getChapter("1001", "", "03").downloadState);

		// logout sends STOP_ALL_DOWNLOADS
		d.current().finish();
		details = open("1004");
		checkOutAndHoldAtSecondChapter(details);
		// Sent straight to the service, as the test does not log out.
		d.app.startService(new Intent(d.app, AudioDownloadService.class).setAction(AudioDownloadService.STOP_ALL_DOWNLOADS));
		d.settle();
		assertEquals(DownloadState.NOT_DOWNLOADED, library.getContent("1004").downloadState);
		assertTrue(AudioDownloadService.curDownloadTasks.isEmpty());
	}

	/** The bar's length is the title's size also where the device writes decimals with a comma. */
	@Test
	public void theBarsLengthIsTheTitlesSizeInACommaDecimalLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is process-wide; the finally restores it for the tests that follow.
		Locale.setDefault(Locale.GERMANY);
		try {
			ContentDetailsFragment details = signInAndOpen("1001");
			checkOutAndHoldAtSecondChapter(details);
			// downloadSize is megabytes written with a point, which Double.parseDouble reads in
			// any locale; 1048576 bytes make one, so "0.25" gives 262144.
			int size = (int) (Double.parseDouble(library.getContent("1001").downloadSize) * 1048576);
			assertEquals(size, progressBar(details).getMax()); // as the download reports it
			d.tap(R.id.pauseButton);
			assertEquals(size, progressBar(details).getMax()); // as the details screen reads it
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aLostConnectionStopsTheDownloadWhichRestartsWhenItComesBack() throws Exception {
		ContentDetailsFragment details = signInAndOpen("1001");
		checkOutAndHoldAtSecondChapter(details);
		ConnectivityManager connectivity = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept to restore the connection below.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// No active network is how the app sees a lost connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		d.settle();
		assertEquals(DownloadState.NOT_DOWNLOADED, library.getContent("1001").downloadState);
		assertTrue(AudioDownloadService.curDownloadTasks.isEmpty());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		d.settle();
		assertEquals(DownloadState.DOWNLOADED, library.getContent("1001").downloadState);
		assertEquals(DownloadState.DOWNLOADED, library.getChapter("1001", "", "03").downloadState);
	}

	@Test
	public void serverRefusalsAndNoNetworkAreShown() throws Exception {
		// a chapter refused: the loan ended elsewhere while the title was downloading
		ContentDetailsFragment details = signInAndOpen("1004");
		SecondChapterHold hold = checkOutAndHoldAtSecondChapter(details);
		// The loan ends at the server while the task is held, so the next chapter request is
		// refused once it goes on.
		checkInOnTheServer("1004");
		hold.letGo.countDown();
		d.settle();
		assertEquals("Title is not checked out", ShadowToast.getTextOfLatestToast());
		assertEquals(DownloadState.NOT_DOWNLOADED, library.getContent("1004").downloadState);
		assertTrue(AudioDownloadService.curDownloadTasks.isEmpty());

		// no network: a paused download resumed offline
		d.current().finish();
		details = open("1001");
		checkOutAndHoldAtSecondChapter(details);
		d.tap(R.id.pauseButton);
		ConnectivityManager connectivity = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Resumed with no network, which the app reports at once.
		d.tap(R.id.pauseButton); // resume
		assertEquals("Unable to download The Lighthouse Keeper. Please check network connection.", ShadowToast.getTextOfLatestToast());

		// the playlist refused: the loan ended elsewhere before the connection came back
		checkInOnTheServer("1001");
		shadowOf(connectivity).setActiveNetworkInfo(network);
		d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		d.settle();
		assertEquals("Status 403 - Title is not checked out", ShadowToast.getTextOfLatestToast());
		assertEquals(DownloadState.NOT_DOWNLOADED, library.getContent("1001").downloadState);
		assertTrue(AudioDownloadService.curDownloadTasks.isEmpty());
	}

	@Test
	public void aRestartWhileADownloadHangsLeavesTheNewDownloadItsTitle() throws Exception {
		// the connection changes while a chapter's read hangs on the old one: the restart starts a
		// new download, and the old read gives up only after the new download has finished
		ContentDetailsFragment details = signInAndOpen("1001");
		SecondChapterHold hold = checkOutAndHoldAtSecondChapter(details);
		// Set before the restart's cancel interrupts the held thread, so the hold outlasts it.
		hold.throughCancel = true;
		d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// runUntil, not settle, because the held thread counts as busy; it waits until the new
		// download has finished and left no task.
		d.runUntil(() -> library.getContent("1001").downloadState == DownloadState.DOWNLOADED
				&& AudioDownloadService.curDownloadTasks.isEmpty());
		// Let go only now, so the old read gives up after the new download is done.
		hold.letGo.countDown();
		d.settle();
		assertEquals(DownloadState.DOWNLOADED, library.getContent("1001").downloadState);
		assertEquals(DownloadState.DOWNLOADED, library.getChapter("1001", "", "02").downloadState);
	}

	@Test
	public void aChapterThatCannotBeSavedAndATaskStartedOfflineReportTheirError() throws Exception {
		signInAndOpen("1001");
		// a folder stands where the first chapter's file goes
		assertTrue(new File(chapterFile("1001", "01"), "left").mkdirs());
		d.tap(R.id.playButton); // Check out
		assertEquals("Error saving audio file. Please check filesystem.", ShadowToast.getTextOfLatestToast());
		assertEquals(DownloadState.NOT_DOWNLOADED, library.getContent("1001").downloadState);
		assertTrue(AudioDownloadService.curDownloadTasks.isEmpty());

		// the connection is lost after the service has started a task, before the task runs
		ConnectivityManager connectivity = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AudioDownloadService service = d.service(AudioDownloadService.class);
		// Added to the service's table before it runs, as a task the service starts would be.
		AudioDownloadTask task = new AudioDownloadTask(service, LoginActivity.getCachedProfile(d.app).getSessionId(), null, null, null);
		service.addDownloadTask("1001", task);
		task.execute("1001", d.app.getString(R.string.middleware_content), d.app.getString(R.string.buildNumber));
		d.settle();
		assertEquals("Error downloading audio. No network connection.", ShadowToast.getTextOfLatestToast());
		assertTrue(AudioDownloadService.curDownloadTasks.isEmpty());
	}

	@Test
	public void theServiceStopsOnlyWhenNoRequestWaitsAndEndsItsThread() throws Exception {
		signInAndOpen("1001");
		AudioDownloadService service = d.service(AudioDownloadService.class);
		ConnectivityManager connectivity = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// the last download's completion (start 2) is handled while a request to queue another
		// title (start 3) waits on the service's thread
		service.addDownloadTask("1001", new AudioDownloadTask(service, null, null, null, null));
		CountDownLatch busy = new CountDownLatch(1);
		((Handler) ReflectionHelpers.getField(service, "handler")).post(() -> {
			try {
				busy.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		service.onStartCommand(new Intent(AudioDownloadService.DOWNLOAD_COMPLETE).putExtra("content.id", "1001"), 0, 2);
		service.onStartCommand(new Intent(AudioDownloadService.QUEUE_DOWNLOAD).putExtra("content.id", "1002")
				.putExtra("session.id", LoginActivity.getCachedProfile(d.app).getSessionId()), 0, 3);
		busy.countDown();
		d.settle();
		// the system stops a service on stopSelf() or on stopSelf of its latest start id
		ShadowService stops = shadowOf(service);
		// stopSelf(2) is allowed, as start 3 came later; stopSelf() or stopSelf(3) would end the
		// service with the queued request still pending.
		assertFalse(stops.isStoppedBySelf() && (stops.getStopSelfId() == 0 || stops.getStopSelfId() == 3));

		// a service the system destroys (each batch of downloads has one) ends its thread
		ServiceController<AudioDownloadService> another = Robolectric.buildService(AudioDownloadService.class).create();
		Thread worker = ReflectionHelpers.getField(another.get(), "workerThread");
		another.destroy();
		// Joined for at most 5 s, so a thread that does not end fails the assert instead of
		// hanging.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	private ContentDetailsFragment signInAndOpen(String contentId) throws Exception {
		// Each test builds its own device, after the rule's server is running.
		d = new Device();
		library = new ContentUtils(d.app);
		d.launch();
		d.signIn("alice", "alice123");
		return open(contentId);
	}

	/** Taps the title in the catalogue's list and returns the details screen's details tab. */
	private ContentDetailsFragment open(String contentId) {
		d.settle();
		ListView list = (ListView) d.current().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by content id, not by position.
			if (contentId.equals(((CatalistContent) list.getItemAtPosition(i)).contentId)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				d.settle();
				return d.details();
			}
		}
		throw new AssertionError("title " + contentId + " not opened");
	}

	/** Taps Check out and lets the download run until it is held at the second chapter. */
	private SecondChapterHold checkOutAndHoldAtSecondChapter(ContentDetailsFragment details) {
		String contentId = ContentDetailsFragment.getContent(details).contentId;
		SecondChapterHold hold = new SecondChapterHold(contentId);
		// performClick rather than d.tap: tap settles, and settle counts the held task thread as
		// busy until its 30 s deadline.
		d.current().findViewById(R.id.playButton).performClick();
		// Both must hold: the task is held at chapter 02 and the screen has seen DOWNLOADING.
		d.runUntil(() -> hold.reached.getCount() == 0
				&& ContentDetailsFragment.getContent(details).downloadState == DownloadState.DOWNLOADING);
		return hold;
	}

	/** Returns the loan at the server, as another device of alice's would. */
	private void checkInOnTheServer(String contentId) {
		JsonObject request = new JsonObject();
		request.addProperty("sessionId", LoginActivity.getCachedProfile(d.app).getSessionId());
		request.addProperty("contentId", contentId);
		server.getCatalogue().checkin(request);
	}

	private File chapterFile(String contentId, String chapterNumber) throws Exception {
		return ContentUtils.getChapterFile(d.app, library.getChapter(contentId, "", chapterNumber));
	}

	private static ProgressBar progressBar(ContentDetailsFragment details) {
		return ContentDetailsFragment.getDownloadProgressBar(details);
	}

	/**
	 * Holds a title's download on the download task's own thread as the task starts the second
	 * chapter (marks it DOWNLOADING), so the test acts while the download is mid-way. The hold
	 * ends when a cancel interrupts the task (pause, stop, lost connection) or the test lets go.
	 */
	private class SecondChapterHold extends ContentObserver {

		final CountDownLatch reached = new CountDownLatch(1);
		final CountDownLatch letGo = new CountDownLatch(1);
		private final AtomicBoolean armed = new AtomicBoolean(true);
		/** The hold lasts through a cancel, as a read on a lost connection does. */
		volatile boolean throughCancel;
		private final String contentId;

		SecondChapterHold(String contentId) {
			// With no handler, onChange runs on the thread that changed the table, which lets
			// hold() block the download task itself.
			super(null);
			this.contentId = contentId;
			// Descendants are included, so a change to any single chapter's URI is seen.
			d.app.getContentResolver().registerContentObserver(CatalistContentProvider.CHAPTER_URI, true, this);
		}

		@Override
		public void onChange(boolean selfChange) {
			// called on the thread that changed the chapter table
			if (Thread.currentThread().getName().startsWith("AsyncTask")
					&& library.getChapter(contentId, "", "02").downloadState == DownloadState.DOWNLOADING
					&& armed.compareAndSet(true, false)) {
				reached.countDown();
				hold();
			}
		}

		private void hold() {
			try {
				// Bounded at 20 s, so a test that never lets go ends instead of hanging.
				letGo.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// the task was cancelled; it sees so at its next check
				if (throughCancel) {
					// Waits again, with a fresh 20 s, after each interrupt.
					hold();
				}
			}
		}
	}
}
