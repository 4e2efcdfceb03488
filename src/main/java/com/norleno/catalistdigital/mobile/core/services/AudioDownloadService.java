/*
 * Keeps audio-content downloads running in background tasks and reports on them to the app through
 * local broadcasts. Each start request is posted, with its start id, to a handler built on a
 * private worker thread, and onHandleIntent dispatches on the intent's action. Client requests
 * queue, pause, stop or restart downloads, while the tasks' reports update the content database
 * through ContentUtils and are rebroadcast. Every instance and the static cancel helpers share one
 * static map from content id to running task. The service stops itself once that map is empty, and
 * bound clients reach the instance through its binder.
 */
package com.norleno.catalistdigital.mobile.core.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norleno.catalistdigital.mobile.core.db.DatabaseHelper;
import com.norleno.catalistdigital.mobile.core.tasks.AudioDownloadTask;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;
import com.norleno.catalistdigital.model.DownloadState;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import unnamed.ConnectivityChangeReceiver;
import unnamed.DownloadServiceHandler;

public class AudioDownloadService extends Service {
    /**
     * These action strings name both the requests that onHandleIntent handles and the local
     * broadcasts the service sends. DOWNLOAD_CANCELLED, DOWNLOAD_PAUSED, DOWNLOAD_CHAPTER_COMPLETE
     * and DOWNLOAD_COMPLETE are handled as reports and then rebroadcast under the same action.
     */
    public static final String QUEUE_DOWNLOAD = "com.norleno.catalistdigital.mobile.action.QUEUE_DOWNLOAD";
    public static final String START_DOWNLOAD = "com.norleno.catalistdigital.mobile.action.START_DOWNLOAD";
    public static final String STOP_DOWNLOAD = "com.norleno.catalistdigital.mobile.action.STOP_DOWNLOAD";
    public static final String STOP_ALL_DOWNLOADS = "com.norleno.catalistdigital.mobile.action.STOP_ALL_DOWNLOADS";
    public static final String DOWNLOAD_CANCELLED = "com.norleno.catalistdigital.mobile.action.DOWNLOAD_CANCELLED";
    public static final String DEQUEUE_DOWNLOAD = "com.norleno.catalistdigital.mobile.action.DEQUEUE_DOWNLOAD";
    public static final String PAUSE_DOWNLOAD = "com.norleno.catalistdigital.mobile.action.PAUSE_DOWNLOAD";
    public static final String RESUME_DOWNLOAD = "com.norleno.catalistdigital.mobile.action.RESUME_DOWNLOAD";
    public static final String DOWNLOAD_PAUSED = "com.norleno.catalistdigital.mobile.action.DOWNLOAD_PAUSED";
    public static final String RESTART_DOWNLOADS = "com.norleno.catalistdigital.mobile.action.RESTART_DOWNLOADS";
    public static final String DOWNLOAD_ERROR = "com.norleno.catalistdigital.mobile.action.DOWNLOAD_ERROR";
    public static final String DOWNLOAD_CHAPTER_COMPLETE = "com.norleno.catalistdigital.mobile.action.DOWNLOAD_CHAPTER_COMPLETE";
    public static final String DOWNLOAD_COMPLETE = "com.norleno.catalistdigital.mobile.action.DOWNLOAD_COMPLETE";
    public static final String DOWNLOAD_PROGRESS = "com.norleno.catalistdigital.mobile.action.DOWNLOAD_PROGRESS";
    public static final String DOWNLOAD_MESSAGE = "com.norleno.catalistdigital.mobile.action.DOWNLOAD_MESSAGE";
    public static final String DOWNLOAD_STARTED = "com.norleno.catalistdigital.mobile.action.DOWNLOAD_STARTED";
    /**
     * Static, so it outlives any one service instance in the process. It is keyed by content id,
     * so each content has at most one entry, and a second put replaces the first. Hashtable
     * synchronizes each single call on it.
     */
    public static Hashtable<String, AudioDownloadTask> curDownloadTasks;
    /**
     * queueDownload refuses a new download once the map holds MAX_DOWNLOADS - 3 entries, so with
     * the value 10 at most seven downloads start through that path. A request for content that is
     * already downloading bypasses the check.
     */
    public final static int MAX_DOWNLOADS = 10;
    private ConnectivityManager connectivityManager;
    /**
     * Read again from the ConnectivityManager on every queueDownload call, and also writable
     * through setNetworkInfo.
     */
    private NetworkInfo networkInfo;
    /**
     * Set only by RESTART_DOWNLOADS; QUEUE_DOWNLOAD reads its session id into a local variable
     * instead.
     */
    private String sessionId;
    // Returned to clients that bind to this service
    private final IBinder binder = new AudioDownloadBinder();
    /**
     * Holds only the most recently created task; the static map is what tracks every running task.
     */
    private AudioDownloadTask downloadTask;
    private CatalistContent content;
    private String contentId;
    /**
     * Filled from start intents in onStartCommand and passed, together with buildNumber, as
     * execute arguments to each new task. It stays null until some start intent carries it.
     */
    private String contentUrl;
    private ContentUtils contentUtils;
    private String chapterPart;
    private String chapterNumber;
    private String error;
    private SimpleDateFormat dateFormat;
    /**
     * Built with this service and registered for connectivity changes in onCreate. onDestroy
     * unregisters it, so the two calls must stay paired.
     */
    private BroadcastReceiver networkReceiver = new ConnectivityChangeReceiver(this);
    private String buildNumber;
    /**
     * dbDir, dbName and dbVersion are filled in onCreate and handed to every AudioDownloadTask, so
     * queueDownload depends on onCreate having run.
     */
    private Integer dbVersion;
    private String dbDir;
    private String dbName;
    /**
     * One intent is reused for every text message; downloadBroadcast replaces its extras on each
     * call.
     */
    private Intent messageIntent = new Intent(DOWNLOAD_MESSAGE);
    /**
     * Reassigned to a new intent before each status broadcast, so this starting action is never
     * what is sent.
     */
    private Intent progressIntent = new Intent(DOWNLOAD_PROGRESS);
    private String dateFormatPattern;
    private HandlerThread workerThread;
    private DownloadServiceHandler handler;
    // The start id of the request being handled. The service stops itself naming it, so a request
    // that has arrived since keeps the service running.
    private volatile int handledStartId;

    /**
     * The map is created only if no earlier instance made it, so tasks recorded by a previous
     * instance are kept. The worker thread starts here, before onCreate. getLooper waits until
     * that thread's looper exists, so the handler is ready before the first onStartCommand.
     */
    public AudioDownloadService() {
        super();
        if (curDownloadTasks == null) {
            curDownloadTasks = new Hashtable<String, AudioDownloadTask>();
        }
        // Pattern for date_downloaded: two-digit month, two-digit day and four-digit year, each
        // padded with leading zeros.
        this.dateFormatPattern = "MM/dd/yyyy";
        workerThread = new HandlerThread("AudioDownloadService:WorkerThread");
        // start the new HandlerThread
        workerThread.start();
        // get the Looper from the HandlerThread and use it in our handler.
        handler = new DownloadServiceHandler(this, workerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.hasExtra("middleware.content.url")) {
            // These extras are copied on the calling thread before the intent is queued. Intents
            // without them (the tasks' reports) leave the fields as they are, so the values are
            // used by every task started after that, a restarted one too.
            this.contentUrl = intent.getStringExtra("middleware.content.url");
            this.buildNumber = intent.getStringExtra("build.number");
        }
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EasyTracker.getInstance().setContext(this);
        connectivityManager = (ConnectivityManager) super
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.dbDir = ContentUtils.getDBDir(this);
        this.dbName = "catalist.db";
        this.dbVersion = DatabaseHelper.DATABASE_VERSION;
        this.contentUtils = new ContentUtils(this);
        registerReceiver(networkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        // The worker thread belongs to this instance; a new instance starts its own.
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*
     * actual execution of the
     * action specified in the
     * Intent. This is where you do your work
     */
    public void onHandleIntent(final Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        final String action = intent.getAction();

        Log.i("AudioDownloadService",
                "Download service action received: " + action);

        // STOP and DEQUEUE only cancel the task and leave its entry in the map; entries are
        // removed, and download_state reset, in the report branches that call removeDownloadTask.
        if (action.equals(STOP_DOWNLOAD) || action.equals(DEQUEUE_DOWNLOAD)) {
            contentId = intent.getStringExtra("content.id");
            content = contentUtils.getContent(contentId);
            Log.i("AudioDownloadService", "Request to stop " + content.title);
            cancelDownloadTasks(contentId);
        } else if (action.equals(RESTART_DOWNLOADS)) {
            sessionId = intent.getStringExtra("session.id");
            requeueCurrentDownloads(sessionId);
        } else if (action.equals(PAUSE_DOWNLOAD)) {
            contentId = intent.getStringExtra("content.id");
            content = contentUtils.getContent(contentId);
            Log.i("AudioDownloadService", "Request to pause " + content.title);
            AudioDownloadTask cur = curDownloadTasks.get(contentId);
            if (cur != null) {
                cur.pauseDownload();
                cur.cancel(true);
            }
        } else if (action.equals(STOP_ALL_DOWNLOADS)) {
            cancelAllTasks();
        } else if (action.equals(DOWNLOAD_PAUSED)) {
            contentId = intent.getStringExtra("content.id");
            content = contentUtils.getContent(contentId);
            Log.i("AudioDownloadService", "Download of " + content.title
                    + " cancelled. Removing from task list.");
            removeDownloadTask(contentId);
            ContentValues values = new ContentValues();
            values.put("download_state",
                    DownloadState.DOWNLOAD_PAUSED.name());
            contentUtils.updateContent(content.contentId, values);
            Bundle extras = new Bundle();
            progressIntent = new Intent(DOWNLOAD_PAUSED);
            extras.putString("content.id", contentId);
            progressIntent.putExtras(extras);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    progressIntent);
            if (!downloadsInProgress()) {
                stopSelf(handledStartId);
            }
        } else if (action.equals(DOWNLOAD_CANCELLED)) {
            contentId = intent.getStringExtra("content.id");
            content = contentUtils.getContent(contentId);
            Log.i("AudioDownloadService", "Download of " + content.title
                    + " cancelled. Removing from task list.");
            removeDownloadTask(contentId);
            ContentValues values = new ContentValues();
            values.put("download_state",
                    DownloadState.NOT_DOWNLOADED.name());
            contentUtils.updateContent(content.contentId, values);
            Bundle extras = new Bundle();
            progressIntent = new Intent(DOWNLOAD_CANCELLED);
            extras.putString("content.id", contentId);
            progressIntent.putExtras(extras);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    progressIntent);
            if (!downloadsInProgress()) {
                stopSelf(handledStartId);
            }
        } else if (action.equals(DOWNLOAD_ERROR)) {
            contentId = intent.getStringExtra("content.id");
            error = intent.getStringExtra("error");
            removeDownloadTask(contentId);
            downloadBroadcast(contentId, null, error);
        } else if (action.equals(DOWNLOAD_CHAPTER_COMPLETE)) {
            contentId = intent.getStringExtra("content.id");
            chapterPart = intent.getStringExtra("content.chapter.part");
            chapterNumber = intent.getStringExtra("content.chapter.number");
            ContentValues values = new ContentValues();
            dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
            values.put("date_downloaded",
                    dateFormat.format(new Date()));
            values.put("download_state",
                    DownloadState.DOWNLOADED.name());
            contentUtils.updateChapter(contentId, chapterPart, chapterNumber,
                    values);

            Bundle extras = new Bundle();
            progressIntent = new Intent(DOWNLOAD_CHAPTER_COMPLETE);
            extras.putString("content.id", contentId);
            extras.putString("content.chapter.part", chapterPart);
            extras.putString("content.chapter.number", chapterNumber);
            progressIntent.putExtras(extras);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    progressIntent);
        } else if (action.equals(DOWNLOAD_COMPLETE)) {
            contentId = intent.getStringExtra("content.id");
            ContentValues values = new ContentValues();
            values.put("download_state",
                    DownloadState.DOWNLOADED.name());
            contentUtils.updateContent(contentId, values);

            Bundle extras = new Bundle();
            progressIntent = new Intent(DOWNLOAD_COMPLETE);
            extras.putString("content.id", contentId);
            progressIntent.putExtras(extras);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    progressIntent);
            if (!downloadsInProgress()) {
                stopSelf(handledStartId);
            }
            removeDownloadTask(contentId);
        } else if (action.equals(QUEUE_DOWNLOAD)) {
            contentId = intent.getStringExtra("content.id");
            content = contentUtils.getContent(contentId);
            Log.i("AudioDownloadService", "Request to queue " + content.title);
            // This local shadows the field, so only RESTART_DOWNLOADS changes the stored session
            // id.
            String sessionId = intent.getStringExtra("session.id");
            queueDownload(content, sessionId);
        }
    }

    /**
     * The cast requires getCurrentDownloads to return an ArrayList. Each item passes through
     * queueDownload's checks. With nine distinct stored downloads, an empty map and a connection,
     * seven tasks start and the last two get the maximum-downloads message.
     */
    private void requeueCurrentDownloads(String sessionId) {
        ArrayList<CatalistContent> downloads = (ArrayList<CatalistContent>) contentUtils.getCurrentDownloads();
        Log.i("AudioDownloadService",
                "Rstarting " + downloads.size() + " downloads.");
        for (CatalistContent curDownload : downloads) {
            queueDownload(curDownload, sessionId);
        }
    }

    private void queueDownload(CatalistContent newContent, String sessionId) {
        Log.i("AudioDownloadService", "Java Object (" + newContent.title + "): " + newContent.hashCode());
        Log.i("AudioDownloadService", "Java Object (" + newContent.contentId + "): " + newContent.contentId.hashCode());

        Log.i("AudioDownloadService", "DM queuing " + newContent.contentId);

        // Read on every call, so each item of a restart sees the connection as it is at that
        // moment.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (AudioDownloadService.curDownloadTasks != null) {
            // Content already DOWNLOADING with a recorded task is cancelled and removed, then
            // started afresh below without the limit check. Removing it can stop the service if
            // the map empties, just before the new task is added.
            if (newContent.downloadState == DownloadState.DOWNLOADING
                    && AudioDownloadService.curDownloadTasks
                    .containsKey(newContent.contentId)) {
                Log.i("AudioDownloadService", "Already downloading "
                        + newContent.title
                        + ". Checking connection...");
                AudioDownloadService.curDownloadTasks.get(newContent.contentId)
                        .cancelDownload();
                AudioDownloadService.curDownloadTasks.get(newContent.contentId).cancel(
                        true);
                removeDownloadTask(newContent.contentId);
            } else if (AudioDownloadService.curDownloadTasks.size() >= MAX_DOWNLOADS - 3) {
                Log.i("AudioDownloadService", "Currently downloading "
                        + newContent.title);
                downloadBroadcast(
                        newContent.contentId,
                        null,
                        "Maximum downloads reached. Please cancel one before adding another.");
                return;
            }
        }

        // Without a connected network, nothing is started or recorded; only a message is
        // broadcast.
        if (networkInfo != null && networkInfo.isConnected()) {
            Log.i("AudioDownloadService", "Downloading " + newContent.title);
            // A failover connection still starts the download but sends no Downloading message.
            if (!networkInfo.isFailover()) {
                downloadBroadcast(newContent.contentId, null, "Downloading " + newContent.title
                        + ".");
            }
            downloadTask = new AudioDownloadTask(this, sessionId, dbDir,
                    dbName, dbVersion);
            // From Honeycomb on, execute runs tasks one at a time on a serial executor, so the
            // thread pool is what lets several downloads run together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        newContent.contentId, this.contentUrl, this.buildNumber);
            } else {
                downloadTask.execute(newContent.contentId, this.contentUrl,
                        this.buildNumber);
            }
            // The task is recorded only after it starts, keyed by content id, so a later request
            // for the same id can find and cancel it.
            addDownloadTask(newContent.contentId, downloadTask);
            Bundle extras = new Bundle();
            this.progressIntent = new Intent(DOWNLOAD_STARTED);
            extras.putString("content.id", newContent.contentId);
            progressIntent.putExtras(extras);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    progressIntent);
            // Sends an analytics event with the content id as its label.
            EasyTracker.getTracker().sendEvent("Content",
                    " Start Download",
                    newContent.contentId,
                    null);
        } else {
            Log.e("AudioDownloadService", "Trying to download " + newContent.title
                    + " but do not have connection.");
            downloadBroadcast(
                    newContent.contentId,
                    null,
                    "Unable to download "
                            + newContent.title
                            + ". Please check network connection.");
        }
    }

    /**
     * These static accessors take the instance explicitly, giving code outside the class read or
     * write access to its private fields.
     */
    public static ConnectivityManager getConnectivityManager(AudioDownloadService audioDownloadService) {
        return audioDownloadService.connectivityManager;
    }

    /**
     * Cancels every recorded task without needing an instance.
     */
    public static void stopAllDownloads() {
        cancelAllTasks();
    }

    public static void restartDownloads(AudioDownloadService audioDownloadService, String sessionId) {
        audioDownloadService.requeueCurrentDownloads(sessionId);
    }

    /**
     * Records the start id that is later passed to stopSelf, and returns it unchanged.
     */
    public static int setHandledStartId(AudioDownloadService audioDownloadService, int startId) {
        audioDownloadService.handledStartId = startId;
        return startId;
    }

    public static NetworkInfo setNetworkInfo(AudioDownloadService audioDownloadService, NetworkInfo newNetworkInfo) {
        audioDownloadService.networkInfo = newNetworkInfo;
        return newNetworkInfo;
    }

    /**
     * Each task gets cancelDownload and then cancel(true), which interrupts its thread if it is
     * running. Entries stay in the map, because only removeDownloadTask removes them.
     */
    private static void cancelAllTasks() {
        AudioDownloadTask curTask;
        String curId;
        Enumeration<String> curDownloadIds = curDownloadTasks.keys();
        while (curDownloadIds.hasMoreElements()) {
            curId = curDownloadIds.nextElement();
            curTask = curDownloadTasks.get(curId);
            curTask.cancelDownload();
            curTask.cancel(true);
        }
    }

    /**
     * Scans every key and cancels the task whose id equals contentId. A null or unknown id cancels
     * nothing, and the map is never changed here.
     */
    private static void cancelDownloadTasks(String contentId) {
        AudioDownloadTask curTask;
        String cancelContentId;
        Enumeration<String> curDownloadIds = curDownloadTasks.keys();
        while (curDownloadIds.hasMoreElements()) {
            cancelContentId = curDownloadIds.nextElement();
            if (cancelContentId.equals(contentId)) {
                Log.i("AudioDownloadService", "Found " + cancelContentId
                        + " in current downloads!! Getting task...");
                curTask = AudioDownloadService.curDownloadTasks
                        .get(cancelContentId);
                curTask.cancelDownload();
                curTask.cancel(true);
            }
        }
    }

    /**
     * Reads the static map, so it counts tasks recorded by any instance.
     */
    public boolean downloadsInProgress() {
        return !curDownloadTasks.isEmpty();
    }

    /**
     * Tests only whether an entry exists for the content id, not whether its task is still
     * executing.
     */
    public boolean downloadTaskRunning(CatalistContent content) {
        return curDownloadTasks.containsKey(content.contentId);
    }

    /**
     * Replaces any task already recorded under the same id without cancelling it.
     */
    public void addDownloadTask(String contentId, AudioDownloadTask task) {
        Log.i("AudioDownloadService", "Adding content id " + contentId
                + " to current download tasks.");
        curDownloadTasks.put(contentId, task);
    }

    /**
     * Removing the last entry stops the service, unless a request has arrived since the one being
     * handled; that request is then handled, and the service stays.
     */
    public void removeDownloadTask(String contentId) {
        Log.i("AudioDownloadService", "Removing content id " + contentId
                + " from current download tasks.");
        // Removing an absent id leaves the map unchanged but still reaches the stop check.
        curDownloadTasks.remove(contentId);
        if (!downloadsInProgress()) {
            this.stopSelf(handledStartId);
        }
    }

    public static NetworkInfo getNetworkInfo(AudioDownloadService audioDownloadService) {
        return audioDownloadService.networkInfo;
    }

    /**
     * Synchronized because every call reuses the single messageIntent. replaceExtras discards the
     * previous call's extras, so chapter fields never carry over to a message without a chapter.
     * Every caller in this class passes a null chapter.
     */
    protected synchronized void downloadBroadcast(String contentId,
                                                  CatalistContentChapter chapter, String message) {
        Bundle extras = new Bundle();
        extras.putString("content.id", contentId);
        if (chapter != null) {
            extras.putString("content.chapter.part", chapter.partNumber);
            extras.putString("content.chapter.number", chapter.chapterNumber);
        }
        extras.putString("message.download", message);
        messageIntent.replaceExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
    }

    public static String getSessionId(AudioDownloadService audioDownloadService) {
        return audioDownloadService.sessionId;
    }

    /**
     * Lets a bound client call this service's public methods, such as downloadsInProgress,
     * directly.
     */
    public class AudioDownloadBinder extends Binder {

        public AudioDownloadService getService() {
            return AudioDownloadService.this;
        }

    }

}
