package com.norleno.catalistdigital.mobile;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The "What is" screen that the sign-in screen's second button opens: a page of text about the
 * service.
 */
public class WhatIsActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the layout only; the screen keeps no state and handles no menu.
		setContentView(R.layout.what_is);
	}
}
