/*
 * Shows a web page in a screen whose title comes from the launching intent. The extras must carry
 * "Name" for the title and "URL" for the page loaded into the layout's WebView.
 */
package com.norleno.catalistdigital.mobile;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

public class AboutActivity extends SherlockActivity {

	private WebView webView;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// getExtras returns null when the intent has no extras, so a launch without them fails at
		// the getString calls below.
		Bundle extras = getIntent().getExtras();
		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(com.norleno.catalistdigital.mobile.R.drawable.ics_action_bar_bg));
		
		this.setTitle(extras.getString("Name"));
		setContentView(com.norleno.catalistdigital.mobile.R.layout.about_activity_layout);
		
		// findViewById finds the WebView only after setContentView has inflated the layout.
		webView = (WebView)findViewById(com.norleno.catalistdigital.mobile.R.id.aboutWebView);
		webView.loadUrl(extras.getString("URL"));
		
	}

}
