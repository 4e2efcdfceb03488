/*
 * Returns checked-out content to the server in the background, either one item or every item at
 * once, and then removes the downloaded media from the device. doInBackground builds a request
 * holding the device's Android ID and the cached profile's session ID. It posts the request as
 * JSON to a bulk or single check-in URL taken from resources, sends an analytics event and deletes
 * the matching media. Nothing is reported back to the caller; the result is null.
 */
package com.norleno.catalistdigital.mobile.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.norleno.catalistdigital.mobile.LoginActivity;
import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.core.exceptions.CatalistException;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.model.CheckoutCheckinRequest;
import com.norleno.catalistdigital.mobile.model.MobileProfile;
import com.norleno.catalistdigital.model.CatalistContent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinTask extends AsyncTask<CatalistContent, Void, Void> {

	/**
	 * Used for resource strings, the content resolver, the cached profile and media deletion.
	 */
	private Context context;

	public CheckinTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(CatalistContent... params) {

		// No argument (an empty varargs array) or a null array selects the bulk path.
		CatalistContent content = params == null || params.length == 0 ? null : params[0];
		Gson gson = new Gson();
		MobileProfile profile;
		StringEntity entity;
		String json;
		String url;
		String response = null;
		HttpResponse respObj;
		HttpEntity respEntity;

		// Create the HTTP Client
		HttpClient client = new DefaultHttpClient();

		// Create the request object
		CheckoutCheckinRequest request = new CheckoutCheckinRequest();

		// Set the system id
		request.setSystemId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

		// A cached profile must exist here; its session ID is what the server ties the check-in
		// to.
		profile = LoginActivity.getCachedProfile(context);
		request.setSessionId(profile.getSessionId());

		// Check all items in
		HttpPost httpPost;
		// On the bulk path the request carries no content ID, so the server receives only the
		// system and session IDs.
		if (content == null) {
			url = context.getResources().getString(R.string.bulk_checkin_url_template);
			EasyTracker.getTracker().sendEvent("Content", "Check In", "All", null);
			httpPost = new HttpPost(url);
		} else {
			// Otherwise, check in the specific content only
			url = context.getResources().getString(R.string.checkin_url_template);
			httpPost = new HttpPost(url);
			request.setContentId(content.contentId);
			EasyTracker.getTracker().sendEvent("Content", "Check In", content.contentId, null);
		}

		try {

			// The Gson output is parsed into a JSONObject and serialized again before it becomes
			// the request body.
			json = gson.toJson(request);
			JSONObject jsonObject = new JSONObject(json);
			entity = new StringEntity(jsonObject.toString());
			httpPost.setEntity(entity);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			respObj = client.execute(httpPost);
			respEntity = respObj.getEntity();
			// The reply body is read into a string but is not examined further here.
			response = EntityUtils.toString(respEntity);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Media deletion runs after the request whether it succeeded, failed or threw, so the
		// local copy is removed even when the server did not record the check-in.
		try {
			if (content == null) {
				ContentUtils.deleteAllMedia(context);
			} else {
				ContentUtils.deleteMedia(context, content);
			}
		} catch (CatalistException e) {
			e.printStackTrace();
		}

		// Shutting down the connection manager releases this client's connections; each task run
		// creates its own client.
		client.getConnectionManager().shutdown();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

	}

}
