/*
 * Checks out one content item from the server, records the outcome in the local content store and
 * announces the result over a local broadcast. doInBackground first requires an active, connected
 * network. sendCheckoutRequest then posts the device ID, content ID and session ID as JSON and
 * parses the reply. The reply's status and message decide whether the row is marked in use with an
 * expiration date or a user-facing failure message is kept. doInBackground returns 1 or -1, and
 * onPostExecute turns that code, the stored content and the message into a CHECKOUT_SUCCESS or
 * CHECKOUT_FAILURE broadcast.
 */
package com.norleno.catalistdigital.mobile.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.model.CheckoutCheckinRequest;
import com.norleno.catalistdigital.mobile.model.CheckoutCheckinResponse;
import com.norleno.catalistdigital.mobile.model.LicenseStatus;
import com.norleno.catalistdigital.model.CatalistContent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutTask extends AsyncTask<CatalistContent, Integer, Integer> {

	private static final String TAG = "CheckoutTask";

	/**
	 * Action strings for the local broadcasts; receivers find the item under the "content.id"
	 * extra and, on failure, the text under CHECKOUT_MESSAGE_KEY.
	 */
	public static final String CHECKOUT_SUCCESS = "com.norleno.catalistdigital.mobile.action.CHECKOUT_SUCCESS";
	public static final String CHECKOUT_FAILURE = "com.norleno.catalistdigital.mobile.action.CHECKOUT_FAILURE";
	public static final String CHECKOUT_MESSAGE_KEY = "checkout.message";

	private Context context;
	private HttpClient httpClient;
	private ContentUtils contentUtils;
	private String contentId;
	private CatalistContent content;
	private ConnectivityManager connectivityManager;
	private NetworkInfo networkInfo;
	private Bundle bundle;
	private Intent broadcastIntent;
	private String sessionId;
	private String message;

	/**
	 * Sets no context, session ID or ContentUtils, although doInBackground reads all three.
	 */
	public CheckoutTask() {
		super();
		httpClient = new DefaultHttpClient();
	}

	/**
	 * The session ID is sent with every checkout request; the context backs resource lookups,
	 * connectivity checks and the ContentUtils writes.
	 */
	public CheckoutTask(Context context, String sessionId) {
		super();
		this.context = context;
		httpClient = new DefaultHttpClient();
		this.sessionId = sessionId;
		contentUtils = new ContentUtils(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected synchronized Integer doInBackground(CatalistContent... params) {

		ContentValues cv = new ContentValues();
		String expDate;
		long millis;

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connectivityManager.getActiveNetworkInfo();

		// First thing we do is the check to confirm the device is
		// connected to some network.
		if (networkInfo != null && networkInfo.isConnected()) {

			// Only the first argument is used, so the caller must pass at least one item. content
			// and contentId stay in fields for sendCheckoutRequest and onPostExecute.
			content = params[0];
			contentId = content.contentId;
			CheckoutCheckinResponse checkoutResponse = sendCheckoutRequest();

			// Status is compared as the string "true". A reply without status or message takes
			// the last branch.
			if ("true".equals(checkoutResponse.getStatus())) {
				cv.put("license_status", LicenseStatus.IN_USE.name());
				// licensesInUse comes from the caller's copy of the item, so the stored count
				// becomes that value plus one; for example, 2 becomes 3.
				cv.put("licenses_in_use", content.licensesInUse + 1);

				// When the server sends no expiration date, one is computed 14 days from now.
				if (checkoutResponse.getExpirationDate() == null) {
					try {
						TimeZone tz = TimeZone.getTimeZone("UTC");
						// kk is the 1-24 hour field, and the zone is set to UTC, so the stored
						// time is UTC.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");
						sdf.setTimeZone(tz);
						// 1000*60*60*24*14 is 1,209,600,000 ms, which still fits in an int before
						// it is added to the long current time.
						millis = new Date().getTime() + 1000 * 60 * 60 * 24 * 14;
						expDate = sdf.format(new Date(millis));
						cv.put("expiration_date", expDate);
					} catch (ParseException pe) {
						Log.e(TAG, "We encountered a ParseException:  " + pe.getMessage());
						return -1;
					}
				} else {
					cv.put("expiration_date", checkoutResponse.getExpirationDate());
				}
			} else if ("Checkout already exists.".equals(checkoutResponse.getMessage())) {
				// An existing checkout marks the row in use but leaves the license count and the
				// expiration date unchanged.
				cv.put("license_status", LicenseStatus.IN_USE.name());
			} else if ("No license available".equals(checkoutResponse.getMessage())) {
				Log.e(TAG, "Unable to checkout content. " + checkoutResponse.getMessage());
				// This message and the one below are what onPostExecute sends in the failure
				// broadcast.
				message = "Unable to checkout " + content.title + ". There are no copies available. Please try back later.";
				return -1;
			} else {
				Log.e(TAG, "Unable to checkout content. " + checkoutResponse.getMessage());
				message = "Error checking out " + content.title + ". " + checkoutResponse.getMessage();
				return -1;
			}

			// Reached only from the two success branches; updates the row keyed by contentId with
			// the collected values.
			contentUtils.updateContent(contentId, cv);

		} else {
			// content is never set on this path, so the failure broadcast carries a null content
			// ID.
			message = "Error checking out title. No network connection.";
			return -1;
		}

		return 1;
	}

	/**
	 * Posts the checkout with HttpURLConnection. It returns the parsed reply, or a response with
	 * status "false" and a generic message when the body is empty or one of the caught exceptions
	 * is thrown.
	 */
	private CheckoutCheckinResponse sendCheckoutRequest() {

		String checkoutString;
		StringEntity entity;
		OutputStream out = null;
		HttpURLConnection conn = null;
		CheckoutCheckinRequest request;
		Gson gson;
		JSONObject obj;
		InputStream in;

		// Created in advance so the catch blocks have an object to fill in when the failure
		// happens before parsing.
		CheckoutCheckinResponse checkoutResponse = new CheckoutCheckinResponse();
		gson = new Gson();
		request = new CheckoutCheckinRequest();
		request.setSystemId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		request.setContentId(contentId);
		request.setSessionId(sessionId);

		try {

			URL addr = new URL(context.getResources().getString(R.string.checkout_url_template));
			conn = (HttpURLConnection) addr.openConnection();
			obj = new JSONObject(gson.toJson(request));
			entity = new StringEntity(obj.toString());

			conn.setDoOutput(true);
			conn.setDoInput(true);
			// setFollowRedirects is static, so it turns off redirects for every HttpURLConnection
			// created afterwards in the process, not only this one.
			HttpURLConnection.setFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-type", "application/json");
			// Opening the output stream starts the request, so the method and headers must be set
			// before this call.
			out = conn.getOutputStream();

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
			writer.write(obj.toString());
			writer.flush();
			writer.close();
			in = conn.getInputStream();

			// getInputStream throws IOException on an HTTP error status, so error replies end in
			// the generic failure response.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// Lines are joined without separators; an empty body leaves the string null and Gson
			// returns null, which is answered as a failed checkout below.
			checkoutString = reader.readLine();

			String line;
			while ((line = reader.readLine()) != null) {
				checkoutString += line;
			}
			checkoutResponse = gson.fromJson(checkoutString, CheckoutCheckinResponse.class);
			if (checkoutResponse == null) {
				checkoutResponse = new CheckoutCheckinResponse();
				checkoutResponse.setStatus("false");
				checkoutResponse.setMessage("Unable to checkout content.");
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException checking out content: " + e.getMessage());
			e.printStackTrace();
			checkoutResponse.setStatus("false");
			checkoutResponse.setMessage("Unable to checkout content.");
		} catch (ParseException e) {
			Log.e(TAG, "ParseException checking out content: " + e.getMessage());
			e.printStackTrace();
			checkoutResponse.setStatus("false");
			checkoutResponse.setMessage("Unable to checkout content.");
		} catch (IOException e) {
			Log.e(TAG, "IOException checking out content: " + e.getMessage());
			e.printStackTrace();
			checkoutResponse.setStatus("false");
			checkoutResponse.setMessage("Unable to checkout content.");
		} catch (JsonSyntaxException e) {
			Log.e(TAG, "JsonSyntaxException checking out content: " + e.getMessage());
			e.printStackTrace();
			checkoutResponse.setStatus("false");
			checkoutResponse.setMessage("Unable to checkout content.");
		} catch (JSONException e) {
			Log.e(TAG, "JSONException checking out content: " + e.getMessage());
			e.printStackTrace();
			checkoutResponse.setStatus("false");
			checkoutResponse.setMessage("Unable to checkout content.");
		} finally {
			// Errors while closing are ignored, and disconnect runs either way.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return checkoutResponse;
	}

	@Override
	public void onProgressUpdate(Integer... values) {
	}

	@Override
	public void onPostExecute(Integer result) {

		// Runs on the main thread with doInBackground's code. -1 broadcasts failure; any other
		// result broadcasts success only when a content ID is known.
		if (result == -1) {
			if (content != null && content.contentId != null) {
				broadcastFailure(content.contentId, message);
			} else {
				broadcastFailure(null, message);
			}
		} else {
			if (content != null && content.contentId != null) {
				broadcastSuccess(content.contentId);
			}
		}

		// Clearing content after the broadcast means a later call on this instance sees no item.
		content = null;

	}

	/**
	 * The bundle and intent are kept in fields, so each broadcast replaces the previous ones;
	 * context must be set for LocalBroadcastManager.
	 */
	public void broadcastSuccess(String objectId) {

		bundle = new Bundle();
		broadcastIntent = new Intent(CheckoutTask.CHECKOUT_SUCCESS);
		bundle.putString("content.id", objectId);
		broadcastIntent.putExtras(bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}

	/**
	 * objectId may be null, as in the no-network case.
	 */
	public void broadcastFailure(String objectId, String message) {

		bundle = new Bundle();
		broadcastIntent = new Intent(CheckoutTask.CHECKOUT_FAILURE);
		bundle.putString("content.id", objectId);
		bundle.putString(CHECKOUT_MESSAGE_KEY, message);
		broadcastIntent.putExtras(bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}
}
