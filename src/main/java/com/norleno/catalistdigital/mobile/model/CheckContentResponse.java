/*
 * Receives one page of the content-check reply from a Retrofit call, saves new or flagged content
 * through ContentUtils, and, when the reply's link text names a next page, requests that page with
 * a fresh instance of this callback as its handler. Paging goes on page by page until a reply has
 * no next link. Only then are the data signature and server time written to the default shared
 * preferences, which the following request reads back as its signature and last update. Failures
 * become a local error broadcast, and the owning activity's refresh indicator is switched on and
 * off along the way.
 */
package com.norleno.catalistdigital.mobile.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norleno.catalistdigital.mobile.CatalistApi;
import com.norleno.catalistdigital.mobile.CatalistMobileConstants;
import com.norleno.catalistdigital.mobile.LoginActivity;
import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.SexyTabbedContentListActivity;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.EveryoneKnowsEmptyStringsAreNotDoublesDeserializer;
import com.norleno.catalistdigital.mobile.core.util.EveryoneKnowsEmptyStringsAreNotFloatsDeserializer;
import com.norleno.catalistdigital.mobile.core.util.EveryoneKnowsEmptyStringsAreNotIntegersDeserializer;
import com.norleno.catalistdigital.model.CatalistContent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class CheckContentResponse implements Callback<MyListResponse>  {
	
	/** Logging tag */
	private static final String TAG = "CheckContentResponse";
	/**
	 * Static, so the ids gathered by each page's callback instance build up in one list across a
	 * paged check; this class only ever adds to it.
	 */
	public static ArrayList<String> removeList = new ArrayList<String>();
	
	/**
	 * Local broadcast action names; of these, this class itself sends only CONTENT_UPDATE_ERROR.
	 */
	public static final String CONTENT_UPDATED = "com.norleno.catalistdigital.action.CONTENT_UPDATED";
	public static final String CONTENT_UPDATE_COMPLETE = "com.norleno.catalistdigital.action.CONTENT_UPDATE_COMPLETE";
	public static final String CONTENT_UPDATE_ERROR = "com.norleno.catalistdigital.action.CONTENT_UPDATE_ERROR";
	public static final String CONTENT_REFRESH = "com.norleno.catalistdigital.action.CONTENT_REFRESH";
	
	/**
	 * A socket timeout with no HTTP response gets the first message and any other failure without
	 * a response gets the second; CONTENT_ERROR_MESSAGE covers an HTTP error response whose reason
	 * phrase is null.
	 */
	private static final String TIMEOUT_HTTP_ERROR_MESSAGE = "Network timeout occurred. If this persists please contact customer support.";
	private static final String GENERAL_HTTP_ERROR_MESSAGE = "An error occurred retrieving your list. Check network connection?";
	private static final String CONTENT_ERROR_MESSAGE = "An error occurred when attempting to retrieve you list. If this persists please contact customer support.";
	
	/** The parent UI component requiring this asynchronous task */
	private SexyTabbedContentListActivity context;
	/**
	 * Query parameters parsed from the URL of the request that produced the latest page; read to
	 * work out the next page number and size.
	 */
	private Map<String,String> params;
	private ContentUtils contentUtils;
	/**
	 * Default shared preferences, holding the stored data signature and last-check time that each
	 * request sends and that the final page overwrites.
	 */
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	
	
	/**
	 * Simple constructor requiring a reference to the parent ui component
	 */
	public CheckContentResponse(Context context) {
		super();
		// The cast means the context must be a SexyTabbedContentListActivity, or construction
		// throws ClassCastException; that activity's refresh methods are called from both
		// callbacks.
		this.context = (SexyTabbedContentListActivity)context;
		contentUtils = new ContentUtils(this.context);
		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);

	}
	
	/**
	 * Picks one message and broadcasts it. For example, an HTTP error response with reason
	 * "Internal Server Error" broadcasts that reason text, while a read timeout with no response
	 * broadcasts the timeout message.
	 */
	@Override
	public void failure(RetrofitError error) {
		// Errors without an HTTP response, such as a failed connection, broadcast the network
		// messages below.
		if (error.getResponse() != null) {
			// The content check returned an error!
			Log.e(TAG, "Error getting content list: " + error.getResponse().getReason());
			if (error.getResponse().getReason() != null) {
				broadcastContentUpdateError(error.getResponse().getReason());
			} else {
				broadcastContentUpdateError(CONTENT_ERROR_MESSAGE);
			}
			
		} else if (error.getCause() instanceof SocketTimeoutException) {
			broadcastContentUpdateError(TIMEOUT_HTTP_ERROR_MESSAGE);
		} else {
			broadcastContentUpdateError(GENERAL_HTTP_ERROR_MESSAGE);
		}
		// The check has ended, so the refresh indicator stops.
		context.showNotRefreshing();
		
	}

	/**
	 * Handles one page: an optional delete, then saving this page's content, then either a request
	 * for the next page or, on the last page, storing the signature and check time. Because the
	 * preferences are written only on the last page, a run that fails partway leaves the previous
	 * values for the next check.
	 */
	@Override
	public void success(MyListResponse listResponse, Response response) {

		
		if (listResponse.getStatus().equals("false") && listResponse.getMessage().equals("Invalid TokenKey")) {
			Log.e(TAG, "Error getting list: " + listResponse.getMessage());
		}
		
		if (listResponse.getStatus().equals("true") && listResponse.getAvailable().equals("false")) {
			// Title not available
		} else {
			String nextPage;
			
			// Master delete when the list has no further pages or this is the first page
			if (listResponse.link == null) {
				contentUtils.deleteContentWithoutContentId();
			} 
			else if (listResponse.link.contains("</check_content?page=2&page_size=50>; rel=\"next\"")) {
				contentUtils.deleteContentWithoutContentId();
			}
			
			processListResponse(listResponse.getContentList());
			
			// Any link text containing "next" counts as more pages. The next page number comes
			// from the request URL, not from the link itself.
			if (listResponse.link != null && listResponse.link.contains("next")) {
				nextPage = "";
				
			    try {
					// Use this response URL to query the next page and process
			    	params=splitQuery(new URL(response.getUrl()));
			    	Integer page = Integer.valueOf(Integer.parseInt(params.get("page")));
			    	page=page + 1;
			    	nextPage=page.toString();
			    	checkContent(nextPage, params.get("page_size"));
			    	// Keeps the indicator on while the next page is in flight; that page's
			    	// callback clears it.
			    	context.showRefreshing();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} 
			} else {
				prefsEditor = appSharedPrefs.edit();
				
				// Set API data signature preference
				if (listResponse.getData_signature() != null && !listResponse.getData_signature().equals("None")) {
					prefsEditor.putString("content.data.signature", listResponse.getData_signature());
				}
				// Set API last update check preference
				if (listResponse.getSys_time() != null && !listResponse.getSys_time().equals("None")) {
					prefsEditor.putString("content.data.checked", listResponse.getSys_time());
				}
				// commit writes synchronously before the indicator is cleared.
				prefsEditor.commit();
				context.showNotRefreshing();
			}
		}
		
	}
	
	/**
	 * Process the list response. Content that does not exist yet, or that carries
	 * an update flag, is saved to the content database.
	 * @param resultList the list of content
	 */
	private void processListResponse(List<CatalistContent> resultList) {
		// A reply without a content list saves nothing and adds no ids.
		if (resultList != null) {
			for (CatalistContent content : resultList) {
				// Every id on the page is recorded, including content that is skipped below.
				removeList.add(content.contentId);
				// Example: an id already stored with updateFlag null or "false" is skipped; the
				// same id with updateFlag "true" is written again through createContent.
				if (!contentUtils.contentExists(content.contentId) || (content.updateFlag != null && content.updateFlag.equals("true"))) {
					contentUtils.createContent(content);
					context.showRefreshing();
				} 
			}
		}
	}
	
	/**
	 * Builds a new Gson, RestAdapter and callback for each page request. The body carries the
	 * session id from the cached login profile and the stored check time and signature; until a
	 * final page has stored them, both fall back to the same fixed default string.
	 */
	private void checkContent(String page, String pageSize) {
		// Each deserializer is registered for both the boxed and the primitive type because Gson
		// matches registered adapters by exact type, so an Integer adapter alone would not apply
		// to int fields.
		GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Double.class, new EveryoneKnowsEmptyStringsAreNotDoublesDeserializer());
	    gsonBuilder.registerTypeAdapter(Integer.class, new EveryoneKnowsEmptyStringsAreNotIntegersDeserializer());
	    gsonBuilder.registerTypeAdapter(Float.class, new EveryoneKnowsEmptyStringsAreNotFloatsDeserializer());
	    gsonBuilder.registerTypeAdapter(double.class, new EveryoneKnowsEmptyStringsAreNotDoublesDeserializer());
	    gsonBuilder.registerTypeAdapter(int.class, new EveryoneKnowsEmptyStringsAreNotIntegersDeserializer());
	    gsonBuilder.registerTypeAdapter(float.class, new EveryoneKnowsEmptyStringsAreNotFloatsDeserializer());
        Gson gson = gsonBuilder.create();
		
		MobileProfile profile = LoginActivity.getCachedProfile(context);
		
		final MyListRequest requestBody = new MyListRequest();
		requestBody.setSession_id(profile.getSessionId());
		requestBody.setUpstream_id(CatalistMobileConstants.UPSTREAM_ID);
		requestBody.setLastUpdate(appSharedPrefs.getString("content.data.checked", "1980-01-01 00:00:00.0"));
		requestBody.setData_signature(appSharedPrefs.getString("content.data.signature", "1980-01-01 00:00:00.0"));

		// The same cached pool is passed as both the HTTP executor and the callback executor, so
		// the next page's success or failure runs on a pool thread.
		ExecutorService executorService = Executors.newCachedThreadPool();
		RestAdapter restAdapter = new RestAdapter.Builder()
			.setServer(context.getResources().getString(R.string.base_api_url))
			.setConverter(new GsonConverter(gson))
        	.setExecutors(executorService, executorService)
        	.build();

		CatalistApi myListApi = restAdapter.create(CatalistApi.class);

		// A new callback instance handles the next page, so it parses its own params from its own
		// reply.
		myListApi.checkContent(requestBody, page, pageSize, new CheckContentResponse(context));
		
	}
	
	/***
	 * Parse params out of next page URL into map
	 * @param url the next page URL
	 * @return the decoded query parameters
	 * @throws UnsupportedEncodingException
	 */
	private Map<String,String> splitQuery(URL url) throws UnsupportedEncodingException {
	    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	    // A URL with no query gives null here, and the split below then throws
	    // NullPointerException.
	    String query = url.getQuery();
	    String[] pairs = query.split("&");
	    for (String pair : pairs) {
	        // Each pair is split at its first "=", so a value may itself contain "="; a pair with
	        // no "=" gives -1 and the substring call throws. A repeated key keeps its last value.
	        // Example: "page=2&page_size=50" gives {page=2, page_size=50}.
	        int idx = pair.indexOf("=");
	        query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	    }
	    return query_pairs;
	}
	
	/**
	 * Broadcast a content update error
	 */
	private void broadcastContentUpdateError(String message) {
		// Sent through LocalBroadcastManager, so only receivers registered in this app's process
		// get it; the text travels in the "message.error" extra.
		Intent intent = new Intent(CheckContentResponse.CONTENT_UPDATE_ERROR);
		intent.putExtra("message.error", message);
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}

	
}
