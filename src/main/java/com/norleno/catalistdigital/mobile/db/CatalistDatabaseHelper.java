/*
 * Defines the SQLite schema for content items, their chapters, bookmarks and notes, and keeps one
 * shared helper in a static field. getInstance creates the helper on its first call. onCreate
 * builds the four tables. onUpgrade discards the tables with all their rows, rebuilds them through
 * onCreate, and then removes two keys from the default shared preferences.
 */
package com.norleno.catalistdigital.mobile.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norleno.catalistdigital.mobile.core.db.DatabaseHelper;

public class CatalistDatabaseHelper extends DatabaseHelper 
{
	public static final String DESCENDING = "DESC";
	public static final String ASCENDING = "ASC";
	
	public static final String NOTES_TABLE = "notes";
	public static final String COLUMN_NOTE_TEXT = "note_text";
	
	public static final String COLUMN_TOTAL_LICENSES = "total_licenses";
	public static final String COLUMN_LICENSES_IN_USE = "licenses_in_use";
	public static final String COLUMN_LICENSE_STATUS = "license_status";
	
	public static final String COLUMN_LAST_LOCATION = "last_location";

	public static final String COLUMN_IN_PROGRESS = "in_progress";
	
	private static CatalistDatabaseHelper instance;
	
	private Context context;
	
	public CatalistDatabaseHelper(Context context, String dataname, String description) {
		super(context, dataname);
		
		this.context = context;
	}
	
	public CatalistDatabaseHelper(Context context, String dataname, String description, int version) {
		super(context, dataname);
		
		this.context = context;
	}
	
	/**
	 * Synchronized so concurrent first calls create only one helper. After that the arguments are
	 * ignored and the first instance, with its first context, is returned whatever name or version
	 * is passed.
	 */
	public static synchronized CatalistDatabaseHelper getInstance(Context context, String dataname, String description) {
		if(instance == null)
		{
			instance = new CatalistDatabaseHelper(context, dataname, description, DATABASE_VERSION);
		}
		
		return instance;
	}
	public static synchronized CatalistDatabaseHelper getInstance(Context context, String dataname, String description, int version) {
		if(instance == null)
		{
			instance = new CatalistDatabaseHelper(context, dataname, description, version);
		}
		
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping first lets onCreate rebuild a clean schema even when the tables already exist.
		db.execSQL("DROP TABLE IF EXISTS content");
		db.execSQL("DROP TABLE IF EXISTS chapter");
		db.execSQL("DROP TABLE IF EXISTS bookmark");
		db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE);
		
		// content_id is UNIQUE ON CONFLICT REPLACE, so inserting an existing content_id deletes
		// the old row and inserts the new one, which gets a new _id.
		db.execSQL("create table content( "
				+ "_id integer primary key autoincrement, " + 
				"content_id text UNIQUE ON CONFLICT REPLACE, "
				+ "title text, "
				+ "subtitle text, "
				+ "author text, "
				+ "narrator text, "
				+ "genre text, "
				+ "description text, "
				+ "runtime text, "
				+ "download_size real, "
				+ "launch_date text, "

				+ "cover_url text, "
				+ "date_downloaded text, "
				+ "download_state text, "
				+ "partial_download_size integer, "
				+ "actual_download_size integer, "
				+ COLUMN_IN_PROGRESS + " integer not null default 0, "
				+ COLUMN_TOTAL_LICENSES + " integer, "
				+ COLUMN_LICENSES_IN_USE + " integer, "
				+ COLUMN_LICENSE_STATUS + " text, "
				+ "expiration_date text, "
				
				+ "publisher text, "
				+ "grade_level text, "
                + "milliseconds integer, "
				+ "copyright text, "
				+ "publisher_release_date text"
				+ ");");

		// A chapter is unique per content_id, chapter_number and part_number. SQLite treats NULLs
		// as distinct in a UNIQUE constraint, so rows with a null part_number never replace each
		// other.
		db.execSQL("create table chapter( "
				+ "_id integer primary key autoincrement, "
				+ "content_id text not null, "
				+ "part_number text, "
				+ "chapter_number text not null, "
				+ "media_url text not null, "
				+ "duration text not null, "
				+ "local_file text not null, "
				+ "file_size text, "
				+ "date_downloaded text, "
				+ "download_state integer not null default 0, key text, "
				+ "UNIQUE (content_id,chapter_number"
				+ ",part_number) ON CONFLICT REPLACE"
				+ ");");

		// Bookmarks and notes have no unique key, so repeated inserts add new rows rather than
		// replacing old ones.
		db.execSQL("create table bookmark( "
				+ "_id integer primary key autoincrement, "
				+ "content_id text not null, "
				+ "part_number text, "
				+ "chapter_number text not null, "
				+ "milliseconds text not null, "
				+ "date text not null, "
				+ COLUMN_LAST_LOCATION + " text not null, "
				+ "title text, "
				+ "description text"
				+ ");");

		db.execSQL("create table " + NOTES_TABLE + "( "
				+ "_id integer primary key autoincrement, "
				+ "content_id text not null, "
				+ COLUMN_NOTE_TEXT + " text not null, "
				+ "date text"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(CatalistDatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// The upgrade keeps no data: all four tables are dropped and then recreated through
		// onCreate.
		db.execSQL("DROP TABLE IF EXISTS content");
		db.execSQL("DROP TABLE IF EXISTS chapter");
		db.execSQL("DROP TABLE IF EXISTS bookmark");
		db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE);
		onCreate(db);

		// The context saved in the constructor is needed here to reach the default preferences.
		// commit writes the removals synchronously before returning.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("content.data.checked");
		editor.remove("content.data.signature");
		editor.commit();
	}

}
