package com.norleno.catalistdigital.mobile.core.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;

import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.exceptions.CatalistException;
import com.norleno.catalistdigital.model.Bookmark;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;
import com.norleno.catalistdigital.model.DownloadState;
import com.norleno.catalistdigital.model.LicenseStatus;
import com.norleno.catalistdigital.model.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes the library kept on the device, always through CatalistContentProvider so the
 * lists reload, and keeps the chapter audio files: one folder per content id under the "audio"
 * folder of the app's external files dir.
 */
public class ContentUtils {

	/**
	 * Authors and narrators are lists in the model and one text column each in the table, joined
	 * the way the screens show them ("A, B").
	 */
	private static final String LIST_SEPARATOR = ", ";

	/**
	 * Null when built with the no-argument constructor; every method that queries or deletes media
	 * needs it.
	 */
	private Context context;

	private ContentResolver resolver;

	public ContentUtils(Context context) {
		this.context = context;
		this.resolver = context.getContentResolver();
	}

	/**
	 * Without a context only the cursorTo* conversions can be used.
	 */
	public ContentUtils() {
		
	}

	/**
	 * The folder, ending in '/', that holds the database file "catalist.db".
	 */
	public static String getDBDir(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/db/";
	}

	/**
	 * Milliseconds as the clock text the player and lists show: "M:SS" under an hour, "H:MM:SS"
	 * from an hour on. Example: 65000 gives "1:05", 3723000 gives "1:02:03".
	 */
	public static String getTimeString(long milliseconds) {
		// Partial seconds are dropped, so 1999 ms shows as "0:01".
		long totalSeconds = milliseconds / DateUtils.SECOND_IN_MILLIS;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * Strips every leading '0', so "007" becomes "7" and "000" becomes "".
	 */
	public static String stripLeadingZeros(String number) {
		String result = number;
		// A null number throws here, and allZeros inherits that.
		while (result.startsWith("0")) {
			result = result.substring(1);
		}
		return result;
	}

	/**
	 * True for a number made only of zeros, and for an empty one.
	 */
	public static boolean allZeros(String number) {
		return stripLeadingZeros(number).length() == 0;
	}

	/**
	 * The "audio" folder under the app's external files dir.
	 */
	private static File getAudioDir(Context context) throws CatalistException {
		File filesDir = context.getExternalFilesDir(null);
		if (filesDir == null) {
			throw new CatalistException("External storage not available.");
		}
		return new File(filesDir, "audio");
	}

	/**
	 * A chapter's audio file: audio/&lt;content id&gt;/&lt;chapter id&gt;. The file may not exist yet.
	 */
	public static File getChapterFile(Context context, CatalistContentChapter chapter) throws CatalistException {
		if (chapter == null || chapter.contentId == null) {
			throw new CatalistException("No chapter to find a file for.");
		}
		return new File(new File(getAudioDir(context), chapter.contentId), chapter.getChapterId());
	}

	/**
	 * Makes the folder that holds a title's chapter files.
	 */
	public static void createContentDirectory(Context context, String contentId) throws CatalistException {
		File contentDir = new File(getAudioDir(context), contentId);
		// mkdirs returns false for a folder that already exists, so isDirectory is checked first
		// to keep that from counting as a failure.
		if (!contentDir.isDirectory() && !contentDir.mkdirs()) {
			throw new CatalistException("Unable to create directory " + contentDir.getAbsolutePath());
		}
	}

	/**
	 * Deletes a title's audio folder and every chapter file in it.
	 */
	public static void deleteMedia(Context context, CatalistContent content) throws CatalistException {
		deleteFile(new File(getAudioDir(context), content.contentId));
	}

	/**
	 * Deletes the audio of every title.
	 */
	public static void deleteAllMedia(Context context) throws CatalistException {
		deleteFile(getAudioDir(context));
	}

	private static void deleteFile(File file) throws CatalistException {
		// listFiles gives null for a plain file or a missing path, so recursion stops there.
		// Children go first because a folder is only deleted once it is empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// A path that never existed is not an error.
		if (file.exists() && !file.delete()) {
			throw new CatalistException("Unable to delete " + file.getAbsolutePath());
		}
	}

	/**
	 * The stored title with this content id, without its chapters, or null.
	 */
	public CatalistContent getContent(String contentId) {
		CatalistContent content = null;
		// Only the first matching row is read.
		Cursor cursor = resolver.query(CatalistContentProvider.CONTENT_URI, null, "content_id = ?", new String[] { contentId }, null);
		if (cursor.moveToFirst()) {
			content = cursorToCatalistContent(cursor);
		}
		cursor.close();
		return content;
	}

	/**
	 * A chapter by content id, part and chapter number, or null. A null part is the empty part
	 * the chapters are stored with.
	 */
	public CatalistContentChapter getChapter(String contentId, String partNumber, String chapterNumber) {
		CatalistContentChapter chapter = null;
		Cursor cursor = resolver.query(CatalistContentProvider.CHAPTER_URI, null, "content_id = ? AND part_number = ? AND chapter_number = ?",
				chapterArgs(contentId, partNumber, chapterNumber), null);
		if (cursor.moveToFirst()) {
			chapter = cursorToCatalistContentChapter(cursor);
		}
		cursor.close();
		return chapter;
	}

	private static String[] chapterArgs(String contentId, String partNumber, String chapterNumber) {
		// A null part becomes "", the value createContent stores for chapters without a part, so
		// the "= ?" match can find them.
		return new String[] { contentId, partNumber == null ? "" : partNumber, chapterNumber };
	}

	/**
	 * A title's chapters in part and chapter order; numbers are compared as numbers, so "10"
	 * comes after "9".
	 */
	public List<CatalistContentChapter> getPlaylist(String contentId) {
		ArrayList<CatalistContentChapter> playlist = new ArrayList<CatalistContentChapter>();
		// The cast sorts "9" before "10". The plain text column breaks ties among values that cast
		// alike, such as "" and other non-numeric parts, which all cast to 0.
		Cursor cursor = resolver.query(CatalistContentProvider.CHAPTER_URI, null, "content_id = ?", new String[] { contentId },
				"CAST(part_number AS INTEGER), part_number, CAST(chapter_number AS INTEGER), chapter_number");
		while (cursor.moveToNext()) {
			playlist.add(cursorToCatalistContentChapter(cursor));
		}
		cursor.close();
		return playlist;
	}

	/**
	 * The newest bookmark saved as the title's last listening position, or null.
	 */
	public Bookmark getLastLocation(String contentId) {
		Bookmark bookmark = null;
		// last_location is stored as the text "true". When dates are equal, _id DESC picks the row
		// inserted last.
		Cursor cursor = resolver.query(CatalistContentProvider.BOOKMARK_URI, null, "content_id = ? AND last_location = ?",
				new String[] { contentId, "true" }, "CAST(date AS INTEGER) DESC, _id DESC");
		if (cursor.moveToFirst()) {
			bookmark = cursorToBookmark(cursor);
		}
		cursor.close();
		return bookmark;
	}

	/**
	 * The bytes of a whole title: the sum of its chapters' file sizes.
	 */
	public Integer getDownloadSize(String contentId) {
		long size = 0;
		Cursor cursor = resolver.query(CatalistContentProvider.CHAPTER_URI, new String[] { "file_size" }, "content_id = ?",
				new String[] { contentId }, null);
		while (cursor.moveToNext()) {
			// Null or empty sizes count as 0. Any other non-numeric text throws
			// NumberFormatException.
			size += parseSize(cursor.getString(0));
		}
		cursor.close();
		return Integer.valueOf((int) size);
	}

	/**
	 * The bytes of one chapter's audio, 0 when not known.
	 */
	public int getChapterSize(String contentId, String partNumber, String chapterNumber) {
		CatalistContentChapter chapter = getChapter(contentId, partNumber, chapterNumber);
		return chapter == null ? 0 : (int) parseSize(chapter.fileSize);
	}

	private static long parseSize(String size) {
		if (size == null || size.length() == 0) {
			return 0;
		}
		return Long.parseLong(size);
	}

	/**
	 * Titles whose download was left running, to be started again: those still DOWNLOADING, and
	 * those stopped mid-chapter, as a lost connection stops them (the task's cancel marks the title
	 * NOT_DOWNLOADED but leaves the chapter it was writing DOWNLOADING). Paused titles wait for
	 * their user.
	 */
	public List<CatalistContent> getCurrentDownloads() {
		ArrayList<CatalistContent> downloads = new ArrayList<CatalistContent>();
		// The three arguments bind in the order of the three '?' placeholders.
		Cursor cursor = resolver.query(CatalistContentProvider.CONTENT_URI, null,
				"download_state = ? OR (download_state = ? AND content_id IN (SELECT content_id FROM chapter WHERE download_state = ?))",
				new String[] { DownloadState.DOWNLOADING.name(), DownloadState.NOT_DOWNLOADED.name(), DownloadState.DOWNLOADING.name() },
				null);
		while (cursor.moveToNext()) {
			downloads.add(cursorToCatalistContent(cursor));
		}
		cursor.close();
		return downloads;
	}

	/**
	 * Whether a title with this content id is stored; a title without an id never counts as
	 * stored.
	 */
	public boolean contentExists(String contentId) {
		if (contentId == null) {
			return false;
		}
		Cursor cursor = resolver.query(CatalistContentProvider.CONTENT_URI, new String[] { "_id" }, "content_id = ?",
				new String[] { contentId }, null);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	/**
	 * Stores a title from the server's list with its chapters. A title the device already holds
	 * takes the catalogue's fields but keeps what the device knows of it: the loan (license status
	 * and expiration date), the download state and progress, and for each chapter still listed its
	 * download state, file, size, key and download date.
	 */
	public void createContent(CatalistContent content) {
		ContentValues values = new ContentValues();
		values.put("content_id", content.contentId);
		values.put("title", content.title);
		values.put("subtitle", content.subTitle);
		values.put("author", joinList(content.author));
		values.put("narrator", joinList(content.narrator));
		values.put("genre", content.genre);
		values.put("description", content.description);
		values.put("runtime", content.runtime);
		values.put("milliseconds", content.getRuntimeInMilliseconds());
		values.put("download_size", content.downloadSize);
		values.put("launch_date", content.launchDate);
		values.put("cover_url", content.coverUrl);
		values.put("total_licenses", content.totalLicenses);
		values.put("licenses_in_use", content.licensesInUse);
		values.put("publisher", content.publisher);
		values.put("grade_level", content.gradeLevel);
		values.put("copyright", content.copyright);
		values.put("publisher_release_date", content.publisherReleaseDate);

		// Held chapters are matched on partNumber + chapterNumber, as built for local_file below.
		// For a held chapter to be found, getChapterId must give the same string.
		HashMap<String, CatalistContentChapter> heldChapters = new HashMap<String, CatalistContentChapter>();
		if (contentExists(content.contentId)) {
			// The update leaves the loan and download columns alone because values does not carry
			// them yet.
			resolver.update(CatalistContentProvider.CONTENT_URI, values, "content_id = ?", new String[] { content.contentId });
			// The held chapters are read before their rows are deleted; reversing the order would
			// lose what the device knows. Chapters the catalogue no longer lists are dropped, but
			// their files on disk stay.
			for (CatalistContentChapter held : getPlaylist(content.contentId)) {
				heldChapters.put(held.getChapterId(), held);
			}
			resolver.delete(CatalistContentProvider.CHAPTER_URI, "content_id = ?", new String[] { content.contentId });
		} else {
			// Only a new row takes these fields from the catalogue, with NOT_IN_USE and
			// NOT_DOWNLOADED as defaults.
			values.put("license_status", (content.licenseStatus == null ? LicenseStatus.NOT_IN_USE : content.licenseStatus).name());
			values.put("expiration_date", content.expirationDate);
			values.put("download_state", (content.downloadState == null ? DownloadState.NOT_DOWNLOADED : content.downloadState).name());
			values.put("partial_download_size", content.partialDownloadSize);
			values.put("actual_download_size", content.actualDownloadSize);
			values.put("in_progress", content.inProgress ? 1 : 0);
			resolver.insert(CatalistContentProvider.CONTENT_URI, values);
		}

		// A title without an id still gets its row written above, but it never gets chapters.
		if (content.contentId == null || content.chapters == null) {
			return;
		}
		for (CatalistContentChapter chapter : content.chapters) {
			String partNumber = chapter.partNumber == null ? "" : chapter.partNumber;
			ContentValues chapterValues = new ContentValues();
			chapterValues.put("content_id", content.contentId);
			chapterValues.put("part_number", partNumber);
			chapterValues.put("chapter_number", chapter.chapterNumber);
			chapterValues.put("media_url", chapter.mediaUrl);
			chapterValues.put("duration", chapter.duration);
			chapterValues.put("local_file", content.contentId + "/" + partNumber + chapter.chapterNumber);
			CatalistContentChapter held = heldChapters.get(partNumber + chapter.chapterNumber);
			if (held != null) {
				// The device's size and key win; the catalogue's are used only where the device
				// has none.
				chapterValues.put("file_size", held.fileSize != null ? held.fileSize : chapter.fileSize);
				chapterValues.put("date_downloaded", held.downloadDate);
				// Never null: getDownloadState reads a missing state as NOT_DOWNLOADED.
				chapterValues.put("download_state", held.downloadState.name());
				chapterValues.put("key", held.key != null ? held.key : chapter.key);
			} else {
				chapterValues.put("file_size", chapter.fileSize);
				chapterValues.put("date_downloaded", chapter.downloadDate);
				chapterValues.put("download_state", (chapter.downloadState == null ? DownloadState.NOT_DOWNLOADED : chapter.downloadState).name());
				chapterValues.put("key", chapter.key);
			}
			resolver.insert(CatalistContentProvider.CHAPTER_URI, chapterValues);
		}
	}

	/**
	 * Writes the given columns of a title's row; nothing is written when no values are given.
	 */
	public void updateContent(String contentId, ContentValues values) {
		// Returns early so the provider is never asked to update with no columns.
		if (values.size() == 0) {
			return;
		}
		resolver.update(CatalistContentProvider.CONTENT_URI, values, "content_id = ?", new String[] { contentId });
	}

	/**
	 * Writes the given columns of one chapter's row.
	 */
	public void updateChapter(String contentId, String partNumber, String chapterNumber, ContentValues values) {
		if (values.size() == 0) {
			return;
		}
		resolver.update(CatalistContentProvider.CHAPTER_URI, values, "content_id = ? AND part_number = ? AND chapter_number = ?",
				chapterArgs(contentId, partNumber, chapterNumber));
	}

	/**
	 * The title stays in the list with its loan returned and nothing downloaded: a loan still in
	 * use is ended (one copy fewer in use), the expiration date cleared, the title and its chapters
	 * marked NOT_DOWNLOADED. With removeAudio its chapter files are deleted as well. Bookmarks and
	 * notes stay.
	 */
	public void archiveContent(String contentId, boolean removeAudio) {
		CatalistContent content = getContent(contentId);
		if (content == null) {
			return;
		}
		ContentValues values = new ContentValues();
		// One copy is taken off only while the loan is IN_USE, and the status becomes NOT_IN_USE
		// below. Archiving twice therefore counts once (3 in use becomes 2, not 1).
		if (content.licenseStatus == LicenseStatus.IN_USE) {
			values.put("licenses_in_use", content.licensesInUse - 1);
		}
		values.put("license_status", LicenseStatus.NOT_IN_USE.name());
		values.putNull("expiration_date");
		values.put("download_state", DownloadState.NOT_DOWNLOADED.name());
		values.put("partial_download_size", 0);
		updateContent(contentId, values);

		// Chapters are reset too. A chapter left DOWNLOADING under a NOT_DOWNLOADED title would be
		// picked up again by getCurrentDownloads.
		ContentValues chapterValues = new ContentValues();
		chapterValues.put("download_state", DownloadState.NOT_DOWNLOADED.name());
		chapterValues.putNull("date_downloaded");
		resolver.update(CatalistContentProvider.CHAPTER_URI, chapterValues, "content_id = ?", new String[] { contentId });

		if (removeAudio) {
			// The rows are already archived at this point, so a failed delete is only logged and
			// leaves the files behind.
			try {
				deleteMedia(context, content);
			} catch (CatalistException e) {
				Log.e("ContentUtils", "Unable to delete audio of " + contentId + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Removes the rows that carry no content id, before the full list is loaded again.
	 */
	public void deleteContentWithoutContentId() {
		// Both a NULL id and an empty one count as missing.
		resolver.delete(CatalistContentProvider.CONTENT_URI, "content_id IS NULL OR content_id = ''", null);
	}

	/**
	 * Empties the library: titles, chapters, bookmarks and notes.
	 */
	public void deleteAllContent() {
		resolver.delete(CatalistContentProvider.CONTENT_URI, null, null);
		resolver.delete(CatalistContentProvider.CHAPTER_URI, null, null);
		resolver.delete(CatalistContentProvider.BOOKMARK_URI, null, null);
		resolver.delete(CatalistContentProvider.NOTE_URI, null, null);
	}

	/**
	 * ["A", "B"] becomes "A, B". A null list stores NULL and an empty list stores "". splitList
	 * reads both back as an empty list, and a name that itself contains ", " comes back as two.
	 */
	private static String joinList(List<String> list) {
		if (list == null) {
			return null;
		}
		StringBuilder joined = new StringBuilder();
		for (String item : list) {
			if (joined.length() > 0) {
				joined.append(LIST_SEPARATOR);
			}
			joined.append(item);
		}
		return joined.toString();
	}

	private static List<String> splitList(String joined) {
		ArrayList<String> list = new ArrayList<String>();
		if (joined != null && joined.length() > 0) {
			// split takes a regular expression; ", " holds no special characters, so it matches
			// literally.
			list.addAll(Arrays.asList(joined.split(LIST_SEPARATOR)));
		}
		return list;
	}

	private static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	private static int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	private static DownloadState getDownloadState(Cursor cursor) {
		String state = getString(cursor, "download_state");
		// A stored name that is not a DownloadState constant throws IllegalArgumentException.
		return state == null ? DownloadState.NOT_DOWNLOADED : DownloadState.valueOf(state);
	}

	/**
	 * The title at the cursor's current row.
	 */
	public CatalistContent cursorToCatalistContent(Cursor cursor) {
		CatalistContent content = new CatalistContent();
		// getColumnIndexOrThrow fails if a column was left out of the projection, so the cursor
		// must come from a query that selects every column (null projection).
		content.databaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		content.contentId = getString(cursor, "content_id");
		content.title = getString(cursor, "title");
		content.subTitle = getString(cursor, "subtitle");
		content.author = splitList(getString(cursor, "author"));
		content.narrator = splitList(getString(cursor, "narrator"));
		content.genre = getString(cursor, "genre");
		content.description = getString(cursor, "description");
		content.runtime = getString(cursor, "runtime");
		content.downloadSize = getString(cursor, "download_size");
		content.launchDate = getString(cursor, "launch_date");
		content.coverUrl = getString(cursor, "cover_url");
		content.downloadState = getDownloadState(cursor);
		content.partialDownloadSize = getInt(cursor, "partial_download_size");
		content.actualDownloadSize = getInt(cursor, "actual_download_size");
		content.inProgress = getInt(cursor, "in_progress") != 0;
		content.totalLicenses = getInt(cursor, "total_licenses");
		content.licensesInUse = getInt(cursor, "licenses_in_use");
		String licenseStatus = getString(cursor, "license_status");
		content.licenseStatus = licenseStatus == null ? LicenseStatus.NOT_IN_USE : LicenseStatus.valueOf(licenseStatus);
		content.expirationDate = getString(cursor, "expiration_date");
		content.publisher = getString(cursor, "publisher");
		content.gradeLevel = getString(cursor, "grade_level");
		content.copyright = getString(cursor, "copyright");
		content.publisherReleaseDate = getString(cursor, "publisher_release_date");
		return content;
	}

	/**
	 * The chapter at the cursor's current row.
	 */
	public CatalistContentChapter cursorToCatalistContentChapter(Cursor cursor) {
		CatalistContentChapter chapter = new CatalistContentChapter();
		chapter.databaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		chapter.contentId = getString(cursor, "content_id");
		chapter.partNumber = getString(cursor, "part_number");
		chapter.chapterNumber = getString(cursor, "chapter_number");
		chapter.mediaUrl = getString(cursor, "media_url");
		chapter.duration = getString(cursor, "duration");
		chapter.localFile = getString(cursor, "local_file");
		chapter.fileSize = getString(cursor, "file_size");
		chapter.downloadDate = getString(cursor, "date_downloaded");
		chapter.downloadState = getDownloadState(cursor);
		chapter.key = getString(cursor, "key");
		return chapter;
	}

	/**
	 * The bookmark at the cursor's current row.
	 */
	public Bookmark cursorToBookmark(Cursor cursor) {
		Bookmark bookmark = new Bookmark();
		bookmark.databaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		bookmark.contentId = getString(cursor, "content_id");
		bookmark.partNumber = getString(cursor, "part_number");
		bookmark.chapterNumber = getString(cursor, "chapter_number");
		bookmark.milliseconds = getString(cursor, "milliseconds");
		bookmark.date = getString(cursor, "date");
		bookmark.lastLocation = getString(cursor, "last_location");
		bookmark.title = getString(cursor, "title");
		bookmark.desc = getString(cursor, "description");
		return bookmark;
	}

	/**
	 * The note at the cursor's current row.
	 */
	public Note cursorToNote(Cursor cursor) {
		Note note = new Note();
		note.setDatabaseId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		note.setContentId(getString(cursor, "content_id"));
		note.setNote(getString(cursor, "note_text"));
		note.setDate(getString(cursor, "date"));
		return note;
	}
}
