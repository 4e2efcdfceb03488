/*
 * Feeds the details screen's ViewPager one fragment per entry in the activity's tab list. The
 * count, the fragments and the titles are all looked up by position on each call.
 */
package com.norleno.catalistdigital.mobile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import unnamed.FragmentSpec;

/**
 * Builds each tab's fragment from its FragmentSpec: the class, with the spec's arguments.
 */
public final class TabbedContentDetailsActivity$TabsAdapter extends FragmentPagerAdapter {

	final TabbedContentDetailsActivity activity;

	public TabbedContentDetailsActivity$TabsAdapter(TabbedContentDetailsActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		// The position indexes the list filled in the activity's onCreate. The fragment class is
		// created by name, with the spec's Bundle as its arguments.
		FragmentSpec spec = TabbedContentDetailsActivity.getTabs(activity).get(position);
		return Fragment.instantiate(activity, spec.targetClass.getName(), spec.extras);
	}

	@Override
	public int getCount() {
		return TabbedContentDetailsActivity.getTabs(activity).size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles come from tabTitles, not from the spec. tabTitles and the tab list must keep the
		// same length and order.
		return activity.getString(TabbedContentDetailsActivity.tabTitles[position]);
	}
}
