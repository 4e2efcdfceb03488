/*
 * Posts a status-bar notification for each in-use stored title whose expiry falls exactly 0, 1, 3
 * or 7 whole days ahead, but only for the intervals switched on in the default shared preferences.
 * doInBackground queries the content provider and turns each row into a CatalistContent through
 * ContentUtils. It then parses the title's expiration date and measures it with daysBetween
 * against one start time fixed for the run. A static counter gives each notification its own id. A
 * bad date skips one title, any other exception ends the scan, and the cursor is closed either
 * way.
 */
package com.norleno.catalistdigital.mobile.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norleno.catalistdigital.mobile.SexyTabbedContentListActivity;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContent;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class NotificationTask extends AsyncTask<Void, Void, Void> {
    /**
     * Static, so the counter is shared by every task in the process and keeps rising between runs;
     * each notify call gets a fresh id, so a new notification sits beside earlier ones instead of
     * replacing them.
     */
    private static int NOTIFICATION_ID = 1;

    private SimpleDateFormat dateFormat;

    private Context context;
    /**
     * Working state for one run of doInBackground; an AsyncTask instance can execute only once, so
     * these values are never carried into another run.
     */
    private Cursor cursor;
    private Date expiryDate;
    private Date now;
    private ContentUtils contentUtils;

    /**
     * The same context serves the provider query, the preferences and the notification manager,
     * and ContentUtils is built from it too.
     */
    public NotificationTask(final Context context){
        this.context = context;
        this.contentUtils = new ContentUtils(this.context);
    }

    @Override
    protected Void doInBackground(final Void... i) {
        final String TAG = "NotificationTask";

        int[] notificationIntervals = {-1, -1, -1, -1};


        // All four handles read the same default preferences, each with a default of "false". That
        // default never equals any of the expected labels, so an unset preference never triggers a
        // notification.
        SharedPreferences prefsA = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences prefsB = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences prefsC = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences prefsD = PreferenceManager.getDefaultSharedPreferences(context);

        if ((prefsA.getString("immediately", "false") == "When a title expires")){
            notificationIntervals[0] = 0;
        }

        if ((prefsB.getString("one.day", "false") == "1 Day before due")){
            notificationIntervals[1] = 1;
        }

        if ((prefsC.getString("three.day", "false") == "3 Days before due")){
            notificationIntervals[2] = 3;
        }

        if ((prefsD.getString("seven.days", "false") == "7 Days before due")){
            notificationIntervals[3] = 7;
        }

        // The pattern kk is the 1-24 hour field, and no zone is given, so the text is read in the
        // device's default time zone.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");

        // Taken once, so every title in this run is measured against the same instant.
        now = new Date();

        // Check for any expiry dates on any books in the library
        cursor = this.context.getContentResolver().query(CatalistContentProvider.CONTENT_URI, null, null, null, null);
        // On an empty result moveToFirst fails and the cursor already counts as after the last
        // row, so the loop below does not run.
        cursor.moveToFirst();

        NotificationManager notificationManager;
        notificationManager = (NotificationManager) this.context.getSystemService(this.context.NOTIFICATION_SERVICE);

        try {
            // Every path through the body must end in moveToNext, as the skip branches do before
            // continue; a path that did not advance would read the same row forever.
            while (!cursor.isAfterLast()) {

                CatalistContent content;

                content = contentUtils.cursorToCatalistContent(cursor);

                // Skip titles that are not in use
                if (content.licenseStatus.name().equals("NOT_IN_USE")) {
                    cursor.moveToNext();
                    continue;
                }

                // A title whose date is missing or fails to parse gets no notification; the scan
                // goes on with the next title.
                try {
                    expiryDate = this.dateFormat.parse(content.expirationDate);
                } catch (Exception e) {
                    Log.e(TAG, "" + e);
                    cursor.moveToNext();
                    continue;
                }

                // Check for any dates through preferences selected, if selected and the days left match, then notification

                // Creating Notification for books that just expire
                if ( (daysBetween(now, expiryDate) == 0) && ((prefsA.getString("immediately", "false").equals("When a title expires")))) {

                    // daysBetween yields one value per title and the four checks test 0, 1, 3 and
                    // 7, so at most one notification is posted per title per run. This block also
                    // matches a title that expired less than a day ago, because the day count
                    // truncates toward zero.
                    CharSequence contentTitle, contentText;
                    CharSequence tickerText = "A book is about to expire"; // ticker-text
                    long when = System.currentTimeMillis(); // notification time
                    contentTitle = content.title;
                    contentText = "just expired";

                    Intent notificationIntent = new Intent(context, SexyTabbedContentListActivity.class);
                    // Tapping opens SexyTabbedContentListActivity; every notification uses request
                    // code 0 with the same intent, and FLAG_AUTO_CANCEL removes the notification
                    // once it is tapped.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                    Notification notification = new Notification(2130837620, tickerText, when);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

                    // send the notification
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    NOTIFICATION_ID++;
                }

                // Creating Notification for books that expires tomorrow
                if ( (daysBetween(now, expiryDate) == 1) && (prefsB.getString("one.day", "false").equals("1 Day before due"))) {

                    // Built the same way as the expiry case, with only the day count, preference
                    // key and text changed; the 3- and 7-day blocks repeat this.
                    int icon = 2130837620;

                    CharSequence tickerText = "A book is about to expire"; // ticker-text
                    long when = System.currentTimeMillis(); // notification time
                    Notification notification = new Notification(icon, tickerText, when);

                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    CharSequence contentTitle = content.title;
                    Intent notificationIntent = new Intent(context, SexyTabbedContentListActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                    CharSequence contentText = "expires tomorrow";

                    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

                    // send the notification
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    NOTIFICATION_ID++;
                }

                // Creating Notification for books that expires in exactly 3 days
                if ( (daysBetween(now, expiryDate) == 3) &&  (prefsC.getString("three.day", "false").equals("3 Days before due"))) {

                    int icon = 2130837620;

                    CharSequence tickerText = "A book is about to expire"; // ticker-text
                    long when = System.currentTimeMillis(); // notification time
                    Notification notification = new Notification(icon, tickerText, when);

                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    CharSequence contentTitle = content.title;
                    Intent notificationIntent = new Intent(context, SexyTabbedContentListActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                    CharSequence contentText = "expires in 3 days.";

                    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

                    // send the notification
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    NOTIFICATION_ID++;
                }

                // Creating Notification for books that expires in exactly 7 days
                if ( (daysBetween(now, expiryDate) == 7) &&  (prefsD.getString("seven.days", "false").equals("7 Days before due"))) {

                    int icon = 2130837620;

                    CharSequence tickerText = "A book is about to expire"; // ticker-text
                    long when = System.currentTimeMillis(); // notification time
                    Notification notification = new Notification(icon, tickerText, when);

                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    CharSequence contentTitle = content.title;
                    Intent notificationIntent = new Intent(context, SexyTabbedContentListActivity.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                    CharSequence contentText = "expires in 7 days.";

                    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

                    String DD = "" + Arrays.toString(Thread.currentThread().getStackTrace());
                    // send the notification
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    NOTIFICATION_ID++;
                }

                cursor.moveToNext();

            }
        } catch (Exception e) {
            // Any failure other than a date parse lands here and stops the scan, so titles after
            // the failing row get no notification in this run.
            String err = "" +e;
            Log.e(TAG, err);
        } finally {
            // Runs on success and on failure, so the cursor is released in both cases.
            cursor.close();
        }
        return null;

    }

    /**
     * Whole days from d1 to d2, positive when d2 is later: the millisecond difference is divided
     * by 86,400,000 and the fraction dropped toward zero.
     */
    public int daysBetween(final Date d1, final Date d2)
    {
        // For example, 36 hours ahead gives 129,600,000 / 86,400,000 = 1, and 23 hours ahead gives
        // 0. 23 hours in the past gives -0.96, which also truncates to 0, while 30 hours in the
        // past gives -1.
        int days = (int)( (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));

        return days;
    }

}
