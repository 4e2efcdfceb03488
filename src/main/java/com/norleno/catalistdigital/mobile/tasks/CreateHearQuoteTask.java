/*
 * Runs one quote upload off the main thread: doInBackground serializes the quote with Gson, POSTs
 * it as UTF-8 JSON and parses the reply body back into a Quote, returning null on a non-2xx code,
 * an IOException or malformed JSON. onPostExecute then runs on the UI thread and either shares or
 * toasts.
 */
package com.norleno.catalistdigital.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.social.ShareHearQuoteActivity;
import com.norleno.hearquotes.model.Quote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a new quote as JSON to the quotes server and hands the stored quote, which carries its id
 * and the URL of its audio clip, to the screen to share. A quote that could not be stored is not
 * shared; the user is told instead.
 */
public class CreateHearQuoteTask extends AsyncTask<Quote, Void, Quote> {

	private static final String TAG = "CreateHearQuoteTask";

	private ShareHearQuoteActivity activity;
	private String createUrl;

	public CreateHearQuoteTask(ShareHearQuoteActivity activity) {
		super();
		this.activity = activity;
		// The URL is read from resources once, when the task is built.
		this.createUrl = activity.getString(R.string.HEARQUOTE_CREATE_URL);
	}

	@Override
	protected Quote doInBackground(Quote... params) {

		Gson gson = new Gson();
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) new URL(createUrl).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-type", "application/json");

			Writer writer = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
			// Only the first quote passed to execute is sent.
			writer.write(gson.toJson(params[0]));
			// Closing the writer flushes the whole body before the response code is read.
			writer.close();

			// Integer division keeps the hundreds digit: 201 / 100 = 2 passes, 404 / 100 = 4 is
			// refused.
			if (conn.getResponseCode() / 100 != 2) {
				Log.e(TAG, "The server refused the quote: " + conn.getResponseCode());
				return null;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so the lines are joined without them; the JSON still
				// parses.
				body.append(line);
			}
			reader.close();

			return gson.fromJson(body.toString(), Quote.class);

		} catch (IOException e) {
			Log.e(TAG, "IOException creating quote: " + e.getMessage());
		} catch (JsonSyntaxException e) {
			Log.e(TAG, "JsonSyntaxException creating quote: " + e.getMessage());
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return for a refused quote.
				conn.disconnect();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Quote created) {

		// A parsed quote without an audio URL is handled like a failure and also gets the toast.
		if (created != null && created.getAudioUrl() != null) {
			activity.shareQuote(created);
		} else {
			Toast.makeText(activity, R.string.quote_share_failed, Toast.LENGTH_LONG).show();
		}
	}

}
