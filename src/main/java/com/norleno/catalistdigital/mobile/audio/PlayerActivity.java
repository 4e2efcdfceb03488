/*
 * Runs the audio-chapter player screen, passing control back and forth with PlaybackService.
 * onCreate resolves the content and starting chapter from the launch intent, builds the views,
 * loads cover art sized to the screen density, and starts a ChapterFileTask for the chapter.
 * onResume binds to the service, restores the saved last location, registers broadcast receivers
 * and schedules the progress and sleep runnables; onPause undoes each of these. Buttons and the
 * seek bar become intents sent through startService, and playback state comes back through
 * setProgress and updateProgressDisplay. The sleep timer lives in shared preferences under
 * "content.sleep": 0 means off, -1 means end of chapter, and any other value is an absolute
 * deadline in epoch milliseconds.
 */
package com.norleno.catalistdigital.mobile.audio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.CatalistDigital;
import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.SettingsActivity;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.exceptions.CatalistException;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.social.ShareHearQuoteActivity;
import com.norleno.catalistdigital.model.Bookmark;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.ChapterChangeReceiver;
import unnamed.ChapterDisplayRunnable;
import unnamed.ChapterFileTask;
import unnamed.BookmarkDialogListener;
import unnamed.CancelDialogListener;
import unnamed.PlayerHeadsetReceiver;
import unnamed.PlayerResetReceiver;
import unnamed.PlayerServiceConnection;
import unnamed.ProgressUpdateRunnable;
import unnamed.SleepDisplayRunnable;
import unnamed.SleepStopListener;

/**
 * This one object is the listener for view clicks, seek-bar drags, progress-dialog keys, the sleep
 * dialog's positive button and the bookmark long press; onClick(View) picks its branch by
 * comparing the clicked view with each stored button field.
 */
public class PlayerActivity extends SherlockActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener, DialogInterface.OnClickListener, View.OnLongClickListener {

    final String logTag = "PlayerActivity";

    private BroadcastReceiver playbackUpdateReceiver;
    private BroadcastReceiver playbackCompleteReceiver;
    /**
     * Posts ChapterDisplayRunnable and the two repeating updater runnables to the main thread's
     * queue.
     */
    private Handler handler;

    /**
     * Self reference, used as the Context for intents and toasts and handed out through
     * getActivity.
     */
    private PlayerActivity activity;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView chapterText;
    /**
     * Static, so it refers to the text view of the most recently created instance.
     */
    private static TextView timeView;
    private TextView sleepText;
    private TextView durationText;

    private ImageView coverImage;
    private ImageView bookmarkButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton hearQuotesButton;

    /**
     * Static and created lazily by showProgressDialog; onPause nulls it so the next show builds a
     * dialog for the current window.
     */
    private static ProgressDialog progressDialog;

    private LinearLayout panel;
    private LinearLayout toggleArea;
    private LinearLayout tapArea;

    private MenuItem bookmarkMenuItem;
    private MenuItem sleepMenuItem;

    private View sleepDialogView;
    private RadioGroup sleepOptions;

    private CatalistContent content;
    /**
     * Static and reachable without an instance through getCurrentChapter and setCurrentChapter.
     */
    private static CatalistContentChapter currentChapter;

    private LayoutInflater layoutInflater;

    private Bundle extras;
    private Intent launchIntent;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private ContentValues bookmarkValues;

    /**
     * The last reported playback state: chapter length and position in milliseconds, plus buffered
     * share as 0-100. setProgress and onResume write it, and updateProgressDisplay reads it.
     */
    private int bufferedPercent;
    private int position;
    private int maxProgress;
    /**
     * -1 means no pending seek. PLAY_CHAPTER and PLAY_BOOKMARK launches set it from the SEEK_TO
     * extra.
     */
    private int seekToPosition = -1;
    /**
     * -1 means none. It is set from the saved last-location bookmark on a LISTEN_NOW launch.
     */
    private int lastLocationPosition = -1;
    /**
     * Counts volume-up presses since the last onResume; a toast appears on exactly the 25th press.
     */
    private int volumeKeyPresses;

    private boolean chapterPending;
    private boolean playing;
    private boolean pausedForBookmark;
    /**
     * Set when next or previous starts a chapter change and cleared only by setProgress, so
     * further next and previous taps are ignored until the service reports progress again.
     */
    private boolean busy;
    /**
     * Guards the bookmark branch of onClick against a second entry while an insert is in progress.
     */
    private boolean bookmarkSaving;
    /**
     * Set through setServiceBound by the connection object and cleared in onPause after unbinding;
     * it gates every call on playbackService.
     */
    private boolean serviceBound;
    /**
     * True when opening the sleep dialog paused playback, so that confirming a time resumes it.
     */
    private boolean pausedForSleepDialog;

    /**
     * Chapter length in milliseconds, parsed from the chapter's duration string.
     */
    private long duration;

    private float density;

    /**
     * Filled through the accessors before a bookmark click, then read by that click and reset to
     * null.
     */
    private String bookmarkTitle;
    private String bookmarkDescription;

    private ContentUtils contentUtils;

    private PlaybackService playbackService;
    private Intent serviceIntent;

    private LocalBroadcastManager broadcastManager;

    private AudioManager audioManager;

    /**
     * SLEEP_OFF and SLEEP_END_OF_CHAPTER are stored as they are; the others are durations in
     * milliseconds, for example SLEEP_5 = 5 × 60 × 1000 = 300000, and are added to
     * System.currentTimeMillis() to form the stored deadline.
     */
    public static final long SLEEP_OFF = 0;
    public static final long SLEEP_END_OF_CHAPTER = -1;
    public static final long SLEEP_5 = 300000;
    public static final long SLEEP_10 = 600000;
    public static final long SLEEP_15 = 900000;
    public static final long SLEEP_30 = 1800000;
    public static final long SLEEP_45 = 2700000;
    public static final long SLEEP_60 = 3600000;

    public static final String USER_SEEK = "com.norleno.catalistdigital.mobile.USER_SEEK";

    // Accessors for the helper classes in the unnamed package.
    public static long setDuration(PlayerActivity activity, long duration) {
        // Each setter returns the value it stored, and each clear method returns the reset value
        // (-1 or false), so a caller can use the call as an expression.
        activity.duration = duration;
        return duration;
    }

    public static ContentValues setBookmarkValues(PlayerActivity activity, ContentValues values) {
        activity.bookmarkValues = values;
        return values;
    }

    public static PlaybackService setPlaybackService(PlayerActivity activity, PlaybackService service) {
        activity.playbackService = service;
        return service;
    }

    public static CatalistContent setContent(PlayerActivity activity, CatalistContent content) {
        activity.content = content;
        return content;
    }

    /**
     * Static, with no activity argument, because it reads the shared static chapter field.
     */
    public static CatalistContentChapter getCurrentChapter() {
        return currentChapter;
    }

    public static CatalistContentChapter setCurrentChapter(CatalistContentChapter chapter) {
        currentChapter = chapter;
        return chapter;
    }

    public static String setBookmarkTitle(PlayerActivity activity, String title) {
        activity.bookmarkTitle = title;
        return title;
    }

    public static boolean isPlaying(PlayerActivity activity) {
        return activity.playing;
    }

    public static boolean setServiceBound(PlayerActivity activity, boolean bound) {
        activity.serviceBound = bound;
        return bound;
    }

    public static ImageButton getPlayButton(PlayerActivity activity) {
        return activity.playButton;
    }

    public static String setBookmarkDescription(PlayerActivity activity, String description) {
        activity.bookmarkDescription = description;
        return description;
    }

    public static boolean clearPlaying(PlayerActivity activity) {
        activity.playing = false;
        return false;
    }

    public static CatalistContent getContent(PlayerActivity activity) {
        return activity.content;
    }

    public static ContentValues getBookmarkValues(PlayerActivity activity) {
        return activity.bookmarkValues;
    }

    public static SeekBar getSeekBar(PlayerActivity activity) {
        return activity.seekBar;
    }

    public static ImageView getBookmarkButton(PlayerActivity activity) {
        return activity.bookmarkButton;
    }

    public static boolean isPausedForBookmark(PlayerActivity activity) {
        return activity.pausedForBookmark;
    }

    public static boolean clearPausedForBookmark(PlayerActivity activity) {
        activity.pausedForBookmark = false;
        return false;
    }

    public static float getDensity(PlayerActivity activity) {
        return activity.density;
    }

    public static ImageView getCoverImage(PlayerActivity activity) {
        return activity.coverImage;
    }

    public static TextView getTitleText(PlayerActivity activity) {
        return activity.titleText;
    }

    public static TextView getChapterText(PlayerActivity activity) {
        return activity.chapterText;
    }

    public static long getDuration(PlayerActivity activity) {
        return activity.duration;
    }

    public static TextView getDurationText(PlayerActivity activity) {
        return activity.durationText;
    }

    public static PlayerActivity getActivity(PlayerActivity activity) {
        return activity.activity;
    }

    public static boolean isChapterPending(PlayerActivity activity) {
        return activity.chapterPending;
    }

    public static ContentUtils getContentUtils(PlayerActivity activity) {
        return activity.contentUtils;
    }

    public static int getSeekToPosition(PlayerActivity activity) {
        return activity.seekToPosition;
    }

    public static int clearSeekToPosition(PlayerActivity activity) {
        // Restores the -1 sentinel meaning that no seek is pending.
        activity.seekToPosition = -1;
        return -1;
    }

    public static int getLastLocationPosition(PlayerActivity activity) {
        return activity.lastLocationPosition;
    }

    public static int clearLastLocationPosition(PlayerActivity activity) {
        activity.lastLocationPosition = -1;
        return -1;
    }

    public static boolean isPausedForSleepDialog(PlayerActivity activity) {
        return activity.pausedForSleepDialog;
    }

    public static boolean clearPausedForSleepDialog(PlayerActivity activity) {
        activity.pausedForSleepDialog = false;
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        contentUtils = new ContentUtils(this);

        handler = new Handler();

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(getResources().getDrawable(2130837616));

        // Passing only DISPLAY_SHOW_CUSTOM replaces all other display options, so just the custom
        // actionbar_player view is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setCustomView(R.layout.actionbar_player);

        setContentView(R.layout.bookplayer);

        playbackUpdateReceiver = new PlaybackUpdateReceiver(this);
        playbackCompleteReceiver = new ChapterChangeReceiver(this, (byte) 0);

        // The screen opens assuming playback starts at once, which is why the play button gets the
        // pause icon below.
        playing = true;
        busy = false;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        EasyTracker.getInstance().setContext(this);

        BugSenseHandler.leaveBreadcrumb("Player");

        launchIntent = getIntent();

        extras = launchIntent.getExtras();

        // Without extras, content and currentChapter are not assigned here; being static,
        // currentChapter can still hold a chapter set by an earlier instance.
        if(extras != null) {

            if(extras.containsKey("content.id")) {
                content = contentUtils.getContent(extras.getString("content.id"));
            } else {
                content = null;
            }

            // If either the part key or the number key is present, the chapter is looked up by id,
            // part and number; otherwise the first entry of the content's playlist is used.
            if(extras.containsKey("content.chapter.part") || extras.containsKey("content.chapter.number")) {
                currentChapter = contentUtils.getChapter(extras.getString("content.id"), extras.getString("content.chapter.part"), extras.getString("content.chapter.number"));
            } else {
                currentChapter = contentUtils.getPlaylist(content.contentId).get(0);
            }
        }

        titleText = (TextView) findViewById(R.id.player_title);
        titleText.setText(content.title);

        chapterText = (TextView) findViewById(R.id.player_chaptertitle);
        chapterText.setText("Chapter " + currentChapter.chapterNumber);

        playbackUpdateReceiver = new PlaybackUpdateReceiver(this);
        playbackCompleteReceiver = new ChapterChangeReceiver(this, (byte) 0);

        playing = true;
        busy = false;
        seekToPosition = -1;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        seekBar = (SeekBar) findViewById(R.id.playerseekbar);
        playButton = (ImageButton) findViewById(R.id.pausebutton);
        prevButton = (ImageButton) findViewById(R.id.prevbutton);
        nextButton = (ImageButton) findViewById(R.id.nextbutton);
        rewindButton = (ImageButton) findViewById(R.id.rewindbutton);
        forwardButton = (ImageButton) findViewById(R.id.forwardbutton);
        coverImage = (ImageView) findViewById(R.id.playercoverimage);
        toggleArea = (LinearLayout) findViewById(R.id.toggleArea);
        tapArea = (LinearLayout) findViewById(R.id.touchArea);
        hearQuotesButton = (ImageButton) findViewById(R.id.play_hear_quotes_button);

        pausedForBookmark = false;

        panel = (LinearLayout) findViewById(R.id.panel);

        // The pause icon matches playing = true; updateProgressDisplay later syncs the icon to the
        // service's real state.
        playButton.setImageResource(R.drawable.stat_player_playbuttonpause);
        prevButton.setImageResource(R.drawable.spinner_disabled_pressed_holo_dark);
        nextButton.setImageResource(R.drawable.stat_player_nextbutton);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The bookmark button is inflated separately instead of found in the layout, because
        // onCreateOptionsMenu installs it as the action view of the bookmark menu item.
        bookmarkButton = (ImageView) layoutInflater.inflate(R.layout.bookmarker, null);
        bookmarkButton.setOnClickListener(this);
        bookmarkButton.setOnLongClickListener(this);

        seekBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        hearQuotesButton.setOnClickListener(this);
        toggleArea.setOnClickListener(this);
        panel.setOnClickListener(this);
        tapArea.setOnClickListener(this);

        if(currentChapter != null) {
            // Long.parseLong throws NumberFormatException if the stored duration isn't a whole
            // number.
            duration = Long.parseLong(currentChapter.duration);
        } else {
            duration = 0;
        }

        durationText = (TextView) findViewById(R.id.durationText);
        durationText.setText(ContentUtils.getTimeString(duration));

        timeView = (TextView) findViewById(R.id.timeText);
        sleepText = (TextView) findViewById(R.id.sleepText);

        density = getApplicationContext().getResources().getDisplayMetrics().density;

        // Picks the cover size from screen density: below 2.0 uses the 250 suffix, exactly 2.0
        // uses 500, and above uses 1000. For example, 1.5 loads the 250 image and 3.0 the 1000
        // one; the 250 placeholder covers both loading and failure.
        if(density < 2.0) {
            Picasso.with(this)
            .load(getString(R.string.url_learningcontent_baseURL) + content.contentId + getString(R.string.url_learningcontent_res250))
            .placeholder(R.drawable.placeholder250)
            .error(R.drawable.placeholder250)
            .into(coverImage);
        } else if(density == 2.0) {
            Picasso.with(this)
            .load(getString(R.string.url_learningcontent_baseURL) + content.contentId + getString(R.string.url_learningcontent_res500))
            .placeholder(R.drawable.placeholder250)
            .error(R.drawable.placeholder250)
            .into(coverImage);
        } else {
            Picasso.with(this)
            .load(getString(R.string.url_learningcontent_baseURL) + content.contentId + getString(R.string.url_learningcontent_res1000))
            .placeholder(R.drawable.placeholder250)
            .error(R.drawable.placeholder250)
            .into(coverImage);
        }

        // The launch intent must carry an action, since equals is called on it directly.
        if(launchIntent.getAction().equals("com.norleno.catalistdigital.mobile.LISTEN_NOW")) {
            // A LISTEN_NOW launch resumes from the saved last location: it replaces currentChapter
            // and keeps the offset, so a stored "125000" becomes lastLocationPosition 125000.
            Bookmark mostRecent = contentUtils.getLastLocation(content.contentId);

            if(mostRecent != null) {
                currentChapter = contentUtils.getChapter(mostRecent.contentId, mostRecent.partNumber, mostRecent.chapterNumber);
                lastLocationPosition = Integer.parseInt( mostRecent.milliseconds );
            }
        } else if(launchIntent.getAction().equals("com.norleno.catalistdigital.mobile.PLAY_CHAPTER") || launchIntent.getAction().equals("com.norleno.catalistdigital.mobile.PLAY_BOOKMARK")){
            // A missing SEEK_TO extra yields 0, which means start of the chapter.
            seekToPosition = extras.getInt("com.norleno.catalistdigital.mobile.SEEK_TO", 0);
        }


        chapterPending = false;

        if(currentChapter != null) {
            // From API 11, AsyncTask.execute runs tasks one at a time on a single background
            // thread, so the thread-pool executor is named to let this task run alongside others;
            // older releases only have execute. The launch action is passed as the task parameter.
            if(Build.VERSION.SDK_INT >= 11) {
                new ChapterFileTask(this, content, currentChapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, launchIntent.getAction());
            } else {
                new ChapterFileTask(this, content, currentChapter).execute(launchIntent.getAction());
            }

            // Stores the chapter and posts its display update.
            newChapter(content, currentChapter);

            playButton.setImageResource(R.drawable.stat_player_playbuttonpause);
            playing = true;
        }else if(CatalistDigital.uiInForeground){
            Toast.makeText(activity, "Chapter information not found.", Toast.LENGTH_LONG).show();
        }

        // Cached for setSleepTimer's check of whether music is active.
        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
    }

    public void displayBookmarkEditor() {

        // When playing is true, routing through the play-button handler sends PAUSE along with a
        // last-location bookmark request; pausedForBookmark records that, and the dialog listeners
        // can read it through isPausedForBookmark.
        if(((AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE)).isMusicActive() || playing) {
            onClick(playButton);
            pausedForBookmark = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The inflated dialog body is wrapped in a bare LinearLayout, and that wrapper becomes the
        // dialog view.
        LinearLayout layout = new LinearLayout(this);

        View v = getLayoutInflater().inflate(R.layout.bookmarker_dialog, null);

        builder.setTitle("Create Bookmark");

        layout.addView(v);

        EditText title = (EditText) v.findViewById(R.id.edittext_title);

        EditText description = (EditText) v.findViewById(R.id.edittext_description);
        // Lets the description wrap onto several lines without scrolling sideways.
        description.setSingleLine(false);
        description.setHorizontalScrollBarEnabled(false);

        builder.setView(layout);

        // The OK listener gets both EditText views, so it reads their text when the button is
        // pressed rather than now.
        builder.setPositiveButton("Ok", new BookmarkDialogListener(this,title,description));
        builder.setNegativeButton("Cancel", new CancelDialogListener(this));

        builder.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        EasyTracker.getInstance().activityStart(this);

        serviceIntent = new Intent(this, PlaybackService.class);
        // Flags of 0 omit BIND_AUTO_CREATE, so the binding only connects while the service exists;
        // serviceBound is updated through setServiceBound by the connection object.
        bindService(serviceIntent, serviceConnection, 0);

        // Restores the chapter display and progress fields from the saved last location before the
        // service reports anything.
        Bookmark lastLocation = contentUtils.getLastLocation(content.contentId);

        if(lastLocation != null) {
            CatalistContentChapter chapter = contentUtils.getChapter(lastLocation.contentId, lastLocation.partNumber, lastLocation.chapterNumber);
            newChapter(content, chapter);

            // Both values are parsed from strings; a chapter duration of "3600000" gives
            // maxProgress 3600000, one hour. Buffering starts at 0 until an update arrives.
            maxProgress = Integer.valueOf(chapter.duration);
            position = Integer.valueOf(lastLocation.milliseconds);
            bufferedPercent = 0;
        }

        volumeKeyPresses = 0;

        // The first display refresh happens after one second. updateProgressDisplay, and
        // updateSleepDisplay while a timer is active, each repost their runnable 1000 ms later.
        handler.postDelayed(sleepUpdater, 1000);
        handler.postDelayed(progressUpdater, 1000);

        // The quote button is hidden unless the preference is set; it defaults to false.
        if(preferences.getBoolean("config.hearquotes.enabled", false)) {
            hearQuotesButton.setVisibility(View.VISIBLE);
        } else {
            hearQuotesButton.setVisibility(View.GONE);
        }

        // Stays up until updateProgressDisplay finds a bound service that isn't buffering and
        // hides it.
        showProgressDialog();

        Intent updateIntent = new Intent(this, PlaybackService.class);
        updateIntent.setAction("com.norleno.catalistdigital.mobile.START_UPDATES");
        startService(updateIntent);

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("com.norleno.catalistdigital.mobile.UPDATE");
        updateFilter.addAction("com.norleno.catalistdigital.mobile.SEEK_COMPLETE");

        // Each receiver registered here is unregistered in onPause, so the two lists must stay
        // matched. The headset receiver goes through Context.registerReceiver because
        // ACTION_HEADSET_PLUG is a system broadcast, not a local one.
        broadcastManager.registerReceiver(playbackUpdateReceiver, updateFilter);
        broadcastManager.registerReceiver(playbackCompleteReceiver, new IntentFilter("com.norleno.catalistdigital.mobile.PLAYBACK_COMPLETE"));
        broadcastManager.registerReceiver(closeReceiver, new IntentFilter("com.norleno.catalistdigital.mobile.CLOSE"));
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        CatalistDigital.uiInForeground = true;
    }


    @Override
    protected void onPause() {
        super.onPause();

        broadcastManager.unregisterReceiver(playbackUpdateReceiver);
        broadcastManager.unregisterReceiver(playbackCompleteReceiver);
        broadcastManager.unregisterReceiver(closeReceiver);
        unregisterReceiver(headsetReceiver);

        // Dismissing and then nulling the static dialog keeps it from outliving this activity's
        // window; showProgressDialog builds a fresh one next time.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = null;

        // Stops both repeating runnables so that nothing touches the views while the screen is in
        // the background.
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacks(sleepUpdater);

        // Unbinding only when bound, because unbindService throws IllegalArgumentException for a
        // connection that isn't registered.
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        CatalistDigital.uiInForeground = false;
    }

    @Override
    protected void onStop() {

        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Both fields are stored even when null, but the display update is posted only when content
     * and chapter are both present; posting defers the view changes to the main thread's queue.
     */
    public void newChapter(CatalistContent content, CatalistContentChapter chapter) {

        this.content = content;
        currentChapter = chapter;

        if(content == null || chapter == null) {
            return;
        }

        handler.post(new ChapterDisplayRunnable(this, content, chapter));
    }

    /**
     * Records state only and does not redraw; clearing busy lets next and previous respond again
     * after a chapter change.
     */
    public void setProgress(int duration, int position, int percentBuffered) {
        maxProgress = duration;
        this.position = position;
        bufferedPercent = percentBuffered;

        busy = false;
    }

    public void updateProgressDisplay () {

        // Retries the flag-0 binding each tick while unbound, so the screen attaches once the
        // service is running.
        if(!serviceBound) {
            bindService(serviceIntent, serviceConnection, 0);
        }

        // While the service is buffering the dialog stays up; otherwise hide keeps the instance
        // for reuse and the bar is refreshed. Secondary progress scales the percentage to the
        // bar's max: 40% of 3600000 gives 1440000.
        if(serviceBound && playbackService.buffering()) {
            showProgressDialog();
        }else {
            if(progressDialog != null) { progressDialog.hide(); }

            seekBar.setEnabled(true);
            seekBar.setMax(this.maxProgress);
            seekBar.setProgress(this.position);
            seekBar.setSecondaryProgress((int) ((((float)bufferedPercent)/100.0)*seekBar.getMax()));
        }

        // The time text updates on every tick, even while buffering.
        timeView.setText(ContentUtils.getTimeString(position));

        // The icon and the playing flag follow the service only while bound; when unbound both are
        // left unchanged.
        if(serviceBound && playbackService.isPlaying()) {
            playButton.setImageResource(R.drawable.stat_player_playbuttonpause);
            playing = true;
        } else if(serviceBound && !playbackService.isPlaying()) {
            playButton.setImageResource(R.drawable.stat_player_playbutton);
            playing = false;
        }

        // Removing before posting keeps at most one pending progressUpdater, however many times
        // this runs.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Builds the dialog once per activity and reuses it afterwards. Its key listener is this
     * activity, so Back inside the dialog reaches onKey and finishes the screen, and a touch
     * outside does not dismiss it.
     */
    private synchronized void showProgressDialog() {

        if( progressDialog == null ) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.core_progress_default));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnKeyListener(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.show();
    }

    @Override
    public void onClick(View v) {

        Intent intent;

        if(v == playButton) {
            intent = new Intent(this, PlaybackService.class);

            // Play resumes from the seek bar's current progress, passed as SEEK_TO, so playback
            // starts where the bar shows.
            if(!playing) { //Play
                playButton.setImageResource(R.drawable.stat_player_playbuttonpause);
                playing = true;
                EasyTracker.getTracker().sendEvent("Content", "Play", null, null);
                EasyTracker.getTracker().sendEvent("Player", "Play", null, null);
                BugSenseHandler.leaveBreadcrumb("Play");

                intent.setAction("com.norleno.catalistdigital.mobile.PLAY_ENTRY");
                intent.putExtra("com.norleno.catalistdigital.mobile.SEEK_TO", seekBar.getProgress());

            } else {
                // pause

                playButton.setImageResource(R.drawable.stat_player_playbutton);
                playing = false;

                // Pausing also asks the service for a bookmark flagged as the last location, the
                // kind that getLastLocation reads in onResume and for LISTEN_NOW launches.
                Intent bookmarkService = new Intent(activity, PlaybackService.class);
                bookmarkService.setAction("com.norleno.catalistdigital.mobile.CREATE_BOOKMARK");
                bookmarkService.putExtra("com.norleno.catalistdigital.mobile.IS_LAST_LOCATION", true);
                startService(bookmarkService);

                EasyTracker.getTracker().sendEvent("Player", "Pause", null, null);
                BugSenseHandler.leaveBreadcrumb("Pause");

                // The pause intent asks the service to keep audio focus.
                intent.putExtra("com.norleno.catalistdigital.mobile.KEEP_AUDIO_FOCUS", true);
                intent.setAction("com.norleno.catalistdigital.mobile.PAUSE");
            }

            // Both play and pause intents identify the chapter by content id, part number and
            // chapter number.
            intent.putExtra("content.id", content.contentId);
            intent.putExtra("content.chapter.part", currentChapter.partNumber);
            intent.putExtra("content.chapter.number", currentChapter.chapterNumber);

            startService(intent);

        }else if(v == nextButton) {

            // Taps while busy are dropped. If nextAvailable returns null, busy stays true until
            // the next setProgress call.
            if(!busy) {
                busy = true;

                CatalistContentChapter next = null;

                try {
                    // Returns null when the current chapter is last, when the next chapter's file
                    // is missing or unreadable, or when the current chapter isn't found in the
                    // playlist.
                    next = nextAvailable();
                } catch (CatalistException e) {
                    Log.e(logTag, "Exception : " + e.getMessage() + " getting next chapter for content " + content.contentId);

                    if(CatalistDigital.uiInForeground) {
                        Toast.makeText(this, "Next chapter not available.", Toast.LENGTH_LONG).show();
                    }
                }

                if(next != null) {
                    // Shows the progress dialog, makes the next chapter current, starts its file
                    // task with the PLAY_CHAPTER action, and updates the display.
                    showProgressDialog();

                    currentChapter = next;
                    chapterPending = false;

                    if(Build.VERSION.SDK_INT >= 11) {
                        new ChapterFileTask(this, content, next).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "com.norleno.catalistdigital.mobile.PLAY_CHAPTER");
                    } else {
                        new ChapterFileTask(this, content, next).execute("com.norleno.catalistdigital.mobile.PLAY_CHAPTER");
                    }

                    newChapter(content, next);
                }

                EasyTracker.getTracker().sendEvent("Player", "Next Chapter", null, null);
                BugSenseHandler.leaveBreadcrumb("Next Chapter");
            }
        }else if(v == prevButton) {

            if(!busy) {

                // More than 2000 ms into the chapter restarts it from 0; at 2000 ms or less, the
                // previous chapter is loaded instead. A progress of 2500 restarts; 1500 goes back
                // a chapter.
                if(seekBar.getProgress() > 2000) {
                    try {
                        // The views are reset at once instead of waiting for the service's next
                        // update.
                        timeView.setText("0:00");
                        seekBar.setProgress(0);
                        seekBar.setSecondaryProgress(0);

                        intent = new Intent(this, PlaybackService.class);
                        intent.setAction("com.norleno.catalistdigital.mobile.PLAYBACK_RESTART");
                        intent.putExtra("com.norleno.catalistdigital.mobile.SEEK_TO", 0);

                        // Clears any pending seek so it can't apply after the restart.
                        seekToPosition = -1;

                        intent.putExtra("content.id", content.contentId);
                        intent.putExtra("content.chapter.part", currentChapter.partNumber);
                        intent.putExtra("content.chapter.number", currentChapter.chapterNumber);

                        startService(intent);

                        // Returning here skips the previous-chapter analytics event at the end.
                        return;
                    }catch(Exception e) {
                        // On failure, control falls through to the analytics event below without
                        // changing chapter.
                        Log.e(logTag, e.getMessage());
                    }
                } else {
                    // Set before the lookup, so a null result leaves busy true until setProgress
                    // clears it.
                    busy = true;

                    CatalistContentChapter prev = null;

                    try {
                        prev = prevAvailable();
                    } catch (CatalistException e) {
                        if(CatalistDigital.uiInForeground) {
                            Toast.makeText(activity, "Previous chapter not available.", Toast.LENGTH_LONG).show();
                        }
                    }

                    if(prev != null) {
                        showProgressDialog();

                        currentChapter = prev;
                        chapterPending = false;

                        if(Build.VERSION.SDK_INT >= 11) {
                            new ChapterFileTask(this, content, prev).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "com.norleno.catalistdigital.mobile.PLAY_CHAPTER");
                        } else {
                            new ChapterFileTask(this, content, prev).execute("com.norleno.catalistdigital.mobile.PLAY_CHAPTER");
                        }

                        newChapter(content, prev);
                    }
                }

                EasyTracker.getTracker().sendEvent("Player", "Previous Chapter", null, null);
                BugSenseHandler.leaveBreadcrumb("Previous Chapter");
            }

        }else if(v == bookmarkButton) {


            // Ignores a click while a save is in progress; the button is also disabled for that
            // time.
            if(bookmarkSaving) { return; }

            bookmarkButton.setEnabled(false);

            EasyTracker.getTracker().sendEvent("Bookmark", "Create", null, null);
            BugSenseHandler.leaveBreadcrumb("Create");

            bookmarkSaving = true;

            // One row for the bookmark provider: the offset is the seek bar's progress as a
            // decimal string, last_location is "false" to set it apart from pause-created rows,
            // and date is epoch milliseconds.
            bookmarkValues = new ContentValues();

            bookmarkValues.put("content_id", content.contentId);
            bookmarkValues.put("part_number", currentChapter.partNumber);
            bookmarkValues.put("chapter_number", currentChapter.chapterNumber);
            bookmarkValues.put("milliseconds", Integer.toString(seekBar.getProgress()));
            bookmarkValues.put("last_location", "false");
            bookmarkValues.put("date", new Date().getTime());

            // A null or empty title becomes "Bookmark"; the description falls back to "N/A" in the
            // same way.
            if(bookmarkTitle != null){
                if(bookmarkTitle.length() > 0) {
                    bookmarkValues.put("title", bookmarkTitle);
                } else {
                    bookmarkValues.put("title", "Bookmark");
                }
            } else {
                bookmarkValues.put("title", "Bookmark");
            }


            if(bookmarkDescription != null) {
                if(bookmarkDescription.length() != 0) {
                    bookmarkValues.put("description", bookmarkDescription);
                } else {
                    bookmarkValues.put("description", "N/A");
                }
            } else {
                bookmarkValues.put("description","N/A");
            }


            // The insert returns before the toast, so the saving flag is cleared in the same call.
            getContentResolver().insert(CatalistContentProvider.BOOKMARK_URI, bookmarkValues);

            if(CatalistDigital.uiInForeground) {
                Toast.makeText(this, "Bookmark Added", Toast.LENGTH_LONG).show();
            }

            bookmarkSaving = false;
            bookmarkButton.setEnabled(true);
            // Clearing the editor text means the next plain click uses the default title and
            // description.
            bookmarkTitle = null;
            bookmarkDescription = null;

        }else if(v == forwardButton) {
            //forward
            EasyTracker.getTracker().sendEvent("Player", "Forward 15", null, null);
            BugSenseHandler.leaveBreadcrumb("Forward 15");

            // Only the action is sent; the service applies the skip from its own position.
            intent = new Intent(this, PlaybackService.class);
            intent.setAction("com.norleno.catalistdigital.mobile.FORWARD_30");
            startService(intent);

        }else if(v == rewindButton) {
            //rewind
            EasyTracker.getTracker().sendEvent("Player", "Back 15", null, null);
            BugSenseHandler.leaveBreadcrumb("Back 15");

            intent = new Intent(this, PlaybackService.class);
            intent.setAction("com.norleno.catalistdigital.mobile.BACK_30");
            startService(intent);

        }else if(v == toggleArea) {

            // Switches between VISIBLE and INVISIBLE, so the panel keeps its layout space while
            // hidden.
            if(panel.getVisibility() == View.INVISIBLE) {

                panel.setVisibility(View.VISIBLE);
            } else {

                panel.setVisibility(View.INVISIBLE);
            }
        }else if(v == hearQuotesButton) {
            // Passes position, the last value reported to setProgress, rather than the seek bar's
            // current progress.
            startActivity(new Intent(this, ShareHearQuoteActivity.class).putExtra("content.id", content.contentId).putExtra("content.chapter.part", currentChapter.partNumber)
                    .putExtra("content.chapter.number", currentChapter.chapterNumber).putExtra("seek.position", position));
        }
    }

    /**
     * Scans the playlist linearly for the current chapter's id and returns the following entry
     * only if its file exists and is readable. It returns null at the end of the list, on a
     * missing or unreadable file, when the chapter isn't found, or when the playlist is empty; the
     * last two cases also show a toast.
     */
    public CatalistContentChapter nextAvailable() throws CatalistException {

        CatalistContentChapter next = null;

        ArrayList<CatalistContentChapter> playlist = (ArrayList<CatalistContentChapter>) contentUtils.getPlaylist(content.contentId);

        if(playlist != null && !playlist.isEmpty()){

            int pos = -1;

            for(int i=0; i<playlist.size(); i++) {
                if(playlist.get(i).getChapterId().equals(currentChapter.getChapterId())) {
                    pos = i;
                    break;
                }
            }

            if(pos == -1) {
                Log.e(logTag, "ERROR finding chapter " + currentChapter.getChapterId());

                if(CatalistDigital.uiInForeground) {
                    Toast.makeText(this, "ERROR finding chapter " + currentChapter.chapterNumber, Toast.LENGTH_LONG).show();
                }

            }else {
                // With 5 entries and pos 4, 5 > 5 is false, so the last chapter has no next.
                if(playlist.size() > pos+1) {
                    next = playlist.get(pos+1);

                    if(!isChapterAvailable(next)) {
                        next = null;
                    }
                }
            }
        } else if(CatalistDigital.uiInForeground) {
            Toast.makeText(this, "Missing audio chapters. Please try again.", Toast.LENGTH_LONG).show();
        }

        return next;
    }

    /**
     * Mirrors nextAvailable, looking one entry back. The pos > 0 check makes the first chapter, at
     * index 0, return null.
     */
    public CatalistContentChapter prevAvailable() throws CatalistException {

        CatalistContentChapter prev = null;

        ArrayList<CatalistContentChapter> playlist = (ArrayList<CatalistContentChapter>) contentUtils.getPlaylist(content.contentId);

        if(playlist != null && !playlist.isEmpty()) {
            int pos = -1;

            for(int i=0; i<playlist.size(); i++) {
                if(playlist.get(i).getChapterId().equals(currentChapter.getChapterId())) {
                    pos = i;
                    break;
                }
            }

            if(pos == -1) {
                Log.e(logTag, "ERROR finding chapter " + currentChapter.getChapterId());

                if(CatalistDigital.uiInForeground) {
                    Toast.makeText(this, "ERROR finding chapter " + currentChapter.chapterNumber, Toast.LENGTH_LONG).show();
                }
            }else {
                if(pos>0) {
                    prev = playlist.get(pos-1);

                    if(!isChapterAvailable(prev)) {
                        prev = null;
                    }
                }
            }
        } else if(CatalistDigital.uiInForeground) {
            Toast.makeText(this, "Missing audio chapters. Please try again.", Toast.LENGTH_LONG).show();
        }

        return prev;
    }

    /**
     * A chapter counts as available only if its local file exists and can be read;
     * CatalistException from getChapterFile goes up to the caller.
     */
    private boolean isChapterAvailable(CatalistContentChapter chapter) throws CatalistException {

        File file = ContentUtils.getChapterFile(this, chapter);
        return file.exists() && file.canRead();
    }

    /**
     * Left empty: the service hears about a new position only when the drag ends in
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        bookmarkMenuItem = menu.add(R.string.menu_bookmark);
        // With the bookmark image as its action view, taps reach onClick(View) and onLongClick,
        // not onOptionsItemSelected.
        bookmarkMenuItem.setActionView(bookmarkButton);
        bookmarkMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        sleepMenuItem = menu.add(R.string.menu_sleep);

        menu.add(R.string.menu_settings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        // The sleep item toggles: a stored non-zero value, whether a deadline or end of chapter,
        // cancels the timer; otherwise the dialog opens with a freshly inflated view.
        if(item == sleepMenuItem) {

            if(preferences.contains("content.sleep") && preferences.getLong("content.sleep", SLEEP_OFF) != SLEEP_OFF) {
                cancelSleepTimer();
            } else {
                setSleepTimer(false);
            }
        } else if(item.getTitle().equals(getResources().getString(R.string.menu_settings))) {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }

        return true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the periodic refresh so the thumb doesn't jump back to the reported position
        // during a drag.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Sends the dragged position to the service; progressUpdater is not reposted here.
        Intent intent = new Intent(this,PlaybackService.class);
        intent.setAction("com.norleno.catalistdigital.mobile.SEEK_TO");
        intent.putExtra("com.norleno.catalistdigital.mobile.SEEK_TO", seekBar.getProgress());

        EasyTracker.getTracker().sendEvent("Player", "Progress Search", null, null);
        BugSenseHandler.leaveBreadcrumb("Progress Search");

        startService(intent);
    }

    private void cancelSleepTimer() {
        // Asks the service to stop its timer, hides the label, and stores SLEEP_OFF so that
        // updateSleepDisplay and the menu toggle see the timer as off.
        Intent sleepCanceler = new Intent(activity, PlaybackService.class);
        sleepCanceler.setAction("com.norleno.catalistdigital.mobile.STOP_SLEEP_TIMER");
        startService(sleepCanceler);

        sleepText.setText("00 min");
        sleepText.setVisibility(View.INVISIBLE);

        preferencesEditor = preferences.edit();
        preferencesEditor.putLong("content.sleep", SLEEP_OFF);
        preferencesEditor.commit();
    }

    public void setSleepTimer(boolean keepView) {

        // Pauses only when music is active and playing is true; the flag lets the positive button
        // resume afterwards.
        pausedForSleepDialog = false;

        if(audioManager.isMusicActive() && playing) {
            onClick(playButton);
            pausedForSleepDialog = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Set Sleep Timer");

        // keepView true reuses the previously inflated dialog view and its current radio
        // selection.
        if(!keepView) {
            sleepDialogView = layoutInflater.inflate(R.layout.sleeptimer_dialog, null);
        }

        sleepOptions = (RadioGroup) sleepDialogView.findViewById(R.id.sleeptimer_options);

        builder.setView(sleepDialogView);

        // Before API 11, forces the inverse dialog background.
        if(Build.VERSION.SDK_INT < 11) {
            builder.setInverseBackgroundForced(true);
        }

        // OK goes to onClick(DialogInterface, int) on this activity; the stop button goes to
        // SleepStopListener.
        builder.setPositiveButton(getResources().getString(R.string.selector_response_ok), this);
        builder.setNegativeButton(getResources().getString(R.string.selector_response_stop), new SleepStopListener(this));

        builder.create().show();
    }

    /**
     * Computes the time left: for end of chapter it's the seek bar's max minus its progress;
     * otherwise it's the stored deadline minus now. Time past the deadline cancels the timer.
     */
    public void updateSleepDisplay() {

        long sleepTime = preferences.getLong("content.sleep", SLEEP_OFF);

        if(sleepTime == SLEEP_OFF) {
            sleepText.setText("00 min");
            sleepText.setVisibility(View.INVISIBLE);
        } else {
            long timeLeft;

            if(sleepTime == SLEEP_END_OF_CHAPTER) {
                timeLeft = seekBar.getMax()-seekBar.getProgress();
            } else {
                timeLeft = sleepTime-System.currentTimeMillis();
            }

            if(timeLeft < 0) {
                cancelSleepTimer();
                return;
            } else if(timeLeft<60000) {
                String sleepSec = String.format(Locale.getDefault(), "%02d ", TimeUnit.MILLISECONDS.toSeconds(timeLeft));
                sleepText.setText("Zzz in " + sleepSec + "sec");
            } else {
                String sleepMin = String.format(Locale.getDefault(), "%02d ", TimeUnit.MILLISECONDS.toMinutes(timeLeft));
                sleepText.setText("Zzz in " + sleepMin + "min");
            }

            sleepText.setVisibility(View.VISIBLE);

            // Reposts only while a timer is active, so with the timer off the updater stays idle
            // until onResume or a new selection schedules it.
            handler.removeCallbacks(sleepUpdater);
            handler.postDelayed(sleepUpdater, 1000);
        }
    }

    /**
     * These field initializers run when the object is constructed, before onCreate, and each
     * helper keeps a reference to this activity.
     */
    private ServiceConnection serviceConnection = new PlayerServiceConnection(this);

    private BroadcastReceiver closeReceiver = new PlayerResetReceiver(this, (byte) 0);

    private BroadcastReceiver headsetReceiver = new PlayerHeadsetReceiver(this);

    private Runnable sleepUpdater = new SleepDisplayRunnable(this);

    private Runnable progressUpdater = new ProgressUpdateRunnable(this);

    @Override
    public boolean onLongClick(View view) {

        // A long press on the bookmark button opens the editor instead of saving right away.
        // Returning true consumes the event, so no click follows.
        if(view == bookmarkButton) {
            displayBookmarkEditor();
        }

        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // With no radio option checked, nothing is stored, no intent is sent and playback is not
        // resumed.
        if(sleepOptions.getCheckedRadioButtonId() != -1) {

            RadioButton selected = (RadioButton) sleepDialogView.findViewById(sleepOptions.getCheckedRadioButtonId());
            String selectedText = (String) selected.getText();

            preferencesEditor = preferences.edit();

            // Matches the chosen button's text against the string resources. Timed options store
            // now plus their duration, so 15 minutes stores now + 900000; end of chapter stores
            // -1.
            if(selectedText.equals(getString(R.string.dialog_sleep_5))) {
                preferencesEditor.putLong("content.sleep", System.currentTimeMillis()+SLEEP_5);
            } else if(selectedText.equals(getString(R.string.dialog_sleep_10))) {
                preferencesEditor.putLong("content.sleep", System.currentTimeMillis()+SLEEP_10);
            } else if(selectedText.equals(getString(R.string.dialog_sleep_15))) {
                preferencesEditor.putLong("content.sleep", System.currentTimeMillis()+SLEEP_15);
            } else if(selectedText.equals(getString(R.string.dialog_sleep_30))) {
                preferencesEditor.putLong("content.sleep", System.currentTimeMillis()+SLEEP_30);
            } else if(selectedText.equals(getString(R.string.dialog_sleep_45))) {
                preferencesEditor.putLong("content.sleep", System.currentTimeMillis()+SLEEP_45);
            } else if(selectedText.equals(getString(R.string.dialog_sleep_60))) {
                preferencesEditor.putLong("content.sleep", System.currentTimeMillis()+SLEEP_60);
            } else if(selectedText.equals(getString(R.string.dialog_sleep_eoc))) {
                preferencesEditor.putLong("content.sleep", SLEEP_END_OF_CHAPTER);
            }

            Intent sleepSetter = new Intent(activity, PlaybackService.class);
            sleepSetter.setAction("com.norleno.catalistdigital.mobile.START_SLEEP_TIMER");
            activity.startService(sleepSetter);


            preferencesEditor.commit();

            // Restarts the label countdown one second after the choice.
            handler.removeCallbacks(sleepUpdater);
            handler.postDelayed(sleepUpdater, 1000);

            // Resumes playback only if opening this dialog paused it, by toggling the play button
            // again.
            if(pausedForSleepDialog) {
                pausedForSleepDialog = false;
                onClick(playButton);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back dismisses the static progress dialog before finishing, so the dialog doesn't
        // outlive the window.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            finish();
        }

        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeKeyPresses++;

            // The toast appears only on exactly the 25th press since onResume, not on later ones.
            if(volumeKeyPresses == 25) {
                Toast.makeText(this, getResources().getString(R.string.player_max_vol), Toast.LENGTH_SHORT).show();
            }
        }

        // Passing to super keeps the default handling, such as the volume change itself.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        // Back pressed while the progress dialog has focus closes the player screen, not just the
        // dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            finish();
        }

        // Returning false leaves the key to the dialog's own handling as well.
        return false;
    }
}
