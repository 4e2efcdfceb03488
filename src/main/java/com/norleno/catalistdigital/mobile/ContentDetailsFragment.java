/*
 * Shows the details screen for one audiobook and drives its play, check-out, pause/resume and
 * delete actions. onActivityCreated reads the book once through ContentUtils and fills the views.
 * A cursor loader then re-reads the same row, replacing the shared content field and re-posting
 * the license-state updater on the handler. Download broadcasts arrive on a local receiver
 * registered in onStart and removed in onStop. The static accessors hand the fragment's private
 * views, formats and dates to the helper classes in the unnamed package, which read and write that
 * state from outside.
 */
package com.norleno.catalistdigital.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.services.AudioDownloadService;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.db.CatalistDatabaseHelper;
import com.norleno.catalistdigital.mobile.model.MobileProfile;
import com.norleno.catalistdigital.mobile.tasks.CheckinTask;
import com.norleno.catalistdigital.mobile.tasks.CheckoutTask;
import com.norleno.catalistdigital.mobile.ui.JellyBeanDescriptionHackTextView;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.DownloadState;
import com.norleno.catalistdigital.model.LicenseStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.ContentDetailsReceiver;
import unnamed.DialogCancelListener;
import unnamed.DownloadProgressUpdater;
import unnamed.LicenseStateUpdater;
import unnamed.StopPlaybackClickListener;

public class ContentDetailsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{
    
    /**
     * Formats used by updatePartialDownloadStatus: "#" gives a whole-number percent, and "#.0"
     * always keeps one decimal, so 5 becomes "5.0" and 0.5 becomes ".5".
     */
    private DecimalFormat wholeNumberFormat = new DecimalFormat("#");
    private DecimalFormat decimalFormat = new DecimalFormat("#.0");
    
    private Button playButton;
    private Button deleteButton;
    /**
     * Static, so one dialog is shared by every instance of this fragment and outlives any single
     * one; getProgressDialog exposes it to other classes.
     */
    private static ProgressDialog progressDialog;
    private LinearLayout downloadLayout;
    private RelativeLayout actionLayout;
    private ProgressBar downloadProgressBar;
    private ImageButton pauseButton;
    private ImageView coverImage;
    private TextView titleView;
    private TextView authorView;
    private TextView narratorView;
    private TextView progressTextView;
    private TextView progressLabelView;
    private TextView subtitleView;
    private TextView descriptionView;
    private TextView genreView;
    private TextView gradeLevelView;
    private TextView abridgmentView;
    private TextView launchDateView;
    private TextView runtimeView;
    private TextView publisherView;
    private TextView copyrightView;
    private TextView infoView;
    private LinearLayout detailsLayout;
    private TextView sizeView;
    private ImageView statusIconOne;
    private ImageView statusIconTwo;
    private TextView licenseView;
    private JellyBeanDescriptionHackTextView descriptionHackView;
    
    public ContentDetailsFragment() {
        super();
    }

    private Bundle savedBundle;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private MobileProfile profile;
    private Bundle arguments;
    private String contentId;
    private Date pendingDate;
    private Date startDate;
    private Date launchDate;
    private SimpleDateFormat isoFormat;
    private SimpleDateFormat shortDateFormat;
    private SimpleDateFormat launchDateFormat;
    private String progressContentId;
    private CatalistContent content;
    private IntentFilter filter;
    private CheckoutTask checkoutTask;
    private Handler handler;
    /**
     * These three helpers are built with this fragment during field initialisation, before
     * onCreate runs, so they must not rely on views or fields that are set later.
     */
    private BroadcastReceiver downloadReceiver = new ContentDetailsReceiver(this);
    private Runnable buttonUpdater = new LicenseStateUpdater(this);
    private Runnable progressUpdater = new DownloadProgressUpdater(this);
    /**
     * Filled from ContentUtils.getDownloadSize on each call to updatePartialDownloadStatus and
     * used there as the divisor for the percent.
     */
    private Integer downloadSize;
    private String contentKey;
    /**
     * Tracks whether downloadReceiver is registered, so onStart registers it only once between
     * stops.
     */
    private boolean receiverRegistered;
    private ContentUtils contentUtils;
    
    /**
     * The static accessors and setters below give the receiver, runnables and dialog listeners
     * constructed with this fragment access to its private state. Each one reads or writes exactly
     * one field of the given instance.
     */
    public static ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Each setter returns the value it stored, so a caller can assign and use it in one
     * expression.
     */
    public static Bundle setSavedBundle(ContentDetailsFragment downloadContentFragment, Bundle savedBundle) {
        downloadContentFragment.savedBundle = savedBundle;
        return savedBundle;
    }

    public static CatalistContent getContent(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.content;
    }

    public static String setProgressContentId(ContentDetailsFragment downloadContentFragment, String progressContentId) {
        downloadContentFragment.progressContentId = progressContentId;
        return progressContentId;
    }

    public static Date setPendingDate(ContentDetailsFragment downloadContentFragment, Date pendingDate) {
        downloadContentFragment.pendingDate = pendingDate;
        return pendingDate;
    }

    public static String getProgressContentId(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.progressContentId;
    }

    public static Date setStartDate(ContentDetailsFragment downloadContentFragment, Date startDate) {
        downloadContentFragment.startDate = startDate;
        return startDate;
    }

    public static LinearLayout getDetailsLayout(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.detailsLayout;
    }

    public static LinearLayout getDownloadLayout(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.downloadLayout;
    }

    public static Bundle getSavedBundle(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.savedBundle;
    }

    public static ProgressBar getDownloadProgressBar(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.downloadProgressBar;
    }

    public static DecimalFormat getDecimalFormat(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.decimalFormat;
    }

    public static DecimalFormat getWholeNumberFormat(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.wholeNumberFormat;
    }

    public static TextView getProgressTextView(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.progressTextView;
    }

    public static TextView getInfoView(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.infoView;
    }

    public static TabbedContentDetailsActivity getTabbedActivity(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.tabbedActivity;
    }

    public static Button getPlayButton(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.playButton;
    }

    public static SimpleDateFormat getIsoFormat(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.isoFormat;
    }

    public static Date getPendingDate(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.pendingDate;
    }

    public static SimpleDateFormat getShortDateFormat(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.shortDateFormat;
    }

    public static TextView getLicenseView(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.licenseView;
    }

    public static Button getDeleteButton(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.deleteButton;
    }

    public static TextView getProgressLabelView(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.progressLabelView;
    }

    public static ImageView getStatusIconOne(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.statusIconOne;
    }

    public static ImageView getStatusIconTwo(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.statusIconTwo;
    }

    public static ImageButton getPauseButton(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.pauseButton;
    }

    public static Date getStartDate(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.startDate;
    }

    public static Runnable getProgressUpdater(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.progressUpdater;
    }

    public static Handler getHandler(ContentDetailsFragment downloadContentFragment) {
        return downloadContentFragment.handler;
    }

    /**
     * Lets dialog listeners holding this fragment reach the private startDownload.
     */
    public static void startDownloadFromDialog(ContentDetailsFragment contentDetailsFragment) {
        contentDetailsFragment.startDownload();
    }

    /**
     * Starts the check-in task off the UI thread, then updates the local record at once without
     * waiting for the task's result. On Honeycomb and later, AsyncTask.execute runs tasks one at a
     * time on a single thread, so the thread pool is requested explicitly there.
     */
    public static void checkinAndArchive(ContentDetailsFragment contentDetailsFragment) {
        CheckinTask out = new CheckinTask(contentDetailsFragment.getActivity());
        ContentValues val = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            out.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentDetailsFragment.content);
        }
        else {
            out.execute(contentDetailsFragment.content);
        }
        val.put("license_status", LicenseStatus.NOT_IN_USE.name());
        // Decrements the stored count by one; for example, licensesInUse of 3 is written as 2. The
        // row is updated by contentKey (the "content.id" argument) but archived by
        // content.contentId.
        val.put("licenses_in_use", contentDetailsFragment.content.licensesInUse-1);
        contentDetailsFragment.contentUtils.updateContent(contentDetailsFragment.contentKey, val);
        contentDetailsFragment.contentUtils.archiveContent(contentDetailsFragment.content.contentId, true);
    }
    
    private TabbedContentDetailsActivity tabbedActivity;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The cast throws ClassCastException unless the host is a TabbedContentDetailsActivity.
        // Both fields are needed by onActivityCreated and the accessors, so this must run first.
        tabbedActivity = (TabbedContentDetailsActivity) getActivity();
        contentUtils = new ContentUtils(tabbedActivity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View out = inflater.inflate(R.layout.fragment_tabbed_details, container, false);
        
        titleView = (TextView) out.findViewById(R.id.titleView);
        subtitleView = (TextView) out.findViewById(R.id.subTitleView);
        authorView = (TextView) out.findViewById(R.id.authorView);
        narratorView = (TextView) out.findViewById(R.id.narratorView);
        publisherView = (TextView) out.findViewById(R.id.publisherView);
        abridgmentView = (TextView) out.findViewById(R.id.abridgementView);
        genreView = (TextView) out.findViewById(R.id.genreView);
        gradeLevelView= (TextView) out.findViewById(R.id.gradeLevelView);
        copyrightView = (TextView) out.findViewById(R.id.copyrightView);
        launchDateView = (TextView) out.findViewById(R.id.launchDateView);
        runtimeView = (TextView) out.findViewById(R.id.runtimeView);
        infoView = (TextView) out.findViewById(R.id.infoView);
        coverImage = (ImageView) out.findViewById(R.id.coverImage);
        playButton = (Button) out.findViewById(R.id.playButton);
        downloadLayout = (LinearLayout) out.findViewById(R.id.downloadLayout);
        deleteButton = (Button) out.findViewById(R.id.deleteButton);
        progressLabelView = (TextView) out.findViewById(R.id.progressLabelView);
        downloadProgressBar = (ProgressBar) out.findViewById(R.id.downloadProgressBar);
        progressTextView = (TextView) out.findViewById(R.id.downloadProgressTextView);
        // Only on API 16 exactly is the description view treated as the hack subclass. Exactly one
        // of descriptionHackView and descriptionView is set, and the same version test in
        // onActivityCreated picks which one to fill.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            descriptionHackView = (JellyBeanDescriptionHackTextView) out.findViewById(R.id.descriptionView);
        }
        else {
        descriptionView = (TextView) out.findViewById(R.id.descriptionView);
        }
        pauseButton = (ImageButton) out.findViewById(R.id.pauseButton);
        detailsLayout = (LinearLayout) out.findViewById(R.id.bookInfoLayout);
        sizeView = (TextView)out.findViewById(R.id.sizeValue);
        statusIconOne = (ImageView) out.findViewById(R.id.statusIconOne);
        statusIconTwo = (ImageView) out.findViewById(R.id.statusIconTwo);
        licenseView = (TextView) out.findViewById(R.id.licenseTextView);
        
        return out;
    }
    
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Runs after onCreate and onCreateView, so tabbedActivity, contentUtils and every view
        // field are already set. It runs before onStart, which needs the filter built here.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        arguments = getArguments();
        handler = new Handler();
        // This layout is looked up in the activity's view tree, not in this fragment's inflated
        // view.
        actionLayout = (RelativeLayout) tabbedActivity.findViewById(R.id.actionLayout);
        actionLayout.setOnClickListener(this);
        
        profile = LoginActivity.getCachedProfile(getActivity());
        
        // The arguments must hold "content.id". The book is read synchronously here so the views
        // can be filled now; loader 148 re-reads the same row and later replaces content in
        // onLoadFinished.
        contentKey = arguments.getString("content.id");
        content = contentUtils.getContent(contentKey);
        getLoaderManager().initLoader(148, arguments, this);
        // The cover URL is the configured base, the content id and the size suffix joined
        // together. A transparent drawable stands in both while loading and on error.
        Picasso.with(tabbedActivity).load(getString(R.string.audiobook_cover_url) + content.contentId + getString(R.string.cover_size)).
        placeholder(R.drawable.transparent_bg).
        error(R.drawable.transparent_bg).
        into(coverImage);

        detailsLayout.setVisibility(View.GONE);
        
        // Download and checkout actions this fragment listens for, delivered only through
        // LocalBroadcastManager, so only broadcasts sent inside this app arrive.
        filter = new IntentFilter();
        filter.addAction("com.norleno.catalistdigital.mobile.action.DOWNLOAD_PROGRESS");
        filter.addAction("com.norleno.catalistdigital.mobile.action.DOWNLOAD_MESSAGE");
        filter.addAction("com.norleno.catalistdigital.mobile.action.DOWNLOAD_STARTED");
        filter.addAction("com.norleno.catalistdigital.mobile.action.DOWNLOAD_CANCELLED");
        filter.addAction("com.norleno.catalistdigital.mobile.action.DOWNLOAD_PAUSED");
        filter.addAction("com.norleno.catalistdigital.mobile.action.CHECKOUT_SUCCESS");
        filter.addAction("com.norleno.catalistdigital.mobile.action.CHECKOUT_FAILURE");

        // Reset before onStart so that onStart registers the receiver.
        receiverRegistered = false;

        titleView.setText(content.title);
        // If the book doesn't have a subtitle, then hide it and reset the layout rules for the author view
        if (content.subTitle == null || (content.subTitle).equalsIgnoreCase("not available") || (content.subTitle).equals("")) {
            subtitleView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	params.addRule(RelativeLayout.BELOW, R.id.titleView);
        	params.addRule(RelativeLayout.RIGHT_OF, R.id.detailsCoverImageContainer);
        	authorView.setLayoutParams(params);
        }
        else {
        	subtitleView.setText(content.subTitle);
        }
        
        // Joins the authors with ", ", so ["A", "B"] becomes "by A, B". An empty list leaves just
        // "by ".
        StringBuffer authorBuffer = new StringBuffer();
        boolean firstRun = true;
        for (String curAuth : content.author) {
            if (firstRun) {
                authorBuffer.append(curAuth);
                firstRun = false;
            }
            else {
                authorBuffer.append(", " + curAuth);
            }
        }

        // "kk" is the 1–24 hour field, so midnight parses as hour 24. These formats use the
        // device's default locale; the launch date format is pinned to English because its month
        // names must match the stored text.
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");
        shortDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        launchDateFormat = new SimpleDateFormat("MMM d yyyy hh:mma", Locale.ENGLISH);
        authorView.setText("by " + authorBuffer.toString());
        // Only the first narrator is shown, and only if the book has one
        if (!content.narrator.isEmpty()) {
            narratorView.setText("Narrated by " + content.narrator.get(0));
        }
        else {
            narratorView.setVisibility(View.GONE);
        }
        // Only display/fill in the copyright if this book has one
        if (content.copyright != null && !content.copyright.equals("")) {
            copyrightView.setVisibility(View.VISIBLE);
            copyrightView.setText("Copyright: " + content.copyright);
        }
        else {
            copyrightView.setVisibility(View.GONE);
        }
        // Append the publisher release date only when it is present
        if (content.publisherReleaseDate != null && !content.publisherReleaseDate.equals("")) {
            // With no release date, only the publisher name is shown, with no trailing comma.
            publisherView.setText("Publisher: " + content.publisher + ", " + content.publisherReleaseDate);
        }
        else {
            publisherView.setText("Publisher: " + content.publisher);
        }
        // If the genre is null or empty then don't display it
        if (content.genre != null && !content.genre.equals("")) {
        	genreView.setVisibility(View.VISIBLE);
        	genreView.setText("Genre: " + content.genre);
        }
        else {
        	genreView.setVisibility(View.GONE);
        }
        // If the grade level is null or empty then don't display it
        if (content.gradeLevel != null && !content.gradeLevel.equals("")) {
        	gradeLevelView.setVisibility(View.VISIBLE);
        	gradeLevelView.setText("Grade Level: " + content.gradeLevel);
        }
        else {
        	gradeLevelView.setVisibility(View.GONE);
        }
        // If the abridgment is null or empty then don't display it
        if (content.abridgment != null && !content.abridgment.equals("")) {
        	abridgmentView.setVisibility(View.VISIBLE);
        	abridgmentView.setText("Abridgement: " + content.abridgment);
        }
        else {
        	abridgmentView.setVisibility(View.GONE);
        }
    	// If the launch date is null or empty then don't display it
        if (content.launchDate != null && !content.launchDate.equals("")) {
        	launchDateView.setVisibility(View.VISIBLE);
	        try {
	            launchDate = launchDateFormat.parse(content.launchDate);
	        }
	        catch (ParseException p) {
	            Log.e("ContentDetailsFragment", "Error parsing launch date: " + p.getMessage());
	            p.printStackTrace();
	        }
	        launchDateFormat.applyPattern("dd/MM/yyyy");
	        if (launchDate != null) {
	            launchDateView.setText("Our Launch Date: " + launchDateFormat.format(launchDate));
	        }
        }
        else {
        	launchDateView.setVisibility(View.GONE);
        }
        // Runtime and size are shown as stored strings; the size simply gets "MB" appended.
        runtimeView.setText(content.runtime);
        
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            descriptionHackView.setText(Html.fromHtml(content.description));
        }
        else {
            descriptionView.setText(Html.fromHtml(content.description));
        }
	    contentId = content.contentId;
	    sizeView.setText(content.downloadSize + "MB");
	    
	    playButton.setOnClickListener(this);
	    deleteButton.setOnClickListener(this);
	    pauseButton.setOnClickListener(this);
	        
        // Posting defers the license-state updater until the current lifecycle callback has
        // returned. onResume and both loader callbacks post it again.
        handler.post(buttonUpdater);
	}
	
	@Override
	public void onStart() {
    	super.onStart();
    	
    	// Register the download receiver. Don't register it if it is already registered.
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(tabbedActivity).registerReceiver(downloadReceiver, filter);
        }
        receiverRegistered = true;
	}
	
	// This is used to set the progress bar and progress text view based on what has been downloaded. 
	public void updatePartialDownloadStatus() {
		downloadSize = contentUtils.getDownloadSize(contentId);
        downloadProgressBar.setProgress(content.partialDownloadSize);
        downloadProgressBar.setMax(getDownloadSizeBytes());
        progressTextView.setText(decimalFormat.format(content.partialDownloadSize / 1024f / 1024f) + "MB / " + decimalFormat.format(Float.parseFloat(content.downloadSize)) + "MB (" + wholeNumberFormat.format((float)content.partialDownloadSize / downloadSize.intValue() * 100) + "%)");
	}

	@Override
	public void onResume() {
		super.onResume();
		
        handler.post(buttonUpdater);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Unregister the download receiver
		LocalBroadcastManager.getInstance(tabbedActivity).unregisterReceiver(downloadReceiver);
		receiverRegistered = false;
	}
    
    /**
     * Whole days between two dates, truncated toward zero; 36 hours apart gives 1, and a later
     * origDate gives a negative count.
     */
    public int daysBetween(Date origDate, Date latestDate) {
        return ((int) ((latestDate.getTime() - origDate.getTime()) / (1000 * 60 * 60 * 24)));
    }
    
    @Override
    public void onClick(View v) {
        int clickedId = v.getId();
        // The play button's current label decides its action: the play label opens the player, and
        // the checkout label starts a check-out. Any other label does nothing.
        if (clickedId == playButton.getId()) {
            // If the play button is clicked then simply switch to the player activity
            if (playButton.getText().equals(tabbedActivity.getResources().getString(R.string.playButtonLabel))) {
                EasyTracker.getTracker().sendEvent("Content", "Play", content.contentId, null);
                BugSenseHandler.leaveBreadcrumb("Play");
                // If the book isn't already downloading, then queue it for download
                if (content.downloadState != DownloadState.DOWNLOADED && content.downloadState != DownloadState.DOWNLOADING) {
                    // If there are already 10 downloads queued up, alert the user instead of starting another one.
                    if (AudioDownloadService.curDownloadTasks != null && AudioDownloadService.curDownloadTasks.size() >= 10) {
                        Toast.makeText(getActivity(), "Maximum downloads reached. Please cancel one before starting another.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        startDownload();
                    }
                }
                
                Intent playIntent = new Intent(tabbedActivity, PlayerActivity.class);
                // This writes into the fragment's own arguments Bundle, which is then copied into
                // the intent's extras. CLEAR_TOP reuses a PlayerActivity already in the task's
                // stack and closes the activities above it.
                arguments.putString("content.id", content.contentId);
                playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                playIntent.putExtras(arguments);
                playIntent.setAction("com.norleno.catalistdigital.mobile.LISTEN_NOW");
                startActivity(playIntent);
            }
            // Otherwise, the user just clicked the Check Out button
            else if (playButton.getText().equals(tabbedActivity.getResources().getString(R.string.checkoutButtonLabel))) {
                	// Send the book check out event to analytics.
                    EasyTracker.getTracker().sendEvent("Content", "Check Out", content.contentId, null);
                    BugSenseHandler.leaveBreadcrumb("Check Out");
                    // Stores the check-out time in milliseconds under "downloadTime" plus the
                    // content id; commit writes it synchronously.
                    prefsEditor = prefs.edit();
                    prefsEditor.putLong("downloadTime" + content.contentId, new Date().getTime());
                    prefsEditor.commit();
                    // The shared static dialog is reused when it exists. If showing it throws, a
                    // new dialog bound to the current activity replaces it and is shown.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle("");
                        progressDialog.setMessage(getString(R.string.checkingOutString));
                        progressDialog.setIndeterminate(true);
                    }
                    try {
                        progressDialog.show();
                    }
                    catch (Exception e) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle("");
                        progressDialog.setMessage(getString(R.string.checkingOutString));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();                    	
                    }
                    // The cached profile must be present, since its session id is read here.
                    checkoutTask = new CheckoutTask(getActivity(), profile.getSessionId());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        checkoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
                    }
                    else {
                        checkoutTask.execute(content);    
                    }
            }
        }
        else if (clickedId == pauseButton.getId()) {
            // The button is disabled at the start of the click; nothing in this method enables it
            // again.
            pauseButton.setEnabled(false);
            // The user clicked the Pause button but is already paused (or nothing is downloading), therefore they must want to resume
            if (content.downloadState == DownloadState.DOWNLOAD_PAUSED || AudioDownloadService.curDownloadTasks == null) {
                content.downloadState = DownloadState.DOWNLOADING;
                // Send the resume download event to analytics.
                EasyTracker.getTracker().sendEvent("Content", "Resume Download", null, null);
                BugSenseHandler.leaveBreadcrumb("Resume Download");
                startDownload();
                pauseButton.setImageResource(R.drawable.pause_icon);
            }
            // The user clicked the Pause button but has not yet paused, therefore they want to pause
            else if (content.downloadState == DownloadState.DOWNLOADING) {
                // Pausing only sets the in-memory state and asks the service to pause this id; the
                // database row is left unchanged here.
                content.downloadState = DownloadState.DOWNLOAD_PAUSED;
                // Send the pause download event to analytics.
                EasyTracker.getTracker().sendEvent("Content", "Pause Download", null, null);
                BugSenseHandler.leaveBreadcrumb("Pause Download");
                Intent pauseIntent = new Intent(getActivity(), AudioDownloadService.class);
                pauseIntent.setAction("com.norleno.catalistdigital.mobile.action.PAUSE_DOWNLOAD");                    
                pauseIntent.putExtra("content.id", content.contentId);
                getActivity().startService(pauseIntent);
                pauseButton.setImageResource(R.drawable.play_icon);
            }
        }
        else if (clickedId == deleteButton.getId()) {
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
            deleteDialog.setTitle(getActivity().getResources().getString(R.string.confirmDeleteTitle));
            // The dialog can't be dismissed with back or an outside tap, so one of the two buttons
            // must be chosen. Both listeners receive this fragment.
            deleteDialog.setMessage(getActivity().getResources().getString(R.string.confirmDeleteMsg)).setCancelable(false)
            .setPositiveButton("Yes", new StopPlaybackClickListener(this)).
            setNegativeButton("No", new DialogCancelListener(this));
            AlertDialog popup = deleteDialog.create();
            popup.show();
        }
	}
	
    /**
     * Marks the row DOWNLOADING in the database, then asks AudioDownloadService to queue the book,
     * passing the database location, session id, middleware URL and build number it uses. Any
     * exception stops the remaining steps silently. For example, if building the intent fails, the
     * database already says DOWNLOADING but no service request was sent.
     */
    private void startDownload() {
        ContentValues values = new ContentValues();
        try {
            values.put("download_state", DownloadState.DOWNLOADING.name());
            contentUtils.updateContent(content.contentId, values);
            // Send the start download event to analytics.
            EasyTracker.getTracker().sendEvent("Content", " Start Download", content.contentId, null);
            BugSenseHandler.leaveBreadcrumb(" Start Download");
            Intent downloadIntent = new Intent(getActivity(), AudioDownloadService.class);
            downloadIntent.setAction("com.norleno.catalistdigital.mobile.action.QUEUE_DOWNLOAD");                    
            downloadIntent.putExtra("content.id", content.contentId);
            downloadIntent.putExtra("db.dir", ContentUtils.getDBDir(getActivity()));
            downloadIntent.putExtra("db.name", "catalist.db");
            downloadIntent.putExtra("db.version", CatalistDatabaseHelper.DATABASE_VERSION);
            downloadIntent.putExtra("session.id", LoginActivity.getCachedProfile(getActivity()).getSessionId());
            downloadIntent.putExtra("middleware.content.url", getActivity().getResources().getString(R.string.middleware_content));
            downloadIntent.putExtra("build.number", getActivity().getResources().getString(R.string.buildNumber));
            getActivity().startService(downloadIntent);
            }
        catch (Exception e) {
            // The download request could not be queued; nothing else is done here.
        }
    }
    
    // Sets progress level for the download bar
    public void setProgress(Integer progress) {
        downloadProgressBar.setProgress(progress.intValue());
    }
    
    // Sets the max size of the download bar
    public void setProgressMax(Integer max) {
        downloadProgressBar.setMax(max.intValue());
    }
    
    // Converts "File Size" to bytes (from MiB) for the progress bar
    private int getDownloadSizeBytes() {
        double size = 0;
        try {
            // The size is written with a dot decimal (for example "12.5"), so it is read in a
            // dot-decimal locale whatever the device's locale is.
            size = NumberFormat.getInstance(Locale.US).parse(content.downloadSize).doubleValue();
        }
        catch (Exception e) {
           // There was an error extracting out the download size, just report 0 in this case.
        }
        int output = (int) (size *  1048576);
        
        return output;
    }
    
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The selection argument is the content id passed in through the loader Bundle.
        String[] selectionArgs = { bundle.getString("content.id") };
        // Selects every column of rows whose content_id equals the id from the loader Bundle;
        // initLoader in onActivityCreated passes the fragment arguments here.
        return new CursorLoader(getActivity(), CatalistContentProvider.CONTENT_URI, null, "content_id = ?", selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // An empty cursor keeps the content read earlier. Either way, the license-state
            // updater is re-posted.
            if (cursor.moveToFirst()) {
                content = contentUtils.cursorToCatalistContent(cursor);		    						
            }
        handler.post(buttonUpdater);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // The fragment keeps its last content after a reset; only the updater is re-posted.
        handler.post(buttonUpdater);
        
    }
}
