/*
 * Sends the login profile to the server as JSON and hands the server's reply to LoginActivity.
 * With no active or connected network it skips the request and returns a failed profile with a
 * message. A reply carrying a session ID schedules two repeating alarms, one for content deletion
 * and one for notifications. A non-200 status replaces the profile with a failed one carrying the
 * reason phrase.
 */
package com.norleno.catalistdigital.mobile.tasks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.norleno.catalistdigital.mobile.LoginActivity;
import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.model.MobileProfile;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task class for handling login attempts from {@link LoginActivity}
 */
public class LoginTask extends AsyncTask<MobileProfile, Void, MobileProfile> {

	public static boolean loggedIn = false;

	private Activity activity;
	private boolean connected;
	private ConnectivityManager connectivityManager;
	private NetworkInfo networkInfo;

	/**
	 * Only a LoginActivity is accepted, which lets onPostExecute cast activity back to that type.
	 */
	public LoginTask(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	protected MobileProfile doInBackground(MobileProfile... args) {

		Gson gson;
		MobileProfile profile;
		StringEntity entity;
		HttpResponse response;
		HttpEntity entityResponse;
		DefaultHttpClient httpClient;
		HttpPost httpPost;
		String url;
		String responseString;
		JSONObject requestObj;

		gson = new Gson();
		profile = null;
		httpClient = new DefaultHttpClient();

		try {

			// Check to see if we're connected to a network
			connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo == null) {
				profile = new MobileProfile();
				profile.setStatus(false);
				profile.setMessage("Error logging in. Please check your network connection.");
			} else {
				connected = networkInfo.isConnected();

				if (connected) {

					url = activity.getResources().getString(R.string.login_url_template);
					httpPost = new HttpPost(url);
					// args[0] is the profile to send and must be supplied.
					requestObj = new JSONObject(gson.toJson(args[0]));
					entity = new StringEntity(requestObj.toString());

					// Set up the request entity and headers
					httpPost.setEntity(entity);
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Content-type", "application/json");

					// Execute the HTTP request
					response = httpClient.execute(httpPost);

					// Check the response
					entityResponse = response.getEntity();
					responseString = EntityUtils.toString(entityResponse);
					// A body that is no profile (an error page, an empty reply) leaves the profile
					// null, and the status check below still answers.
					try {
						profile = gson.fromJson(responseString, MobileProfile.class);
					} catch (JsonSyntaxException e) {
						profile = null;
					}
					
					if(profile != null && profile.getSessionId() != null) {
						AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
						
						// Content Deletion Processing 
			    		Intent deleteIntent = new Intent(activity, DeleteContentReceiver.class);
				        // A trigger time of 0 is already past on the elapsed clock, so the first
				        // alarm fires at once; 86,340,000 ms is 23 hours 59 minutes. Both alarms
				        // use request code 0 but different receiver classes, so their
				        // PendingIntents stay separate.
				        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 
				        		0, 86340000L, 
				        		PendingIntent.getBroadcast(activity, 0, deleteIntent, Intent.FLAG_ACTIVITY_NEW_TASK));
				        
				        // Notification Pings
				        Intent notificationIntent = new Intent(activity, NotificationReceiver.class);
				        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 
				        		0, 86340000L, 
				        		PendingIntent.getBroadcast(activity, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK));
					}
					
					// If we didn't get a good response, we create a new mobile
					// profile object to pass back and indicate the error.
					if (response.getStatusLine().getStatusCode() != 200) {
						// This replaces even a parsed profile that has a session ID, after the
						// alarms above have already been set.
						profile = new MobileProfile();
						profile.setStatus(false);
						profile.setMessage(response.getStatusLine().getReasonPhrase());
					}
				} else {
					profile = new MobileProfile();
					profile.setStatus(false);
					profile.setMessage("Error logging in. Please check your network connection.");
				}
			}

		} catch (JSONException e) {
			// On any caught exception, profile keeps its last value, which is null if no reply was
			// parsed.
			Log.e("LoginTask", "JSONException logging in: " + e.getMessage());
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return profile;
	}

	@Override
	protected void onPostExecute(MobileProfile result) {
		// handleLoginResponse can receive null when an exception was caught before any profile was
		// set.
		super.onPostExecute(result);
		((LoginActivity) activity).handleLoginResponse(result);
	}
}
