/*
 * Runs one audiobook download for AudioDownloadService as an AsyncTask. doInBackground gets the
 * chapter playlist through ContentAuthenticationManager. For each chapter not yet marked
 * downloaded, it builds a keyed URL, streams the HTTP body into the chapter's file in CHUNK_SIZE
 * blocks and records size, key and state through ContentUtils. Progress is a byte total across the
 * whole book; onProgressUpdate broadcasts it locally on the main thread, together with the book's
 * total size. Finished chapters, completion, errors, pauses and cancels go back to the service
 * through one shared Intent, whose action is set before each send. onPostExecute or onCancelled
 * reads the state left by doInBackground (content, errorMessage, lastProgress) after the
 * background work returns.
 */
package com.norleno.catalistdigital.mobile.core.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norleno.catalistdigital.mobile.core.exceptions.CatalistException;
import com.norleno.catalistdigital.mobile.core.services.AudioDownloadService;
import com.norleno.catalistdigital.mobile.core.util.ContentAuthenticationManager;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.MrCrypto;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;
import com.norleno.catalistdigital.model.DownloadState;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads every chapter of one audiobook in the background. Params are contentId, contentUrl and
 * buildNumber, in that order. The result is 1 when all chapters are done, 0 when the task stopped
 * because it was cancelled, and -1 on failure, with errorMessage set for onPostExecute.
 */
public class AudioDownloadTask extends AsyncTask<String, Integer, Integer> {
    private static final String LOG_TAG = "AudioDownloadTask";
    // Size of the read buffer and of the MrCrypto chunks
    private static final int CHUNK_SIZE = 20480;

    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    /**
     * The owning service supplies the Context for system services, preferences and broadcasts, and
     * it receives every report intent.
     */
    private AudioDownloadService audioService;
    private boolean running;
    /**
     * Reused for every report to the service. Each send sets only its action and adds extras, so
     * extras added by an earlier send, such as a chapter's part and number, are still present on
     * later sends.
     */
    private Intent serviceIntent;
    /**
     * Broadcast locally on each progress update; progressExtras is overwritten in place and copied
     * onto it each time.
     */
    private Intent progressIntent;
    private Intent chapterCompleteIntent;
    private Bundle progressExtras;
    private String sessionId;
    private ContentUtils contentUtils;

    private CatalistContent content;
    private String contentId;
    private String chapterId;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private Integer downloadSize;
    /**
     * Counts chapters from 1 in playlist order; only the per-chapter log line reads it.
     */
    private int chapterIndex;
    private String contentUrl;
    private String buildNumber;
    /**
     * testSource is passed to buildURL for every chapter.
     */
    private String testSource = "devtest";
    private String demoSource = "devdemo";

    private String errorMessage;
    private ContentAuthenticationManager authManager;
    private HttpClient httpClient = new DefaultHttpClient();
    private String url;
    private String secureKey;
    /**
     * Byte total for the whole book: bytes streamed in this run plus the stored sizes of chapters
     * already marked downloaded.
     */
    private int bytesDownloaded;

    /**
     * cancelDownload and pauseDownload set these flags; onCancelled reads them to choose the state
     * and action it reports.
     */
    private boolean cancelled;
    private boolean paused;

    /**
     * Last value seen by onProgressUpdate; onCancelled stores it as partial_download_size when the
     * task was paused.
     */
    private Integer lastProgress;

    public AudioDownloadTask() {
        super();

        running = false;
        audioService = null;
        serviceIntent = new Intent(audioService, AudioDownloadService.class);
    }

    /**
     * Only this constructor sets up the broadcast intents, the progress bundle and contentUtils,
     * which doInBackground and the callbacks use.
     */
    public AudioDownloadTask(AudioDownloadService service, String sessionId, String dbDir,
        String dbName, Integer dbVersion) {
        this.audioService = service;
        this.sessionId = sessionId;
        running = false;
        progressExtras = new Bundle();
        progressIntent = new Intent("com.norleno.catalistdigital.mobile.action.DOWNLOAD_PROGRESS");
        chapterCompleteIntent = new Intent(
                "com.norleno.catalistdigital.mobile.action.DOWNLOAD_CHAPTER_COMPLETE");
        serviceIntent = new Intent(audioService, AudioDownloadService.class);
        contentUtils = new ContentUtils(audioService);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the worker thread. Each failure path sets errorMessage before it returns -1. Each
     * cancellation check returns 0 as soon as isCancelled() is true, whether between chapters or
     * between reads.
     */
    @Override protected Integer doInBackground(String... params) {
        running = true;
        errorMessage = null;

        chapterIndex = 1;
        FileOutputStream fos = null;
        InputStream in = null;
        bytesDownloaded = 0;
        ContentValues updateVals = new ContentValues();

        // Connectivity is checked once, at the start. A connection lost later shows up as an
        // exception from the HTTP call or as a zero-byte read in the chapter loop.
        connectivityManager = (ConnectivityManager)
                audioService.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // The content is read first, so every outcome, the no-network failure too, is reported
        // for it.
        contentId = params[0];
        content = contentUtils.getContent(contentId);
        if (networkInfo != null && networkInfo.isConnected()) {
            // A cancel before any network request ends the task with 0, and AsyncTask then calls
            // onCancelled rather than onPostExecute.
            if (isCancelled()) {
                return 0;
            }

            contentUrl = params[1];
            buildNumber = params[2];
            downloadSize = contentUtils.getDownloadSize(contentId);

            Log.d(LOG_TAG, "AsyncTask started for " + contentId + "!!!!  Getting playlist!");
            Log.d(LOG_TAG, "Calcuated download size: " + downloadSize);

            // The manager shares httpClient with the chapter downloads below, so authentication
            // requests and audio requests go through one client.
            authManager = new ContentAuthenticationManager(audioService.getApplicationContext(),
                    httpClient, contentUrl, buildNumber);

            ArrayList<CatalistContentChapter> playlist = null;

            // An empty playlist counts as failure, so a result of 1 needs at least one chapter to
            // pass through the loop.
            try {
                playlist = (ArrayList<CatalistContentChapter>) authManager.getPlaylist(contentId,
                        sessionId, "1");

                if (playlist == null || playlist.size() == 0) {
                    Log.e(LOG_TAG, "Chapter list is null or empty!");
                    errorMessage = "Error downloading audiobook. Please try again later.";

                    return -1;
                } else {
                    chapterIndex = 1; // reset to 1
                    Log.v(LOG_TAG, "Got " + playlist.size() + " chapters in book.");
                }
            } catch (CatalistException e) {
                Log.e(LOG_TAG, "Exception getting playlist from auth manager: " + e.getMessage());
                errorMessage = e.getMessage();

                return -1;
            }

            // the storage state is taken as mounted
            String state = Environment.MEDIA_MOUNTED;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
                    ContentUtils.createContentDirectory(audioService, contentId);
                } catch (CatalistException e) {
                    Log.e(LOG_TAG, "Exception creating content directory. " + e.getMessage());
                    errorMessage = e.getMessage();

                    return -1;
                }

                // The book is marked DOWNLOADING once its directory exists, before any chapter is
                // fetched. A failure or a cancel later overwrites this in onPostExecute or
                // onCancelled.
                updateVals.put("download_state", DownloadState.DOWNLOADING.name());
                contentUtils.updateContent(contentId, updateVals);

                // Walks the server's playlist, but reads state and file location from the stored
                // chapter with the same part and chapter numbers; the server entry supplies only
                // mediaUrl and key.
                for (CatalistContentChapter chapter : playlist) {
                    File chapterFile = null;
                    CatalistContentChapter currentChapter = contentUtils.getChapter(contentId,
                            chapter.partNumber, chapter.chapterNumber);

                    if (currentChapter == null) {
                        Log.e(LOG_TAG,
                                "Chapter not found for content " + contentId + ", part "
                                + chapter.partNumber + ", chapter " + chapter.chapterNumber);

                        errorMessage = "Chapter details not found for " + contentId;

                        return -1;
                    } else if (isCancelled()) {
                        return 0;
                    } else {
                        // Chapters already marked DOWNLOADED are skipped without a request, so a
                        // book resumes at the first unfinished chapter; their stored size still
                        // counts toward progress in the else branch.
                        if (currentChapter.downloadState != DownloadState.DOWNLOADED) {
                            try {
                                chapterFile = ContentUtils.getChapterFile(audioService,
                                        currentChapter);
                                Log.v(LOG_TAG, "Got file for chapter: " + chapterFile.getAbsolutePath());

                                // A partial file from an earlier attempt is deleted, so the
                                // chapter is written from its first byte.
                                if (chapterFile.exists()) {
                                    chapterFile.delete();
                                }
                            } catch (CatalistException e) {
                                Log.e(LOG_TAG, "Exception occurred trying to download content for "
                                        + currentChapter.contentId);
                                errorMessage = "Unable to download audio for " + contentId;

                                return -1;
                            }

                            // Kept in a field so that getCurrentChapterDownloadId can report the
                            // chapter in progress while the task runs.
                            chapterId = currentChapter.getChapterId();
                            Log.v(LOG_TAG, "Starting download of chapter " + chapterId + " for content "
                                    + contentId);

                            // authenticate against server
                            try {
                                String tempUrl = chapter.mediaUrl;
                                Log.v(LOG_TAG, "Audio URL: " + tempUrl);
                                // A new key is requested for each chapter's media URL, and
                                // buildURL combines it with the session. Any exception here, not
                                // only CatalistException, fails the whole book.
                                secureKey = authManager.getSKey(sessionId, tempUrl);
                                url = authManager.buildURL(tempUrl, testSource, secureKey, sessionId,
                                        "1");
                                Log.v(LOG_TAG, "Built URL: " + url);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Error authenticating for content. " + e.getClass().
                                        getSimpleName() + ": " + e.getMessage());
                                errorMessage = e.getMessage();

                                return -1;
                            }

                            Log.v(LOG_TAG, "Setup audio get with URI: " + url);

                            // create Get request
                            HttpGet httpGet = new HttpGet(url);

                            // connect to webserver
                            long fileLength = 0;

                            try {
                                HttpResponse response = httpClient.execute(httpGet);
                                // This is the length the server declares; the copy loop below
                                // stops once that many bytes have been read.
                                fileLength = response.getEntity().getContentLength();

                                Log.v(LOG_TAG, "Actual length of file: " + fileLength + " response code:"
                                        + response.getStatusLine());

                                // Any status other than 200, 206 included, fails the book, and the
                                // reason phrase becomes the message.
                                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                    errorMessage = response.getStatusLine().getReasonPhrase();
                                    Log.e(LOG_TAG, "Error response from HTTP server: " + errorMessage);

                                    return -1;
                                }

                                // file_size is stored as crypto.originalSize(fileLength), worked
                                // out with the same CHUNK_SIZE the reads use, and not as the
                                // declared length itself.
                                MrCrypto crypto = new MrCrypto(CHUNK_SIZE);
                                currentChapter.fileSize = Long.toString(crypto.originalSize(fileLength));
                                // Clearing drops the book-level download_state put earlier, so the
                                // chapter update carries only file_size, key and download_state.
                                updateVals.clear();
                                updateVals.put("file_size",
                                        Long.toString(crypto.originalSize(fileLength)));

                                // download file
                                in = new BufferedInputStream(response.getEntity().getContent(),
                                        CHUNK_SIZE);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Error downloading audio: " + e.getMessage());
                                errorMessage = e.getMessage();

                                return -1;
                            }

                            try {
                                // The chapter is marked DOWNLOADING before its first byte is
                                // written. This method never sets DOWNLOADED; completion is
                                // reported by the intent sent to the service after the loop.
                                fos = new FileOutputStream(chapterFile);
                                currentChapter.key = chapter.key;
                                currentChapter.downloadState = DownloadState.DOWNLOADING;
                                updateVals.put("key", chapter.key);
                                updateVals.put("download_state",
                                        DownloadState.DOWNLOADING.name());
                                contentUtils.updateChapter(currentChapter.contentId,
                                        currentChapter.partNumber, currentChapter.chapterNumber,
                                        updateVals);

                                byte[] audio = new byte[CHUNK_SIZE];
                                int totalDownloadSize = 0;

                                // Each pass fills audio with up to CHUNK_SIZE bytes and writes
                                // them. Example: a declared length of 50000 gives passes of 20480,
                                // 20480 and 9040 bytes; with bytesDownloaded at 0, the published
                                // values are 20480, 40960 and 50000.
                                while (totalDownloadSize < fileLength) {
                                    int bytesRead = 0;

                                    if (isCancelled()) {
                                        return 0;
                                    }

                                    int readCount;
                                    // InputStream.read may return fewer bytes than asked for, so
                                    // reads repeat at offset bytesRead until the block is full or
                                    // the stream ends.
                                    do {
                                        readCount = in.read(audio, bytesRead,
                                                CHUNK_SIZE - bytesRead);

                                        if (readCount == -1) {
                                            break;
                                        }

                                        bytesRead += readCount;
                                    } while (bytesRead != CHUNK_SIZE && readCount != -1);

                                    if (isCancelled()) {
                                        return 0;
                                    }

                                    // Progress is published before the write and before the
                                    // zero-byte check, so a stalled stream still produces one
                                    // update with an unchanged total.
                                    bytesDownloaded += bytesRead;
                                    totalDownloadSize += bytesRead;
                                    publishProgress(bytesDownloaded);

                                    fos.write(audio, 0, bytesRead);

                                    // A pass that read nothing means the stream ended before the
                                    // declared length. Without this return, the outer loop would
                                    // never end, because totalDownloadSize would stop growing.
                                    if (bytesRead == 0) {
                                        errorMessage = "Download has stopped. Please check connection.";

                                        return -1;
                                    }
                                }

                                Log.v(LOG_TAG, "Done with chapter " + chapterIndex + ".");

                                if (isCancelled()) {
                                    return 0;
                                }

                                // Each finished chapter is reported to the service with the book
                                // id and the chapter's part and number.
                                serviceIntent.setAction(
                                        "com.norleno.catalistdigital.mobile.action.DOWNLOAD_CHAPTER_COMPLETE");
                                serviceIntent.putExtra("content.id", content.contentId);
                                serviceIntent.putExtra("content.chapter.part",
                                        currentChapter.partNumber);
                                serviceIntent.putExtra("content.chapter.number",
                                        currentChapter.chapterNumber);
                                audioService.startService(serviceIntent);
                            } catch (FileNotFoundException fne) {
                                errorMessage = "Error saving audio file. Please check filesystem.";
                                Log.e(LOG_TAG, errorMessage);

                                return -1;
                            } catch (IOException e) {
                                errorMessage = "I/O error saving audio file. Please check filesystem.";
                                Log.e(LOG_TAG, errorMessage);

                                return -1;
                            } finally {
                                // The request is aborted, which releases its connection whether
                                // the chapter was read to the end or not.
                                httpGet.abort();
                                try {
                                    // fos is still null when the first chapter's file could not
                                    // be opened.
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Skipped chapters add their stored size, so the progress total covers
                            // the whole book. Example: with 3000000 bytes stored for chapter one,
                            // the first streamed block of chapter two publishes 3020480.
                            bytesDownloaded += contentUtils.getChapterSize(contentId,
                                    currentChapter.partNumber, currentChapter.chapterNumber);
                            publishProgress(bytesDownloaded);
                        }
                    }

                    // Checked again after each chapter, so a cancel between chapters stops the
                    // task before the next request.
                    if (isCancelled()) {
                        return 0;
                    }

                    chapterIndex++;
                }
            } else {
                errorMessage = "Unable to save audiobook. External storage not found.";

                return -1;
            }
        } else {
            errorMessage = "Error downloading audio. No network connection.";

            return -1;
        }

        // Reached only after every playlist chapter was either skipped as downloaded or streamed
        // to its declared length.
        return 1;
    }

    /**
     * Content id from params[0]; it is null until doInBackground has started.
     */
    public String getCurrentDownloadId() {
        return contentId;
    }

    public String getCurrentChapterDownloadId() {
        return chapterId;
    }

    /**
     * Becomes true when doInBackground starts.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Runs on the main thread for each publishProgress call. The broadcast carries the book id,
     * the byte total and the size from getDownloadSizeBytes, so a receiver can show a fraction
     * such as 40960 of 13107200 bytes.
     */
    @Override public void onProgressUpdate(Integer... progress) {
        if (progress[0] != lastProgress) {
            lastProgress = progress[0];
        }

        // content is null once onPostExecute has run, and from then on nothing is broadcast.
        if (content != null) {
            progressExtras.putString("content.id", content.contentId);
            progressExtras.putInt("message.download.progress", progress[0]);
            progressExtras.putInt("message.download.totalsize", getDownloadSizeBytes());
            progressIntent.putExtras(progressExtras);

            LocalBroadcastManager.getInstance(audioService.getApplicationContext())
                    .sendBroadcast(progressIntent);
        }
    }

    /**
     * AsyncTask calls this only when the task was not cancelled. Every return of 0 follows a true
     * isCancelled(), so 0 goes to onCancelled, and this method sees 1 or -1.
     */
    @Override public void onPostExecute(Integer result) {
        ContentValues updateVals = new ContentValues();

        // On failure, the message goes to the service and the book goes back to NOT_DOWNLOADED,
        // whichever chapter failed. This method does not touch the chapter rows.
        if (result == -1) {
            serviceIntent.setAction("com.norleno.catalistdigital.mobile.action.DOWNLOAD_ERROR");
            serviceIntent.putExtra("error", errorMessage);
            serviceIntent.putExtra("content.id", content.contentId);
            audioService.startService(serviceIntent);
            updateVals.put("download_state",
                    DownloadState.NOT_DOWNLOADED.name());
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(audioService);
            // Elapsed time is measured from the start time stored under downloadTime plus the id.
            // Example: 95400 ms gives 95 seconds after integer division. A stored 0 sends the
            // event with no value.
            if (prefs.contains("downloadTime" + content.contentId)) {
                long downloadTime = prefs.getLong("downloadTime" + content.contentId, 0);

                if (downloadTime != 0) {
                    long downloadMs = Calendar.getInstance().getTime().getTime() - downloadTime;
                    long totalSeconds = downloadMs / DateUtils.SECOND_IN_MILLIS;

                    Log.d(LOG_TAG, "Download took " + totalSeconds + " seconds.");
                    EasyTracker.getTracker()
                            .sendEvent("Content", "Download Complete", content.contentId,
                                    totalSeconds);
                } else {
                    EasyTracker.getTracker()
                            .sendEvent("Content", "Download Complete", content.contentId, null);
                }

                // The key is removed so that a later download of the same book does not measure
                // from this start.
                prefsEditor = prefs.edit();
                prefsEditor.remove("downloadTime" + content.contentId);
                prefsEditor.commit();
            }

            serviceIntent.setAction("com.norleno.catalistdigital.mobile.action.DOWNLOAD_COMPLETE");
            serviceIntent.putExtra("content.id", content.contentId);
            audioService.startService(serviceIntent);

            // On success, only partial_download_size is reset here, and the book's download_state
            // is not changed.
            updateVals.put("partial_download_size", 0);
        }

        contentUtils.updateContent(content.contentId, updateVals);
        // With content cleared, a later onCancelled or progress update for this task does nothing.
        content = null;
    }

    /**
     * cancelled takes precedence over paused. When neither flag is set, the update carries no
     * values, and the service intent keeps whatever action it last had. A task that the service
     * has already replaced with a new one for the same content (a restart) reports nothing, so
     * neither its state nor its report undoes the new download.
     */
    @Override protected void onCancelled(Integer result) {
        if (content != null && AudioDownloadService.curDownloadTasks.get(content.contentId) == this) {
            String contentId = content.contentId;
            ContentValues updateVals = new ContentValues();

            if (cancelled) {
                serviceIntent.setAction("com.norleno.catalistdigital.mobile.action.DOWNLOAD_CANCELLED");
                updateVals
                        .put("download_state",
                                DownloadState.NOT_DOWNLOADED.name());
            } else if (paused) {
                serviceIntent.setAction("com.norleno.catalistdigital.mobile.action.DOWNLOAD_PAUSED");
                updateVals.put("download_state",
                        DownloadState.DOWNLOAD_PAUSED.name());
                // lastProgress is the whole-book total, so the stored partial size includes
                // chapters already finished, not just the bytes of the chapter in progress.
                updateVals.put("partial_download_size", lastProgress);
            }

            contentUtils.updateContent(contentId, updateVals);

            serviceIntent.putExtra("content.id", content.contentId);
            audioService.startService(serviceIntent);
        }
    }

    /**
     * content.downloadSize is parsed as megabytes with a dot decimal, whatever the device's locale.
     * If it is missing or does not parse, the result is 0.
     */
    private int getDownloadSizeBytes() {
        double megabytes = 0;

        try {
            // Example: "12.5" gives 12.5 × 1048576 = 13107200 bytes. NumberFormat stops at the
            // first character it cannot use, so "12.5 MB" also gives 12.5. Sizes of 2048 MB or
            // more exceed the int range, and the cast yields Integer.MAX_VALUE.
            megabytes = NumberFormat.getInstance(Locale.US).parse(content.downloadSize).doubleValue();
        } catch (Exception e) {
        }

        return (int) (megabytes * 1048576);
    }

    /**
     * Only records the reason; onCancelled reads it once the task has been cancelled.
     */
    public void cancelDownload() {
        cancelled = true;
    }

    /**
     * Records a pause, which onCancelled reports as DOWNLOAD_PAUSED unless cancelDownload was also
     * called.
     */
    public void pauseDownload() {
        paused = true;
    }
}
