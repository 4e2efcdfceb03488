/*
 * Defines the SQLite schema for a per-organization database of content items, their chapters,
 * bookmarks and notes, and exposes the table and column names as constants for code that queries
 * it. SQLiteOpenHelper calls onCreate to build all four tables when the file is new, and onUpgrade
 * when the stored version is below DATABASE_VERSION. The upgrade rebuilds only the content and
 * chapter tables inside one transaction by copying rows out of renamed _old tables, then clears
 * two preference keys. getInstance keeps one shared helper, and its stored context is what
 * onUpgrade later uses to reach the default shared preferences.
 */
package com.norleno.catalistdigital.mobile.core.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Handles creation of the database tables
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    // Database version
    public static final Integer DATABASE_VERSION = 2;

    /**
     * The four tables are linked only by matching content_id text; no foreign keys are declared,
     * so removing a content row leaves its chapters, bookmarks and notes in place.
     */
    public static final String CONTENT_TABLE = "content";
    public static final String CHAPTER_TABLE = "chapter";
    public static final String BOOKMARK_TABLE = "bookmark";
    public static final String NOTES_TABLE = "notes";

    // Classification sort constants
    public static final String ASCENDING = "ASC";
    public static final String DESCENDING = "DESC";

    // Common columns
    public static final String COLUMN_ID = "_id";
    /**
     * content_id is text in every table and UNIQUE only in the content table, so each item appears
     * once there while the other tables may hold many rows per item.
     */
    public static final String COLUMN_CONTENT_ID = "content_id";

    // Content columns
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SUBTITLE = "subtitle";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_NARRATOR = "narrator";
    public static final String COLUMN_GENRE = "genre";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_RUNTIME = "runtime";
    /**
     * Grouped with the content columns, but only the chapter table creates a media_url column.
     */
    public static final String COLUMN_MEDIA_URL = "media_url";
    public static final String COLUMN_DOWNLOAD_SIZE = "download_size";
    public static final String COLUMN_ACTUAL_DOWNLOAD_SIZE = "actual_download_size";
    public static final String COLUMN_LAUNCH_DATE = "launch_date";
    public static final String COLUMN_COVER_URL = "cover_url";
    /**
     * Used by both the content and chapter tables, so download date and state exist per item and
     * per chapter.
     */
    public static final String COLUMN_DATE_DOWNLOADED = "date_downloaded";
    public static final String COLUMN_DOWNLOAD_STATE = "download_state";
    public static final String COLUMN_PARTIAL_DOWNLOAD_SIZE = "partial_download_size";
    public static final String COLUMN_IN_PROGRESS = "in_progress";
    public static final String COLUMN_TOTAL_LICENSES = "total_licenses";
    public static final String COLUMN_LICENSES_IN_USE = "licenses_in_use";
    public static final String COLUMN_LICENSE_STATUS = "license_status";
    public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
    public static final String COLUMN_GRADE_LEVEL = "grade_level";
     public static final String COLUMN_PUBLISHER = "publisher";
    /**
     * Declared integer in the content table but text in the bookmark table, so bookmark values
     * come back as strings and order as text, e.g. "900" sorts after "1000".
     */
    public static final String COLUMN_MILLISECONDS = "milliseconds";
    public static final String COLUMN_COPYRIGHT = "copyright";
    public static final String COLUMN_PUBLISHER_RELEASE_DATE = "publisher_release_date";

    // Chapter columns
    public static final String COLUMN_PART_NUMBER = "part_number";
    public static final String COLUMN_CHAPTER_NUMBER = "chapter_number";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_LOCAL_FILE = "local_file";
    public static final String COLUMN_FILE_SIZE = "file_size";
    public static final String COLUMN_ENCRYPTION_KEY = "key";

    // Bookmark columns
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_LAST_LOCATION = "last_location";

    // Note columns
    public static final String COLUMN_NOTE_TEXT = "note_text";

    // Database creation SQL statements
    private static final String CONTENT_TABLE_CREATE = "create table "
            + CONTENT_TABLE
            + "( "
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CONTENT_ID + " text UNIQUE, "
            + COLUMN_TITLE + " text, "
            + COLUMN_SUBTITLE + " text, "
            + COLUMN_AUTHOR + " text, "
            + COLUMN_NARRATOR + " text, "
            + COLUMN_GENRE + " text, "
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_RUNTIME + " text, "
            + COLUMN_DOWNLOAD_SIZE + " real, "
            + COLUMN_LAUNCH_DATE + " text, "
            + COLUMN_COVER_URL + " text, "
            + COLUMN_DATE_DOWNLOADED + " text, "
            + COLUMN_DOWNLOAD_STATE + " text, "
            + COLUMN_PARTIAL_DOWNLOAD_SIZE + " integer, "
            + COLUMN_ACTUAL_DOWNLOAD_SIZE + " integer, "
            + COLUMN_IN_PROGRESS + " integer not null default 0, "
            + COLUMN_TOTAL_LICENSES + " integer, "
            + COLUMN_LICENSES_IN_USE + " integer, "
            + COLUMN_LICENSE_STATUS + " text, "
            + COLUMN_EXPIRATION_DATE + " text, "
            + COLUMN_PUBLISHER + " text, "
            + COLUMN_GRADE_LEVEL + " text, "
            + COLUMN_MILLISECONDS + " integer, "
            + COLUMN_COPYRIGHT + " text, "
            + COLUMN_PUBLISHER_RELEASE_DATE + " text"
            + ");";

    /**
     * Chapter rows are unique per content_id, chapter_number and part_number; SQLite treats NULLs
     * as distinct here, so rows with a null part_number never conflict with each other.
     */
    private static final String CHAPTER_TABLE_CREATE = "create table "
            + CHAPTER_TABLE
            + "( "
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CONTENT_ID + " text not null, "
            + COLUMN_PART_NUMBER + " text, "
            + COLUMN_CHAPTER_NUMBER + " text not null, "
            + COLUMN_MEDIA_URL + " text not null, "
            + COLUMN_DURATION + " text not null, "
            + COLUMN_LOCAL_FILE + " text not null, "
            + COLUMN_FILE_SIZE + " text, "
            + COLUMN_DATE_DOWNLOADED + " text, "
            + COLUMN_DOWNLOAD_STATE + " text, "
            + COLUMN_ENCRYPTION_KEY + " text, "
            + "UNIQUE (" + COLUMN_CONTENT_ID + "," + COLUMN_CHAPTER_NUMBER + "," + COLUMN_PART_NUMBER + ")"
            + ");";

    /**
     * No unique constraint, so one chapter may carry any number of bookmarks; last_location and
     * date are required.
     */
    private static final String BOOKMARK_TABLE_CREATE = "create table "
            + BOOKMARK_TABLE
            + "( "
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CONTENT_ID + " text not null, "
            + COLUMN_PART_NUMBER + " text, "
            + COLUMN_CHAPTER_NUMBER + " text not null, "
            + COLUMN_MILLISECONDS + " text not null, "
            + COLUMN_DATE + " text not null, "
            + COLUMN_LAST_LOCATION + " text not null, "
            + COLUMN_TITLE + " text, "
            + COLUMN_DESCRIPTION + " text"
            + ");";

    /**
     * Notes attach to a content item only, not to a chapter, and their date may be null.
     */
    private static final String NOTE_TABLE_CREATE = "create table "
            + NOTES_TABLE
            + "( "
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CONTENT_ID + " text not null, "
            + COLUMN_NOTE_TEXT + " text not null, "
            + COLUMN_DATE + " text"
            + ");";

    /**
     * Needed by onUpgrade to open the default shared preferences; it is the context the first
     * caller passed.
     */
    private Context context;
    private static DatabaseHelper instance;

    // The getInstance method is to ensure the helper class is only constructed once.
    public static DatabaseHelper getInstance(Context context, String organization)
    {
        // Only the first call's context and organization take effect; later calls naming another
        // organization still get the first database.
        if (instance == null)
        {
            instance = new DatabaseHelper(context, organization);
        }

        return instance;
    }

    public DatabaseHelper(Context context, String organization)
    {
        // The file name is the organization prefixed to catalist.db, e.g. "x" gives
        // "xcatalist.db", so each organization gets its own file; a null factory selects the
        // default cursor factory.
        super(context, organization + "catalist.db", null, DATABASE_VERSION);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        // SQLiteOpenHelper calls this only for a new file and then records the current version, so
        // onUpgrade does not run for that file until DATABASE_VERSION is raised again.
        database.execSQL(CONTENT_TABLE_CREATE);
        database.execSQL(CHAPTER_TABLE_CREATE);
        database.execSQL(BOOKMARK_TABLE_CREATE);
        database.execSQL(NOTE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Runs the same steps for any older version, whatever the gap between oldVersion and
        // newVersion.
        Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        try
        {
            // Every step up to setTransactionSuccessful is in one transaction, so a failure in any
            // of them undoes the steps before it.
            database.beginTransaction();
            // Renaming frees the names so the create statements can build the new schema while the
            // old rows stay readable for the copy; bookmark and notes tables are not touched.
            database.execSQL("ALTER TABLE " + CONTENT_TABLE + " RENAME TO " + CONTENT_TABLE + "_old;");
            database.execSQL("ALTER TABLE " + CHAPTER_TABLE + " RENAME TO " + CHAPTER_TABLE + "_old;");

            database.execSQL(CONTENT_TABLE_CREATE);
            database.execSQL(CHAPTER_TABLE_CREATE);

            // _id is left out so the new table assigns fresh ids; every listed column must exist
            // in content_old or the select fails and the upgrade rolls back, and a content_id
            // repeated in the old rows fails the new UNIQUE rule the same way.
            database.execSQL("INSERT INTO "
                    + CONTENT_TABLE
                    + "("
                    + COLUMN_CONTENT_ID + ", "
                    + COLUMN_TITLE + ", "
                    + COLUMN_SUBTITLE + ", "
                    + COLUMN_AUTHOR + ", "
                    + COLUMN_NARRATOR + ", "
                    + COLUMN_GENRE + ", "
                    + COLUMN_DESCRIPTION + ", "
                    + COLUMN_RUNTIME + ", "
                    + COLUMN_DOWNLOAD_SIZE + ", "
                    + COLUMN_LAUNCH_DATE + ", "
                    + COLUMN_COVER_URL + ", "
                    + COLUMN_DATE_DOWNLOADED + ", "
                    + COLUMN_DOWNLOAD_STATE + ", "
                    + COLUMN_PARTIAL_DOWNLOAD_SIZE + ", "
                    + COLUMN_ACTUAL_DOWNLOAD_SIZE + ", "
                    + COLUMN_IN_PROGRESS + ", "
                    + COLUMN_TOTAL_LICENSES + ", "
                    + COLUMN_LICENSES_IN_USE + ", "
                    + COLUMN_LICENSE_STATUS + ", "
                    + COLUMN_EXPIRATION_DATE + ", "
                    + COLUMN_PUBLISHER + ", "
                    + COLUMN_GRADE_LEVEL + ", "
                    + COLUMN_MILLISECONDS + ", "
                    + COLUMN_COPYRIGHT + ", "
                    + COLUMN_PUBLISHER_RELEASE_DATE
                    + ")"
                    + " SELECT "
                    + COLUMN_CONTENT_ID + ", "
                    + COLUMN_TITLE + ", "
                    + COLUMN_SUBTITLE + ", "
                    + COLUMN_AUTHOR + ", "
                    + COLUMN_NARRATOR + ", "
                    + COLUMN_GENRE + ", "
                    + COLUMN_DESCRIPTION + ", "
                    + COLUMN_RUNTIME + ", "
                    + COLUMN_DOWNLOAD_SIZE + ", "
                    + COLUMN_LAUNCH_DATE + ", "
                    + COLUMN_COVER_URL + ", "
                    + COLUMN_DATE_DOWNLOADED + ", "
                    + COLUMN_DOWNLOAD_STATE + ", "
                    + COLUMN_PARTIAL_DOWNLOAD_SIZE + ", "
                    + COLUMN_ACTUAL_DOWNLOAD_SIZE + ", "
                    + COLUMN_IN_PROGRESS + ", "
                    + COLUMN_TOTAL_LICENSES + ", "
                    + COLUMN_LICENSES_IN_USE + ", "
                    + COLUMN_LICENSE_STATUS + ", "
                    + COLUMN_EXPIRATION_DATE + ", "
                    + COLUMN_PUBLISHER + ", "
                    + COLUMN_GRADE_LEVEL + ", "
                    + COLUMN_MILLISECONDS + ", "
                    + COLUMN_COPYRIGHT + ", "
                    + COLUMN_PUBLISHER_RELEASE_DATE
                    + " FROM "
                    + CONTENT_TABLE
                    + "_old"
                    + ";"
            );

            // Same copy for chapters; two old rows sharing content_id, chapter_number and a
            // non-null part_number break the new UNIQUE rule and abort the upgrade.
            database.execSQL("INSERT INTO "
                    + CHAPTER_TABLE
                    + "("
                    + COLUMN_CONTENT_ID + ", "
                    + COLUMN_PART_NUMBER + ", "
                    + COLUMN_CHAPTER_NUMBER + ", "
                    + COLUMN_MEDIA_URL + ", "
                    + COLUMN_DURATION + ", "
                    + COLUMN_LOCAL_FILE + ", "
                    + COLUMN_FILE_SIZE + ", "
                    + COLUMN_DATE_DOWNLOADED + ", "
                    + COLUMN_DOWNLOAD_STATE + ", "
                    + COLUMN_ENCRYPTION_KEY
                    + ")"
                    + " SELECT "
                    + COLUMN_CONTENT_ID + ", "
                    + COLUMN_PART_NUMBER + ", "
                    + COLUMN_CHAPTER_NUMBER + ", "
                    + COLUMN_MEDIA_URL + ", "
                    + COLUMN_DURATION + ", "
                    + COLUMN_LOCAL_FILE + ", "
                    + COLUMN_FILE_SIZE + ", "
                    + COLUMN_DATE_DOWNLOADED + ", "
                    + COLUMN_DOWNLOAD_STATE + ", "
                    + COLUMN_ENCRYPTION_KEY
                    + " FROM "
                    + CHAPTER_TABLE
                    + "_old"
                    + ";"
            );

            // Dropped only after both copies succeed; IF EXISTS keeps these statements from
            // failing on their own.
            database.execSQL("DROP TABLE IF EXISTS " + CONTENT_TABLE + "_old");
            database.execSQL("DROP TABLE IF EXISTS " + CHAPTER_TABLE + "_old");

            // Without this call endTransaction rolls back every step above.
            database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            // The error is only logged and not rethrown, so the preference keys below are removed
            // whether or not the copy succeeded.
            Log.e("DatabaseHelper", "DB Upgrade Exception: " + e.getMessage());
        }
        finally
        {
            // Always ends the transaction, committing only if setTransactionSuccessful was
            // reached.
            database.endTransaction();
        }

        // Remove keys from shared preferences to show content data that is not checked yet
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Cleared after every upgrade, so code that reads these keys next finds them absent.
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("content.data.checked");
        editor.remove("content.data.signature");
        // commit writes synchronously on this thread; its boolean result is ignored.
        editor.commit();
    }
}
