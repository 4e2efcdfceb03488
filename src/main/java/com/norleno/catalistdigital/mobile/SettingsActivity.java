/*
 * Runs the settings screen. onCreate registers this activity as listener for the buttons and the
 * quotes toggle, and shows the user's first name and how many of four expiry notifications are
 * stored in the default shared preferences. Clicks open a logout confirmation, policy pages, a
 * storage dialog, a notifications dialog or a feedback mail chooser. Their dialog buttons go to
 * separate listener objects, each given this activity, and static accessors expose private state
 * to code outside the class. From onStart to onStop the activity binds to PlaybackService so the
 * menu can offer a now playing item. startLogout shows a progress dialog and runs a LogoutTask;
 * logout() later cancels that dialog, clears the profile and preferences and returns to login.
 */
package com.norleno.catalistdigital.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.model.MobileProfile;
import com.norleno.catalistdigital.mobile.model.NowPlaying;
import com.norleno.catalistdigital.mobile.tasks.LogoutTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import unnamed.ExpiredRemovalClickListener;
import unnamed.ExpiringNotificationsClickListener;
import unnamed.SettingsCancelListener;
import unnamed.SettingsConfirmClickListener;
import unnamed.SettingsDialogCancelListener;
import unnamed.SettingsDialogDismissListener;
import unnamed.SettingsServiceConnection;

public class SettingsActivity extends SherlockActivity implements View.OnClickListener,  CompoundButton.OnCheckedChangeListener {
	/* Constants */

	public static final String TERMS_URL = "https://www.audiobook-app.example/mobile/android/termsofuse/";
	public static final String PRIVACY_URL = "https://www.audiobook-app.example/mobile/android/privacypolicy/";
	public static final String FAQ_URL = "https://www.audiobook-app.example/mobile/android/help/";

	/**
	 * These are the default shared preferences, read in onCreate and onStart and written by the
	 * toggle and logout(). getPreferences exposes the same object outside the class.
	 */
	private SharedPreferences preferences;
	private LinearLayout quotesLayout;
	private ImageView quotesImage;
	
	private ToggleButton hearQuotesToggle;
	
	/* Members */
	private Button logoutButton = null;
	private Button privacyButton = null;
	private Button termsButton = null;
	private Button storageButton = null;
	private Button feedbackButton = null;
	private Button notificationsButton = null;
	private TextView nameText = null;
	private TextView notificationsText = null;
	private ProgressDialog progressDialog;

	private SharedPreferences.Editor editor;

	/**
	 * True only while the service connection is held. It guards both unbindService in onStop and
	 * the playbackService call in getNowPlaying. In the shown code only setBound sets it to true.
	 */
	private boolean bound;
	private PlaybackService playbackService;
	/**
	 * One connection object, created with the activity, is used for every bind and unbind.
	 * unbindService needs the same instance that bindService received.
	 */
	private ServiceConnection serviceConnection = new SettingsServiceConnection(this);

	/**
	 * getNowPlaying overwrites this on every call, so it holds the result of the latest query
	 * rather than a lasting cache.
	 */
	private NowPlaying nowPlaying;

	private MenuItem nowPlayingItem;
	
	public static PlaybackService getPlaybackService(SettingsActivity settingsActivity) {
		return settingsActivity.playbackService;
	}
	
	/**
	 * Static setters write a private field from outside the class and return the value just
	 * stored.
	 */
	public static PlaybackService setPlaybackService(SettingsActivity settingsActivity,PlaybackService playbackService) {
		settingsActivity.playbackService = playbackService;
		return settingsActivity.playbackService;
	}
	
	public static NowPlaying setNowPlaying(SettingsActivity settingsActivity, NowPlaying nowPlaying) {
		
		settingsActivity.nowPlaying = nowPlaying;
		return settingsActivity.nowPlaying;
	}
	
	public static boolean setBound(SettingsActivity settingsActivity, boolean bound) {
		settingsActivity.bound = bound;
		return settingsActivity.bound;
	}
	
	public static SharedPreferences getPreferences(SettingsActivity settingsActivity) {
		return settingsActivity.preferences ;
	}

	public static TextView getNotificationsText(SettingsActivity settingsActivity) {
		return settingsActivity.notificationsText ;
	}	
	
	/**
	 * Must run before logout(), which cancels the progress dialog created here; the dialog is
	 * indeterminate. From Honeycomb on, plain execute runs AsyncTasks one at a time, so the task
	 * is sent to the thread-pool executor to run in parallel. Older versions use execute, which
	 * already runs tasks in parallel there.
	 */
	public static void startLogout(SettingsActivity settingsActivity){
        settingsActivity.progressDialog = ProgressDialog.show(
            settingsActivity, "", settingsActivity.getString(R.string.logggin_out), true);
        LogoutTask logoutTask = new LogoutTask(settingsActivity);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }else{
            logoutTask.execute();
        }
	}

	/* Activity Callbacks */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Google Analytics
		EasyTracker.getInstance().setContext(this);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background_dark));
		setTitle("Settings");

		setContentView(R.layout.settings);

		logoutButton = (Button) findViewById(R.id.settings_button_logout);
		privacyButton = (Button) findViewById(R.id.settings_button_privacypolicy);
		termsButton = (Button) findViewById(R.id.settings_button_termsofservice);
		storageButton = (Button) findViewById(R.id.settings_button_storage);
		feedbackButton = (Button) findViewById(R.id.settings_button_feedback);
		notificationsButton = (Button) findViewById(R.id.settings_button_notifications);
		nameText = (TextView) findViewById(R.id.settings_text_name);
		notificationsText = (TextView) findViewById(R.id.notificationstext);
		quotesLayout = (LinearLayout) findViewById(R.id.settings_quoteslayout);
    	quotesImage = (ImageView) findViewById(R.id.quotesimage);
    	hearQuotesToggle = (ToggleButton) findViewById(R.id.toggleButtonQuotes);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// A cached profile must exist when this screen opens, because its first name is set into
		// nameText below without a check.
		MobileProfile profile = LoginActivity.getCachedProfile(this);

		logoutButton.setOnClickListener(this);
		storageButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		notificationsButton.setOnClickListener(this);
		privacyButton.setOnClickListener(this);
		termsButton.setOnClickListener(this);
		hearQuotesToggle.setOnCheckedChangeListener(this);

		// Counts the stored notification choices. A selected choice stores the checkbox label as
		// its value; the "false" default or any other value counts as unselected. For example,
		// with one.day and seven.days stored, the count is 2 and the text reads "2 Notifications
		// selected".
		int num_notifications = 0;
		String immediately_not = preferences.getString("immediately","false");
		if(immediately_not.equals("When a title expires")){
			num_notifications ++;
		}
		String one_day_not = preferences.getString("one.day","false");
		if(one_day_not.equals("1 Day before due")){
			num_notifications ++;
		}
		String three_day_not = preferences.getString("three.day","false");
		if(three_day_not.equals("3 Days before due")){
			num_notifications ++;
		}
		String seven_days_not = preferences.getString("seven.days","false");
		if(seven_days_not.equals("7 Days before due")){
			num_notifications ++;
		}


		// Singular wording is used for exactly one; zero takes the plural form, "0 Notifications
		// selected".
		if(num_notifications == 1){
			notificationsText.setText("1 Notification selected");
		}else {
			notificationsText.setText(String.valueOf(num_notifications) + " Notifications selected");
		}

		nameText.setText(profile.getFirstname());
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		// The logout dialog has setCancelable(false), so back cannot dismiss it and only Yes or No
		// closes it.
		if (id == R.id.settings_button_logout) {
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  builder.setTitle("Log out?");
			  builder.setMessage(
		                "To save space on your device all audiobooks will be archived when you sign out. "+
		                "Archived audiobooks will remain in your list available for future downloads. " +
		                "Do you wish to continue?")
			         .setCancelable(false)
			          .setPositiveButton("Yes", new SettingsConfirmClickListener(this) )
			          .setNegativeButton("No", new SettingsDialogCancelListener(this) );
			  AlertDialog dialog = builder.create();
			  dialog.show();
		} else if (id == R.id.settings_button_privacypolicy) {
			
			String breadcrumb = "Privacy Policy";
			BugSenseHandler.leaveBreadcrumb(breadcrumb);
			
			// AboutActivity gets the page title and address through the "Name" and "URL" extras;
			// the terms branch below uses the same keys.
			Intent pPolicy = new Intent(this, AboutActivity.class);
			Bundle extras = new Bundle();
			extras.putString("Name", "Privacy Policy");
			extras.putString("URL", PRIVACY_URL);
			pPolicy.putExtras(extras);
			startActivity(pPolicy);
		}
		else if (id == R.id.settings_button_termsofservice) {
			
			String breadcrumb = "Terms Of Service";
			BugSenseHandler.leaveBreadcrumb(breadcrumb);
			
			Intent tOfService = new Intent(this, AboutActivity.class);
			Bundle extras = new Bundle();
			extras.putString("Name", "Terms of Service");
			extras.putString("URL", TERMS_URL);
			tOfService.putExtras(extras);
			startActivity(tOfService);
		}
		else if (id == R.id.settings_button_storage ) {
			storageOptions();
		}
		else if (id == R.id.settings_button_feedback ) {
			sendFeedback();
		} else if (id == R.id.settings_button_notifications 
				|| id == R.id.notificationstext ) {
			setNotifications();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With flags set to 0 the bind does not create the service. The connection is only
		// reported while a PlaybackService instance is already running.
		bindService(new Intent(this, PlaybackService.class), serviceConnection, 0);
		EasyTracker.getInstance().activityStart(this);

		// The quotes section is shown only when the quotes string resource is exactly "true"; any
		// other value hides both views.
		if (getResources().getString(R.string.quotes).equals("true")) {
	    	quotesLayout.setVisibility(View.VISIBLE);
	    	quotesImage.setVisibility(View.VISIBLE);
	    }
		else {
	    	quotesLayout.setVisibility(View.GONE);
	    	quotesImage.setVisibility(View.GONE);
	    }
	    // The toggle is reloaded from the stored value on every start, defaulting to off.
	    // setChecked fires onCheckedChanged when the state actually changes, which writes the same
	    // value back.
	    boolean hearQuotesBool = preferences.getBoolean("config.hearquotes.enabled", false);
	    hearQuotesToggle.setChecked(hearQuotesBool);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds only when a bind was reported. Resetting the flag stops a later onStop from
		// unbinding a second time.
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
		EasyTracker.getInstance().activityStop(this);
	}
	
	// Now Playing Menu Item
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The item is kept so onPrepareOptionsMenu can show or hide it. It is added without an id,
    	// so selection is matched by title.
    	nowPlayingItem = menu.add(R.string.menu_now_playing);
    	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The item is visible only while the service is bound and reports something playing.
    	if( getNowPlaying() != null ){
        	nowPlayingItem.setVisible(true);
    	}else{
        	nowPlayingItem.setVisible(false);
    	}
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	final String title = (String)item.getTitle();
    	// The title text is compared because the item has no id of its own.
    	if( title.equals(getString(R.string.menu_now_playing))){
    		Intent playerIntent = new Intent(this, PlayerActivity.class);
    		nowPlaying = getNowPlaying();
	    	// PlayerActivity receives the content id, part number and chapter number, along with
	    	// the NOW_PLAYING action.
	    	playerIntent.putExtra("content.id", nowPlaying.getContent().contentId);
	    	playerIntent.putExtra("content.chapter.part", nowPlaying.getChapter().partNumber);
	    	playerIntent.putExtra("content.chapter.number", nowPlaying.getChapter().chapterNumber);
	    	playerIntent.setAction("com.norleno.catalistdigital.mobile.NOW_PLAYING");
	    	startActivity(playerIntent);			
    	}
    	return true;
    }
    
    public NowPlaying getNowPlaying(){
    	// Cleared first so that an unbound activity always yields null rather than an older value.
    	nowPlaying = null;
		if (bound) {
			nowPlaying = playbackService.nowPlaying();
		}
		return nowPlaying;
    }
	
	public void sendFeedback() {
		// Builds a mail intent with a fixed recipient, a fixed subject and an empty body. It is
		// shown through a chooser, and when no app can handle it a toast appears instead.
		Intent feedback = new Intent(Intent.ACTION_SEND);
		feedback.setType("message/rfc822"); 
		feedback.putExtra(Intent.EXTRA_EMAIL, 
				new String[]{"android.developer@audiobook-app.example"}); 
		feedback.putExtra(Intent.EXTRA_SUBJECT, "Audiobook App Feedback"); 
		feedback.putExtra(Intent.EXTRA_TEXT, ""); 

		try {
			startActivity(Intent.createChooser(feedback, "Send mail..."));
		}
		catch (ActivityNotFoundException anf) {
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void storageOptions() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Storage");
		
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.settings_dialog_layout, null);
		final RadioGroup rGroup = (RadioGroup) layout.findViewById(R.id.settings_radiogroup_deleteoptions);
		
		// Preselects the radio button whose view id is stored under content.delete, falling back
		// to delete_default. The preference holds a layout view id, not an option name.
		rGroup
		.check(preferences.getInt("content.delete", R.id.delete_default));
		
		alert.setView(layout);
		// Confirming is delegated to a listener given this activity, the inflated layout and the
		// radio group.
		alert.setPositiveButton("Ok", new ExpiredRemovalClickListener(this, layout, rGroup));
		alert.setNegativeButton("Cancel", new SettingsCancelListener( this ));
		alert.create().show();
	}
	
	public void setNotificationText(){

	}
	
	public void setNotifications() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Notifications");
		
		// The layout is built in code: four checkboxes stacked vertically, ordered from seven days
		// down to expiry.
		LinearLayout notificationOptions = new LinearLayout(this);
		notificationOptions.setOrientation(LinearLayout.VERTICAL);
		
		final CheckBox sevenDaysBefore = new CheckBox(this);
		final CheckBox threeDaysBefore = new CheckBox(this);
		final CheckBox oneDayBefore = new CheckBox(this);
		final CheckBox atExpiry = new CheckBox(this);

		sevenDaysBefore.setText("7 Days before due");
		threeDaysBefore.setText("3 Days before due");
		oneDayBefore.setText("1 Day before due");
		atExpiry.setText("When a title expires");
		
		// A checkbox starts checked when its preference equals its label. The labels are the same
		// strings that onCreate counts.
		String immediately = preferences.getString("immediately","false");
		if(immediately.equals(atExpiry.getText())){
			atExpiry.setChecked(true);
		}
		String one_day = preferences.getString("one.day","false");
		if(one_day.equals(oneDayBefore.getText())){
			oneDayBefore.setChecked(true);
		}
		String three_day = preferences.getString("three.day","false");
		if(three_day.equals(threeDaysBefore.getText())){
			threeDaysBefore.setChecked(true);
		}
		String seven_days = preferences.getString("seven.days","false");
		if(seven_days.equals(sevenDaysBefore.getText())){
			sevenDaysBefore.setChecked(true);
		}
		
		notificationOptions.addView(sevenDaysBefore);
		notificationOptions.addView(threeDaysBefore);
		notificationOptions.addView(oneDayBefore);
		notificationOptions.addView(atExpiry);

		alert.setView(notificationOptions);
		
		// The OK listener receives the four checkboxes in display order: seven days, three days,
		// one day, expiry.
		alert.setPositiveButton("Ok", new ExpiringNotificationsClickListener(this, sevenDaysBefore, threeDaysBefore, oneDayBefore, atExpiry));
		alert.setNegativeButton("Cancel", new SettingsDialogDismissListener( this ));
		alert.show();
	}
	
	 /**
	  * Requires startLogout to have created progressDialog. It clears the cached profile, records
	  * a logout event and leaves a breadcrumb. FLAG_ACTIVITY_CLEAR_TOP then finishes any
	  * activities above an existing LoginActivity in the task.
	  */
	 public void logout(){
		LoginActivity.clearCachedProfile(SettingsActivity.this);
		progressDialog.cancel();

		Tracker tracker = null;
		tracker = EasyTracker.getTracker();
		tracker.sendEvent("Application", "Logout", "Successful", null);

		String breadcrumb = "Logout";
        BugSenseHandler.leaveBreadcrumb(breadcrumb);
		
		Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		/* Reset notification preferences for next login */				
		preferences.edit().putInt("content.delete", R.id.delete_default).commit();
		// content.delete goes back to the default id and the four notification keys are removed,
		// so the next onCreate counts 0. Each edit commits on its own before the next one starts.
		preferences.edit().remove("one.day").commit();
		preferences.edit().remove("three.day").commit();
		preferences.edit().remove("seven.days").commit();
		preferences.edit().remove("immediately").commit();
		startActivity(intent);	    	
		
	 }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    int id = buttonView.getId();
	    // Only the quotes toggle writes the preference, since its id is compared with the changed
	    // button's id.
	    if (id == hearQuotesToggle.getId()){
	        editor = preferences.edit();
	                if (isChecked) {
	                    editor.putBoolean("config.hearquotes.enabled", true);
	                } else {
	                    editor.putBoolean("config.hearquotes.enabled", false);                 
	                }
	        // commit writes synchronously, so the stored value is in place before this method
	        // returns.
	        editor.commit();
	    }
	}
	
}
