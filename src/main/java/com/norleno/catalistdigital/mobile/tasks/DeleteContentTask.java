/*
 * Checks in and archives each stored item whose expiration date has passed by more days than the
 * user chose. The setting is read once and each content row is walked through a cursor. Each
 * expired item gets a CheckinTask, a local status change and an archive flag.
 */
package com.norleno.catalistdigital.mobile.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.model.LicenseStatus;
import com.norleno.catalistdigital.model.CatalistContent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Background task to handle deleting content based on user settings.
 */
public class DeleteContentTask extends AsyncTask<Void, Void, Void> {

	private ContentUtils contentUtils;
	private Context context;
	private ContentValues values;
	private SimpleDateFormat dateFormat;
	private Cursor cursor;
	private Date expirationDate;
	private Date now;

	public DeleteContentTask(Context context) {
		this.context = context;
		contentUtils = new ContentUtils(this.context);
		values = new ContentValues();
	}

	protected Void doInBackground(Void... params) {

		try {

			int days = 0;

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			// The stored value is a resource ID for the chosen option. Default leaves 0 days, the
			// others give 14, 30 or 60, and an unrecognised ID also leaves 0.
			if (settings.getInt("content.delete", R.id.delete_default) == R.id.delete_default) {
				// Default setting keeps days at 0
			}

			if (settings.getInt("content.delete", R.id.delete_default) == R.id.delete_2wks) {
				days = 14;
			}

			if (settings.getInt("content.delete", R.id.delete_default) == R.id.delete_month) {
				days = 30;
			}

			if (settings.getInt("content.delete", R.id.delete_default) == R.id.delete_2month) {
				days = 60;
			}

			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");
			now = new Date();
			cursor = context.getContentResolver().query(CatalistContentProvider.CONTENT_URI, null, null, null, null);

			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				CatalistContent content = contentUtils.cursorToCatalistContent(cursor);

				if (content.expirationDate == null) {
					cursor.moveToNext();
					continue;
				}

				// The date is parsed in the device's default time zone; an unparseable date throws
				// and ends the whole walk, which the catch below absorbs.
				expirationDate = dateFormat.parse(content.expirationDate);

				String foo = "" + daysBetween(expirationDate, now);

				// Example: with the 14-day setting, an item that expired 15 days and a few hours
				// ago gives 15 > 14 and is checked in. At 14 days and 23 hours the truncated count
				// is 14, so the item stays.
				if (daysBetween(expirationDate, now) > days) {
					CheckinTask task = new CheckinTask(context);
					if (Build.VERSION.SDK_INT >= 11) {
						// The check-in runs as its own task, so the local update below does not
						// wait for the server.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
					} else {
						task.execute(content);
					}
					// The same ContentValues object is reused for every row; both keys are
					// overwritten each time.
					values.put("license_status", LicenseStatus.NOT_IN_USE.name());
					values.put("licenses_in_use", content.licensesInUse - 1);
					contentUtils.updateContent(content.contentId, values);
					contentUtils.archiveContent(content.contentId, true);
				}

				cursor.moveToNext();
			}

		} catch (Exception e) {
			String s = "" + e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Counts whole days from startDate to endDate, truncated toward zero; for example, 36 hours
	 * gives 1. A startDate later than endDate gives zero or a negative count.
	 */
	public int daysBetween(Date startDate, Date endDate) {
		return (int) ((endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24));
	}
}
