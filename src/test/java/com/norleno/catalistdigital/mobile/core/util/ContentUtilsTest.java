/*
 * Checks ContentUtils and CatalistContentProvider directly against Robolectric's application, with
 * no server or device. Titles are built in memory by title(), stored through createContent, and
 * read back through provider queries or ContentUtils getters. setUp gives each test a resolver and
 * a ContentUtils over the same application, so rows written through either one are seen by the
 * other. Each test covers one stored behaviour, from list selections to what archiving or
 * relisting keeps.
 */
package com.norleno.catalistdigital.mobile.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norleno.catalistdigital.mobile.NotesFragment;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.model.Bookmark;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;
import com.norleno.catalistdigital.model.DownloadState;
import com.norleno.catalistdigital.model.LicenseStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentUtilsTest {

	private ContentResolver resolver;
	private ContentUtils contentUtils;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		contentUtils = new ContentUtils(RuntimeEnvironment.getApplication());
	}

	/**
	 * Fixed authors, narrator and download size. Each chapter number becomes a chapter whose media
	 * URL is made from the id and number, with duration "60000" and fileSize "1000".
	 */
	private static CatalistContent title(String contentId, String title, String runtime, int total, int inUse, LicenseStatus status, String... chapterNumbers) {
		CatalistContent content = new CatalistContent();
		content.contentId = contentId;
		content.title = title;
		content.author = new ArrayList<String>(Arrays.asList("Ann Smith", "Bo Li"));
		content.narrator = new ArrayList<String>(Arrays.asList("Cy Doe"));
		content.runtime = runtime;
		content.downloadSize = "12.5";
		content.totalLicenses = total;
		content.licensesInUse = inUse;
		content.licenseStatus = status;
		for (String number : chapterNumbers) {
			CatalistContentChapter chapter = new CatalistContentChapter();
			chapter.chapterNumber = number;
			chapter.mediaUrl = "http://127.0.0.1:18080/media/" + contentId + "/" + number;
			chapter.duration = "60000";
			chapter.fileSize = "1000";
			content.chapters.add(chapter);
		}
		return content;
	}

	private List<String> titles(String selection) {
		List<String> titles = new ArrayList<String>();
		// Sorted by the stored milliseconds, the runtime in ms, so shorter titles come first.
		Cursor cursor = resolver.query(CatalistContentProvider.CONTENT_URI, null, selection, null, "milliseconds ASC");
		while (cursor.moveToNext()) {
			titles.add(cursor.getString(cursor.getColumnIndex("title")));
		}
		cursor.close();
		return titles;
	}

	/** Job: a title from the server's list is stored with its chapters and read back whole. */
	@Test
	public void createdTitleReadsBackWholeWithPlaylistInOrder() {
		// Chapters are given out of order, "2", "10", "1", to test the playlist's ordering.
		contentUtils.createContent(title("c1", "Dune", "1:02:03", 3, 1, LicenseStatus.NOT_IN_USE, "2", "10", "1"));

		Cursor cursor = resolver.query(CatalistContentProvider.CONTENT_URI, null, "content_id = ?", new String[] { "c1" }, null);
		assertTrue(cursor.moveToFirst());
		// "1:02:03" is 3600 + 120 + 3 = 3723 s, stored as 3723000 ms.
		assertEquals(3723000L, cursor.getLong(cursor.getColumnIndex("milliseconds")));
		CatalistContent stored = contentUtils.cursorToCatalistContent(cursor);
		cursor.close();
		assertEquals("Dune", stored.title);
		assertEquals(Arrays.asList("Ann Smith", "Bo Li"), stored.author);
		assertEquals(Arrays.asList("Cy Doe"), stored.narrator);
		assertEquals(LicenseStatus.NOT_IN_USE, stored.licenseStatus);
		assertEquals(DownloadState.NOT_DOWNLOADED, stored.downloadState);
		assertEquals(1, stored.licensesInUse);
		assertEquals(3, stored.totalLicenses);

		Cursor chapters = resolver.query(CatalistContentProvider.CHAPTER_URI, null, "content_id = ?", new String[] { "c1" }, null);
		assertEquals(3, chapters.getCount());
		chapters.close();
		List<String> order = new ArrayList<String>();
		for (CatalistContentChapter chapter : contentUtils.getPlaylist("c1")) {
			order.add(chapter.chapterNumber);
		}
		// The order is numeric: as text it would be "1", "10", "2".
		assertEquals(Arrays.asList("1", "2", "10"), order);
		// Three chapters of fileSize 1000 make 3000; the title's own download size of "12.5" plays
		// no part.
		assertEquals(Integer.valueOf(3000), contentUtils.getDownloadSize("c1"));
	}

	/** ContentListFragment's selections: my list, hide unavailable, and search with it. */
	@Test
	public void listSelectionsReturnTheRightTitles() {
		contentUtils.createContent(title("a", "Mine", "1:00", 1, 1, LicenseStatus.IN_USE));
		contentUtils.createContent(title("b", "All out", "2:00", 1, 1, LicenseStatus.NOT_IN_USE));
		contentUtils.createContent(title("c", "Free", "3:00", 2, 0, LicenseStatus.NOT_IN_USE));

		String checkedOut = "(license_status = 'IN_USE')";
		String available = "((license_status = 'IN_USE') OR (licenses_in_use < total_licenses))";
		// Only "a" is IN_USE.
		assertEquals(Arrays.asList("Mine"), titles(checkedOut));
		// "a" is IN_USE and "c" has 0 of 2 in use; "b" has 1 of 1 in use, so it drops out.
		// Ascending runtime puts 1:00 before 3:00.
		assertEquals(Arrays.asList("Mine", "Free"), titles(available));

		// Every title has "Ann Smith" as an author, and SQLite's LIKE ignores ASCII case, so the
		// search matches all three; the availability clause then leaves two.
		Cursor found = resolver.query(CatalistContentProvider.CONTENT_URI, null,
				"(title like ? OR author like ? OR subtitle like ?) AND " + available,
				new String[] { "%smith%", "%smith%", "%smith%" }, "milliseconds DESC");
		assertEquals(2, found.getCount());
		found.moveToFirst();
		// Descending runtime puts "Free" (3:00) before "Mine" (1:00).
		assertEquals("Free", found.getString(found.getColumnIndex("title")));
		found.close();
	}

	@Test
	public void lastLocationIsTheNewestSavedPosition() {
		// Each row is date, last_location, milliseconds. The date-3000 row is newer but is a
		// bookmark, so the newest last location is the date-2000 row at 5000 ms.
		String[][] rows = { { "2000", "true", "5000" }, { "3000", "false", "7000" }, { "1000", "true", "9000" } };
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("content_id", "c1");
			values.put("part_number", "");
			values.put("chapter_number", "2");
			values.put("date", row[0]);
			values.put("last_location", row[1]);
			values.put("milliseconds", row[2]);
			resolver.insert(CatalistContentProvider.BOOKMARK_URI, values);
		}

		Bookmark last = contentUtils.getLastLocation("c1");
		assertEquals("5000", last.milliseconds);
		assertEquals("2", last.chapterNumber);
		// A title with no saved rows gives null.
		assertNull(contentUtils.getLastLocation("other"));
	}

	/** Editing a note in the notes tab saves it over its own row. */
	@Test
	public void editedNoteReplacesItsRow() throws Exception {
		// Inserted straight through the provider; the fragment below only edits it.
		ContentValues values = new ContentValues();
		values.put("content_id", "c1");
		values.put("note_text", "first");
		resolver.insert(CatalistContentProvider.NOTE_URI, values);

		// An activity to host the fragment, added to the window's content view.
		SherlockFragmentActivity activity = Robolectric.setupActivity(SherlockFragmentActivity.class);
		NotesFragment fragment = new NotesFragment();
		Bundle args = new Bundle();
		args.putString("content.id", "c1");
		fragment.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// The notes loader queries on a background thread and delivers on the main looper.
		for (int i = 0; i < 250 && fragment.getListAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		fragment.onListItemClick(fragment.getListView(), null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(0)).setText("second");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Cursor notes = resolver.query(CatalistContentProvider.NOTE_URI, null, null, null, null);
		// Still one row, so saving the edit updated the note rather than inserting a second one.
		assertEquals(1, notes.getCount());
		notes.moveToFirst();
		assertEquals("second", contentUtils.cursorToNote(notes).getNote());
		notes.close();
	}

	/** Check in / expiry: the title stays, its loan is returned and its audio is gone. */
	@Test
	public void archivedTitleKeepsItsRowWithoutLoanOrAudio() throws Exception {
		// One chapter, "1", checked out, with 1 of 2 licenses in use.
		contentUtils.createContent(title("c1", "Dune", "1:00", 2, 1, LicenseStatus.IN_USE, "1"));
		ContentValues loan = new ContentValues();
		loan.put("expiration_date", "2030-01-01T12:00:00");
		loan.put("download_state", DownloadState.DOWNLOADED.name());
		contentUtils.updateContent("c1", loan);
		// A chapter file of 3 bytes in the title's directory, so its removal can be checked.
		ContentUtils.createContentDirectory(RuntimeEnvironment.getApplication(), "c1");
		File audio = ContentUtils.getChapterFile(RuntimeEnvironment.getApplication(), contentUtils.getChapter("c1", "", "1"));
		Files.write(audio.toPath(), new byte[] { 1, 2, 3 });

		contentUtils.archiveContent("c1", true);

		CatalistContent archived = contentUtils.getContent("c1");
		assertEquals(LicenseStatus.NOT_IN_USE, archived.licenseStatus);
		assertEquals(0, archived.licensesInUse);
		assertNull(archived.expirationDate);
		assertEquals(DownloadState.NOT_DOWNLOADED, archived.downloadState);
		assertEquals(DownloadState.NOT_DOWNLOADED, contentUtils.getChapter("c1", "", "1").downloadState);
		// The chapter file's parent, the title's directory, must be gone entirely.
		assertFalse(audio.getParentFile().exists());
	}

	/** An updated listing of a held title refreshes the catalogue but keeps the loan and download. */
	@Test
	public void relistedTitleKeepsLoanAndDownload() {
		// Held and downloaded before the relisting, with a key on its chapter.
		contentUtils.createContent(title("c1", "Dune", "1:00", 2, 1, LicenseStatus.IN_USE, "1"));
		ContentValues state = new ContentValues();
		state.put("download_state", DownloadState.DOWNLOADED.name());
		contentUtils.updateContent("c1", state);
		ContentValues chapterState = new ContentValues();
		chapterState.put("download_state", DownloadState.DOWNLOADED.name());
		chapterState.put("key", "k1");
		contentUtils.updateChapter("c1", "", "1", chapterState);

		// The new listing says NOT_IN_USE with 3 total and 2 in use, as the catalogue would send
		// it.
		contentUtils.createContent(title("c1", "Dune (new edition)", "1:00", 3, 2, LicenseStatus.NOT_IN_USE, "1"));

		CatalistContent held = contentUtils.getContent("c1");
		// Catalogue fields such as the title and license total take the new values.
		assertEquals("Dune (new edition)", held.title);
		assertEquals(3, held.totalLicenses);
		// The loan's status and the download states stay as they were held, and so does the
		// chapter's key.
		assertEquals(LicenseStatus.IN_USE, held.licenseStatus);
		assertEquals(DownloadState.DOWNLOADED, held.downloadState);
		CatalistContentChapter chapter = contentUtils.getChapter("c1", "", "1");
		assertEquals(DownloadState.DOWNLOADED, chapter.downloadState);
		assertEquals("k1", chapter.key);
	}
}
