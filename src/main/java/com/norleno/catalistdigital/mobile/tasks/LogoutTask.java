package com.norleno.catalistdigital.mobile.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;

import com.norleno.catalistdigital.mobile.SettingsActivity;
import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.core.exceptions.CatalistException;
import com.norleno.catalistdigital.mobile.core.services.AudioDownloadService;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContent;

import unnamed.DownloadServiceConnection;

/**
 * Logs out in the background. It checks in, stops playback and downloads, and waits until no
 * download is in progress. Then it deletes content, media and notifications before calling back
 * into the settings activity.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {
    private volatile boolean serviceBound;
    private volatile AudioDownloadService downloadService;
    private ServiceConnection serviceConnection = new DownloadServiceConnection(this);

    private SettingsActivity activity;
    private Context appContext;
    private ContentUtils contentUtils;

    // Used by the service connection to hand back the bound service
    public static AudioDownloadService setDownloadService(LogoutTask task, AudioDownloadService service) {
        task.downloadService = service;
        return service;
    }

    // Used by the service connection to report the binding state
    public static boolean setServiceBound(LogoutTask task, boolean bound) {
        task.serviceBound = bound;
        return bound;
    }

    public LogoutTask(final Context context) {
        // The context must be a SettingsActivity; any other context throws ClassCastException
        // here.
        this.activity = (SettingsActivity) context;
        this.appContext = activity.getApplicationContext();
        this.contentUtils = new ContentUtils(appContext);
        // Binding starts here so the connection has time to arrive before doInBackground needs the
        // service.
        bindDownloadService();
    }

    @Override
    protected Void doInBackground(final Void... params) {
        // run the checkin task
        final CheckinTask checkinTask = new CheckinTask(appContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, execute() runs tasks one at a time, so the checkin would wait for
            // this task to finish; the thread pool lets it run alongside.
            checkinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            checkinTask.execute((CatalistContent[]) null);
        }

        // tell the service to stop playback
        final Intent stopPlayback = new Intent(appContext, PlaybackService.class);
        stopPlayback.setAction("com.norleno.catalistdigital.mobile.STOP_PLAYBACK");
        appContext.startService(stopPlayback);

        // tell the service to stop all downloads
        final Intent stopDownloads = new Intent(appContext, AudioDownloadService.class);
        stopDownloads.setAction("com.norleno.catalistdigital.mobile.action.STOP_ALL_DOWNLOADS");
        appContext.startService(stopDownloads);

        // make sure the download service is bound, then wait for the connection
        if (!LogoutTask.this.serviceBound) bindDownloadService();

        // Polls every 100 ms until the connection reports the binding, because downloadsInProgress
        // needs the bound service. An interrupt is only logged and the wait goes on. Content and
        // media are deleted only after the download wait below ends.
        while (!LogoutTask.this.serviceBound) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // wait for all downloads to stop
        while (LogoutTask.this.downloadService.downloadsInProgress()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // delete saved content and audio files
        contentUtils.deleteAllContent();
        // A failure to delete media is only logged; notifications are still cleared and logout
        // still completes.
        try {
            ContentUtils.deleteAllMedia(appContext);
        } catch (CatalistException e) {
            e.printStackTrace();
        }

        // delete any open notifications
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread once all cleanup in doInBackground has finished.
        appContext.unbindService(serviceConnection);
        activity.logout();
    }

    /**
     * Open a connection to the AudioDownloadService so we can check for downloads in progress while shutting down.
     */
    private void bindDownloadService() {
        Intent downloadIntent = new Intent(appContext, AudioDownloadService.class);
        // Flag 0 means binding does not create the service, so serviceBound turns true only once
        // the service is running, e.g. after the STOP_ALL_DOWNLOADS intent starts it.
        appContext.bindService(downloadIntent, serviceConnection, 0);
    }
}
