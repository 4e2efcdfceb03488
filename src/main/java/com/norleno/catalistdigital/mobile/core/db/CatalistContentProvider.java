package com.norleno.catalistdigital.mobile.core.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.db.CatalistDatabaseHelper;

/**
 * The library kept on the device: one URI for each of the four tables of CatalistDatabaseHelper
 * (content, chapter, bookmark, notes). The database file is "catalist.db" in the folder
 * ContentUtils.getDBDir names. Every change notifies its URI, so CursorLoaders reload.
 */
public class CatalistContentProvider extends ContentProvider {

	/**
	 * Must match the android:authorities of the provider element in AndroidManifest.xml.
	 */
	public static final String AUTHORITY = "com.norleno.catalistdigital.mobile.provider";

	/**
	 * Each path is a table name, so renaming a table changes both these URIs and the matcher
	 * entries below.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DatabaseHelper.CONTENT_TABLE);
	public static final Uri CHAPTER_URI = Uri.parse("content://" + AUTHORITY + "/" + DatabaseHelper.CHAPTER_TABLE);
	public static final Uri BOOKMARK_URI = Uri.parse("content://" + AUTHORITY + "/" + DatabaseHelper.BOOKMARK_TABLE);
	public static final Uri NOTE_URI = Uri.parse("content://" + AUTHORITY + "/" + DatabaseHelper.NOTES_TABLE);

	private static final int CONTENT = 1;
	private static final int CHAPTER = 2;
	private static final int BOOKMARK = 3;
	private static final int NOTES = 4;

	/**
	 * A URI added to none of the entries matches as -1, which getTable refuses.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, DatabaseHelper.CONTENT_TABLE, CONTENT);
		uriMatcher.addURI(AUTHORITY, DatabaseHelper.CHAPTER_TABLE, CHAPTER);
		uriMatcher.addURI(AUTHORITY, DatabaseHelper.BOOKMARK_TABLE, BOOKMARK);
		uriMatcher.addURI(AUTHORITY, DatabaseHelper.NOTES_TABLE, NOTES);
	}

	private CatalistDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		// A helper of its own rather than the shared instance, so the file is always the one in
		// this context's db folder. The database itself is opened on first use.
		dbHelper = new CatalistDatabaseHelper(getContext(), ContentUtils.getDBDir(getContext()), "Catalist content");
		return true;
	}

	/**
	 * The table a URI names; any other URI is refused.
	 */
	private static String getTable(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case CONTENT:
			return DatabaseHelper.CONTENT_TABLE;
		case CHAPTER:
			return DatabaseHelper.CHAPTER_TABLE;
		case BOOKMARK:
			return DatabaseHelper.BOOKMARK_TABLE;
		case NOTES:
			return DatabaseHelper.NOTES_TABLE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Every URI is a directory type. No single-row URI is matched.
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + getTable(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = getTable(uri);
		Cursor cursor = dbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the table URI, so a notifyChange on that URI from insert, update or
		// delete makes loaders requery.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * A row that clashes on a unique key (content_id; content_id, chapter_number and part_number)
	 * or on an existing _id replaces the stored row, so an edited note is saved by inserting it
	 * again with its own _id. A row the table refuses (a required column missing) is not stored and
	 * gives null, as SQLiteDatabase.insert does.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getTable(uri);
		long id;
		try {
			// With CONFLICT_REPLACE, a clashing row is deleted and the new one is inserted under a
			// new or the given _id. A failure can also come back as -1 without an exception.
			id = dbHelper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			Log.e("CatalistContentProvider", "Row refused by " + table + ": " + e.getMessage());
			id = -1;
		}
		// Nothing is notified for a row that was not stored, so loaders do not reload without a
		// change.
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = getTable(uri);
		// Selection and arguments go straight to SQLite. A null selection updates every row of the
		// table.
		int count = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = getTable(uri);
		// A null selection deletes every row of the table.
		int count = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
