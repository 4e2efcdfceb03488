/*
 * Login screen that collects a username and password, builds a MobileProfile with them plus the
 * fixed upstream id and the device's ANDROID_ID, and hands it to a LoginTask. The loginInProgress
 * flag, set in attemptLogin and cleared on empty input or in handleLoginResponse, keeps the button
 * and the Enter key from starting a second login while one is pending. handleLoginResponse closes
 * the progress dialog, wipes the default preferences and, on a true status, caches the profile and
 * opens SexyTabbedContentListActivity with it. The static helpers check, read, write and clear
 * that cached profile.
 */
package com.norleno.catalistdigital.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.model.MobileProfile;
import com.norleno.catalistdigital.mobile.tasks.LoginTask;
import com.google.analytics.tracking.android.EasyTracker;

public class LoginActivity extends SherlockActivity implements View.OnClickListener, View.OnKeyListener {
    
    /**
     * Keys in the default SharedPreferences under which the profile is cached; the uid and pwd
     * keys match the extras ContentListFragment puts in the details intent.
     */
    public static final String CURRENT_UID_KEY = "login.uid";
    public static final String CURRENT_PWD_KEY = "login.pwd";
    public static final String CURRENT_SESSION_KEY = "login.session";
    public static final String CURRENT_UPSTREAM_ID_KEY = "login.id.upstream";
    public static final String CURRENT_SYSTEM_ID_KEY = "login.systemid";
    public static final String CURRENT_FN_KEY = "login.fn";
    public static final String CURRENT_LN_KEY = "login.ln";
    
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private Button whatIsButton;
    private Toast validationToast;
    private Toast loginToast;
    private MobileProfile profile;
    private ProgressDialog progressDialog;
    /**
     * True from the start of attemptLogin until it stops on empty fields or handleLoginResponse
     * runs; onClick and onKey check it.
     */
    private boolean loginInProgress = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        BugSenseHandler.leaveBreadcrumb("Log In");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        //add some action bar customizations
        ActionBar ab = getSupportActionBar();
        // Shows only the custom title bar layout set next, in place of the default title display.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.titlebar_layout);
        
        usernameField = (EditText)findViewById(R.id.login_username);
        passwordField = (EditText)findViewById(R.id.login_password);
        loginButton = (Button)findViewById(R.id.login_button);
        
        whatIsButton = (Button)findViewById(R.id.login_what_is_button);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        // Enter on the password field submits through onKey.
        passwordField.setOnKeyListener(this);
        loginButton.setOnClickListener(this);
        whatIsButton.setOnClickListener(this);
        
        this.setTitle(R.string.title_login);
        
     	// Gives EasyTracker its context here, before onStart calls activityStart.
     	EasyTracker.getInstance().setContext(this);
    }
    
    /**
	 * Checks if a profile object has been cached and returns true if found. False otherwise.
	 */
	public static boolean hasCachedProfile(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A profile counts as cached only with username, session, upstream id and system id all
		// stored; names and password are not required, and cacheProfile never writes the password.
		boolean hasProfile = prefs.contains(CURRENT_UID_KEY) && prefs.contains(CURRENT_SESSION_KEY) && prefs.contains(CURRENT_UPSTREAM_ID_KEY) && prefs.contains(CURRENT_SYSTEM_ID_KEY);
		
		return hasProfile;
	}

	/**
	 * Builds and returns a profile from the cached values that are found.
	 */
	public static MobileProfile getCachedProfile(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		MobileProfile profile = new MobileProfile();
		
		// Each setter runs only when its key exists, so an absent key leaves that MobileProfile
		// field as the constructor set it.
		if (prefs.contains(CURRENT_UID_KEY)) {
			
			profile.setUsername(prefs.getString(CURRENT_UID_KEY, null));
		}
		
		if (prefs.contains(CURRENT_PWD_KEY)) {
			
			profile.setPassword(prefs.getString(CURRENT_PWD_KEY, null));
		}
		
		if (prefs.contains(CURRENT_SESSION_KEY)) {
			
			profile.setSessionId(prefs.getString(CURRENT_SESSION_KEY, null));
		}
		
		if (prefs.contains(CURRENT_UPSTREAM_ID_KEY)) {
			
			profile.setUpstreamId(prefs.getString(CURRENT_UPSTREAM_ID_KEY, null));
		}
		
		if (prefs.contains(CURRENT_SYSTEM_ID_KEY)) {
			
			profile.setSystemId(prefs.getString(CURRENT_SYSTEM_ID_KEY, null));
		}
		
		if (prefs.contains(CURRENT_FN_KEY)) {
			
			profile.setFirstname(prefs.getString(CURRENT_FN_KEY, null));
		}
		
		if (prefs.contains(CURRENT_LN_KEY)) {
			
			profile.setLastname(prefs.getString(CURRENT_LN_KEY, null));
		}
		
		return profile;
	}
	
	/**
	 * Caches a profile object in sharedPreferences.
	 */
	public static void cacheProfile(Context context, MobileProfile profile) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor edit = prefs.edit();
		
		// The password is not kept: the session id signs the user in from here on.
		edit.putString(CURRENT_UID_KEY, profile.getUsername());
		edit.putString(CURRENT_SESSION_KEY, profile.getSessionId());
		edit.putString(CURRENT_UPSTREAM_ID_KEY, profile.getUpstreamId());
		edit.putString(CURRENT_SYSTEM_ID_KEY, profile.getSystemId());
		edit.putString(CURRENT_FN_KEY, profile.getFirstname());
		edit.putString(CURRENT_LN_KEY, profile.getLastname());
		// commit writes synchronously, so the profile is stored before the caller goes on.
		edit.commit();
	}

	/**
	 * Delete the cached profile object from sharedPreferences.
	 */
	static void clearCachedProfile(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor edit = prefs.edit();
		
		// clear removes every entry in the default preferences, not only the login keys, so other
		// settings stored there, such as the adapter's "content.delete" choice, are reset too.
		edit.clear();
		edit.commit();
	}
    
	@Override
	public void onClick(View view) {
        
        int viewId = view.getId();
        // Dispatches on view id, since this one listener serves both buttons.
        if (viewId == R.id.login_button) {
            
            //only allow the buttonClick if we're not expecting a login response
            if (!loginInProgress) {
            
            	attemptLogin();
            }
            
       } else if (viewId == R.id.login_what_is_button) {
           
           Intent intent = new Intent(LoginActivity.this, WhatIsActivity.class);
           LoginActivity.this.startActivity(intent);
       }
	}
	
	private void attemptLogin() {
		
		// Set before validation so a second tap is ignored; the empty-field branch clears it again
		// because no request is sent.
		loginInProgress = true;
		
		//check credentials once we hit the button again
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        
        // Either field empty shows a toast and sends nothing; the previous validation toast is
        // cancelled so repeated taps don't queue messages.
        if (username.equals("") || password.equals("")) {
            
        	loginInProgress = false;
        	
        	//throw up a message telling them to go back and try again
        	if (validationToast != null) {
        		validationToast.cancel();
        	}
        	validationToast = Toast.makeText(LoginActivity.this, getString(R.string.login_empty_error_message), Toast.LENGTH_SHORT);
        	validationToast.show();
        	
        } else {

        	// The dialog is stored in a field so handleLoginResponse can close it.
        	showProgress();
        	
        	profile = new MobileProfile();
        	profile.setUsername(username);
        	profile.setPassword(password);
        	profile.setUpstreamId(CatalistMobileConstants.UPSTREAM_ID);
        	
        	// The device's ANDROID_ID becomes the system id, one of the four values
        	// hasCachedProfile requires.
        	String android_id = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            
        	profile.setSystemId(android_id);
        	
        	
        	// AsyncTask.execute returns at once, so loginInProgress stays true until
        	// handleLoginResponse clears it.
        	new LoginTask(this).execute(profile);
        }
	}
	
	public void showProgress() {
        
        progressDialog = ProgressDialog.show(this, "", getString(R.string.login_loading_message), true);
    }
	
	public void handleLoginResponse(MobileProfile profile) {
    	
    	// Closes the dialog that showProgress opened.
    	progressDialog.cancel();
    	
        loginInProgress = false;
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	SharedPreferences.Editor edit = prefs.edit();
		// All default preferences are cleared before the reply is checked, so a failed or unusable
		// reply also leaves no cached profile.
		edit.clear();
		edit.commit();
		
        //Got a server response. Check whether it is usable and successful
        if (profile == null || profile.getStatus() == null) {
            
            Log.e("LoginActivity", "Got null profile or status from login task!");
            
            if (loginToast != null) {
            	loginToast.cancel();
            }
            loginToast = Toast.makeText(LoginActivity.this, "Unable to login. Please try again later.", Toast.LENGTH_SHORT);
            loginToast.show();
            
        } else {
            
        	if (profile.getStatus()) {
        		
        		// The server's profile replaces the one built in attemptLogin, so the cached and
        		// forwarded values are those the server returned.
        		this.profile = profile;
        		
        		// Got a profile from server, so store profile in prefs.
        		cacheProfile(this, this.profile);
        		
        		EasyTracker.getTracker().sendEvent("Application", "Login", "Successful", null);
        		
                Intent intent = new Intent(LoginActivity.this, SexyTabbedContentListActivity.class);
                //stash the profile object in the intent
                Bundle bundle = new Bundle();
                // MobileProfile goes into the extras as a Parcelable under "profile.object" for
                // the next activity to read.
                bundle.putParcelable("profile.object", this.profile);
                intent.putExtras(bundle);
                
                this.startActivity(intent);
                
            //invalid credentials, so throw up a toast
        	} else {
        		
        		EasyTracker.getTracker().sendEvent("Application", "Login", "Failed", null);
        		
        		if (loginToast != null) {
        			loginToast.cancel();
        		}
        		// A false status shows the server's own message text.
        		loginToast = Toast.makeText(LoginActivity.this, profile.getMessage(), Toast.LENGTH_SHORT);
        		loginToast.show();
        	}
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          // Perform action on key press
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

            // Hides the keyboard before the in-progress check, so Enter dismisses it even while a
            // login is pending.
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(),0);
            
            //only allow the key press if we're not expecting a login response
            if (loginInProgress) {
                // Returning true consumes Enter while a login is pending, so the key does nothing
                // else.
                return true;
            }
            attemptLogin();
            
            return true;
        }
        
        // Other keys return false so the field still handles normal typing.
        return false;
    }
    
    @Override
	  public void onStart() {
	    super.onStart();
	    // activityStart here and activityStop in onStop bracket the visible period of this
	    // activity for analytics.
	    EasyTracker.getInstance().activityStart(this);
	  }
	
    @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	  }
}
