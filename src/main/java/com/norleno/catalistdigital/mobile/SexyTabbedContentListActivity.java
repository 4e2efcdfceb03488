/*
 * Runs the main content screen: a two-page pager (catalog and checked-out list) of
 * ContentListFragment pages, each fed a Bundle of sort index, sort order, search text and
 * hide-unavailable flag built from this activity's fields. Sort, search, back-key and toggle
 * actions change those fields and call refreshLists, which pushes fresh arguments into whichever
 * pages the adapter has recorded. checkContent sends a content check through Retrofit, answered
 * asynchronously by a CheckContentResponse, while the spinner is started and stopped by runnables
 * posted on the handler. A bound PlaybackService and local broadcast receivers, registered in
 * onResume and removed in onPause, feed the now-playing bar, and the static accessors let code
 * outside this class read and set the private state.
 */
package com.norleno.catalistdigital.mobile;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.EveryoneKnowsEmptyStringsAreNotDoublesDeserializer;
import com.norleno.catalistdigital.mobile.core.util.EveryoneKnowsEmptyStringsAreNotFloatsDeserializer;
import com.norleno.catalistdigital.mobile.core.util.EveryoneKnowsEmptyStringsAreNotIntegersDeserializer;
import com.norleno.catalistdigital.mobile.model.CheckContentResponse;
import com.norleno.catalistdigital.mobile.model.MobileProfile;
import com.norleno.catalistdigital.mobile.model.MyListRequest;
import com.norleno.catalistdigital.mobile.model.NowPlaying;
import com.norleno.catalistdigital.mobile.ui.CustomViewPager;
import com.norleno.catalistdigital.model.CatalistContent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import unnamed.ActivityUpdateRunnable;
import unnamed.StopLoadingRunnable;
import unnamed.StartLoadingRunnable;
import unnamed.PlaybackServiceConnection;
import unnamed.PlaybackUpdateReceiver;
import unnamed.DownloadProgressReceiver;

public class SexyTabbedContentListActivity extends SherlockFragmentActivity implements
		DialogInterface.OnClickListener, View.OnClickListener, View.OnKeyListener,
		TextView.OnEditorActionListener, MenuItem.OnActionExpandListener,
		SearchView.OnQueryTextListener {
	/**
	 * Assigned in the constructor, so it holds the most recently constructed activity;
	 * buildArguments and the pager adapter read it instead of an explicit context.
	 */
	private static SexyTabbedContentListActivity instance;
	private ContentListPagerAdapter adapter;
	/**
	 * Indexed by sortIndex and parallel by position to sortLabels; for example index 2 pairs
	 * "Runtime" with "milliseconds".
	 */
	static final CharSequence sortKeys[] = { "title", "author", "milliseconds",
			"download_size" };
	/**
	 * Items of the sort dialog; the chosen item's index becomes sortIndex, so this order must
	 * match sortKeys.
	 */
	private CharSequence sortLabels[] = { "Title", "Author", "Runtime",
			"Download Size" };
	/**
	 * Either "ASC" or "DESC": reverse sort flips it and choosing a new sort key resets it to
	 * "ASC".
	 */
	private String sortOrder;
	private int sortIndex;

	private String searchQuery;
	private SearchView searchView;
	private MenuItem searchMenuItem;
	private MenuItem refreshMenuItem;
	private MenuItem unavailableMenuItem;
	private ImageView refreshIndicator;

	/**
	 * Replaced by a fresh editor in the toggle and refresh-indicator handlers; onPause and the
	 * sort handlers commit through whichever editor is current.
	 */
	private SharedPreferences.Editor preferencesEditor;
	private SharedPreferences preferences;
	/**
	 * True only for refreshes the user asked for; displayError shows a toast only while it is set
	 * and then clears it.
	 */
	private boolean forcedRefresh;
	/**
	 * Set true after the first check in onCreate and changed through setRefreshing; the menu
	 * rebuild and search collapse restart the spinner when it is true.
	 */
	private boolean refreshing;
	private PagerTabStrip pagerTabStrip;

	private ContentUtils contentUtils;

	/**
	 * Created in onCreate, so it posts to the main thread's looper.
	 */
	private Handler handler;
	private Runnable start;
	private Runnable stop;

	private Animation spinAnimation;

	private PlaybackService playbackService;
	private NowPlaying nowPlaying;
	private LinearLayout nowPlayingBar;
	private TextView nowPlayingLabel;
	private TextView nowPlayingTitleView;
	private TextView nowPlayingChapterView;
	private ImageView nowPlayingCover;
	private Runnable playbackRefreshTask;
	/**
	 * Guards bindService and unbindService so each bind is paired with one unbind in onStop.
	 */
	private boolean bound;
	private String chapterName;
	private String contentId;

	private CustomViewPager viewPager;

	/**
	 * Built at field initialisation with this activity, before onCreate runs.
	 */
	private ServiceConnection serviceConnection = new PlaybackServiceConnection(
			this);

	private BroadcastReceiver playbackUpdateReceiver = new PlaybackUpdateReceiver(
			this);

	/**
	 * Actions handled by playbackUpdateReceiver: download complete, update, sleep and
	 * content-update errors.
	 */
	private IntentFilter completeFilter;

	/**
	 * Only the download-progress action, handled by downloadProgressReceiver.
	 */
	private IntentFilter progressFilter;

	private BroadcastReceiver downloadProgressReceiver = new DownloadProgressReceiver(
			this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before anything can call showRefreshing or showNotRefreshing,
		// which post through it.
		handler = new Handler();
		setContentView(R.layout.activity_tabbed_content_list);
		EasyTracker.getInstance().setContext(this);
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setCustomView(R.layout.custom_action_bar);

		// Defaults; onResume replaces them with saved values once any have been stored.
		searchQuery = "";
		sortOrder = "ASC";
		sortIndex = 0;

		pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
		pagerTabStrip.setDrawFullUnderline(true);
		pagerTabStrip.setTabIndicatorColor(Color.parseColor(getResources()
				.getString(R.color.the_orange)));

		nowPlayingBar = (LinearLayout) findViewById(R.id.now_playing_bar);
		// Hidden until updateNowPlayingBar finds content that the service reports as playing.
		nowPlayingBar.setVisibility(View.GONE);
		nowPlayingTitleView = (TextView) findViewById(R.id.playbar_title);
		nowPlayingChapterView = (TextView) findViewById(R.id.playbar_chapter);
		nowPlayingCover = (ImageView) findViewById(R.id.playbar_cover);
		nowPlayingLabel = (TextView) findViewById(R.id.playbar_label);

		progressFilter = new IntentFilter();
		progressFilter.addAction("com.norleno.catalistdigital.mobile"
				+ ".action.DOWNLOAD_PROGRESS");

		completeFilter = new IntentFilter();
		completeFilter.addAction("com.norleno.catalistdigital.mobile"
				+ ".action.DOWNLOAD_COMPLETE");
		completeFilter.addAction("com.norleno.catalistdigital.mobile"
				+ ".UPDATE");
		completeFilter.addAction("com.norleno.catalistdigital.mobile"
				+ ".SLEEP");
		completeFilter.addAction(CheckContentResponse.CONTENT_UPDATE_ERROR);

		// contentUtils and preferences must be set before checkContent, which reads saved dates
		// from preferences and may purge content through contentUtils.
		this.contentUtils = new ContentUtils(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();

		checkContent();
		// Set after the request is sent so that the menu built later starts the spinner.
		refreshing = true;

		playbackRefreshTask = new ActivityUpdateRunnable(this);

		stop = new StopLoadingRunnable(this);
		start = new StartLoadingRunnable(this);

		nowPlayingBar.setOnClickListener(this);

		setTitle(R.string.title_activity_main_menu);

		viewPager = (CustomViewPager) findViewById(R.id.content_list_pager);
		adapter = new ContentListPagerAdapter(getSupportFragmentManager(),
				viewPager);
		viewPager.setAdapter(adapter);

		spinAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_indefinitely);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent; it becomes the refresh menu item's action view, and its
		// clicks go to onClick(View).
		refreshIndicator = (ImageView) inflater.inflate(
				R.layout.indeterminate_progress_action, null);
		refreshIndicator.setOnClickListener(this);

		forcedRefresh = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared again in onPause; displayError consults it before showing a toast.
		CatalistDigital.uiInForeground = true;
		// The bound flag is set once the bind is asked for (and by the service connection
		// callback); checking it avoids a second bind when onStart repeats before onStop has
		// unbound.
		if (!bound) {
			Intent intent = new Intent(this, PlaybackService.class);
			bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CatalistDigital.uiInForeground = false;
		// The three keys are written together so that onResume can test a single key and restore
		// all three.
		preferencesEditor.putInt("content.current.sort.index", sortIndex);
		preferencesEditor.putString("content.current.sort.order", sortOrder);
		preferencesEditor.putString("content.current.search", searchQuery);
		preferencesEditor.commit();
		// Stops the spinner whenever the screen goes to the background.
		showNotRefreshing();

		// Matches the registrations in onResume, so no broadcast is handled while the activity is
		// paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				playbackUpdateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				downloadProgressReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restores only when an earlier onPause or sort change has saved state; otherwise the
		// onCreate defaults stand.
		if (preferences.contains("content.current.sort.index")) {
			sortIndex = preferences.getInt("content.current.sort.index", 0);
			sortOrder = preferences.getString("content.current.sort.order",
					"ASC");
			searchQuery = preferences.getString("content.current.search", "");
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(
				playbackUpdateReceiver, completeFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				downloadProgressReceiver, progressFilter);
		showNotRefreshing();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		// A search intent replaces the query and refreshes both pages; other intents are only
		// stored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchQuery = intent.getStringExtra(SearchManager.QUERY);
			refreshLists();
		}
	}

	/**
	 * Collects the current list state under the same keys used for preferences; the
	 * hide-unavailable flag is read from default preferences through the static instance rather
	 * than this.
	 */
	private Bundle buildArguments(boolean isCheckedOutList) {
		Bundle arguments = new Bundle();
		arguments.putBoolean("list.checked.out", isCheckedOutList);
		arguments.putInt("content.current.sort.index", sortIndex);
		arguments.putString("content.current.sort.order", sortOrder);
		arguments.putString("content.current.search", searchQuery);
		boolean hideUnavailable = PreferenceManager.getDefaultSharedPreferences(
				SexyTabbedContentListActivity.getInstance()).getBoolean(
				"content.unavailable.hide", false);
		arguments.putBoolean("content.unavailable.hide", hideUnavailable);

		return arguments;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item is about to be rebuilt, so any running spin is cleared and restarted below
		// only while a refresh is in progress.
		refreshIndicator.clearAnimation();

		refreshMenuItem = menu.add(R.string.option_refresh);
		refreshMenuItem.setActionView(refreshIndicator).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (refreshing) {
			showRefreshing();
		}

		// A themed context makes the search view match the action bar styling.
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources().getString(R.string.search_hint));

		searchMenuItem = menu.add("Search");
		searchMenuItem.setIcon(R.drawable.ic_action_search)
				.setActionView(searchView)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchMenuItem.setOnActionExpandListener(this);
		searchView.setOnQueryTextListener(this);

		// Reopens a saved non-empty query; submitting it hands the text to the query-text listener
		// set above.
		if (searchQuery != null && !searchQuery.equals("")) {
			searchView.setIconified(false);
			searchView.setQuery(searchQuery, true);
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The label offers the opposite of the current setting; onOptionsItemSelected matches on
		// this text, and invalidateOptionsMenu rebuilds the menu to flip it.
		if (preferences.getBoolean("content.unavailable.hide", false)) {
			unavailableMenuItem = menu.add(R.string.option_show_unavailable);
		} else {
			unavailableMenuItem = menu.add(R.string.option_hide_unavailable);
		}
		unavailableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// These items get no ids, and onOptionsItemSelected tells them apart only by comparing
		// titles with the string resources.
		menu.add(R.string.option_reverse_sort);
		menu.add(R.string.option_sort);
		menu.add(R.string.option_settings);

		return true;
	}

	public void showRefreshing() {
		// Posting rather than running directly lets callers on any thread change the spinner,
		// because the work runs on the main looper.
		handler.post(start);
	}

	public void showNotRefreshing() {
		handler.post(stop);
	}

	/**
	 * Pages the adapter has not instantiated are skipped; they receive current arguments from
	 * getItem when created. Page 0 is the full catalog and page 1 the checked-out list.
	 */
	public synchronized void refreshLists() {
		if (adapter.getFragment(0) != null) {
			((ContentListFragment) adapter.getFragment(0))
					.updateCursor(buildArguments(false));
		}
		if (adapter.getFragment(1) != null) {
			((ContentListFragment) adapter.getFragment(1))
					.updateCursor(buildArguments(true));
		}
	}

	public void showCheckedOutTab() {
		pagerTabStrip.setVisibility(View.VISIBLE);
		viewPager.setPagingEnabled(true);
	}

	/**
	 * Moves to page 0 before disabling paging so the pager cannot be left on the hidden
	 * checked-out page.
	 */
	public void hideCheckedOutTab() {
		pagerTabStrip.setVisibility(View.GONE);
		viewPager.setCurrentItem(0);
		viewPager.setPagingEnabled(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = false;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			searchMenuItem.expandActionView();
			returnVal = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the whole task to the background instead of finishing this activity.
			moveTaskToBack(true);
			returnVal = true;
		} else {
			returnVal = super.onKeyDown(keyCode, event);
		}

		return returnVal;
	}

	/**
	 * Left empty so the default back handling never finishes the activity.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Titles decide the action; a title matching none of the branches, such as "Search", does
		// nothing and still returns true.
		String optionItem = (String) item.getTitle();
		if (optionItem.equals(getString(R.string.option_sort))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sort by");
			builder.setItems(sortLabels, this);

			AlertDialog alert = builder.create();
			alert.show();
		} else if (optionItem.equals(getString(R.string.option_settings))) {
			Intent resultIntent = new Intent(getApplicationContext(),
					SettingsActivity.class);

			Bundle resultBundle = new Bundle();
			resultBundle.putString("login.uid", "sampleuser");
			resultIntent.putExtras(resultBundle);

			startActivity(resultIntent);

		} else if (optionItem.equals(getString(R.string.option_refresh))) {
			// Marks the check as user-requested so that its error reaches displayError's toast.
			forcedRefresh = true;
			EasyTracker.getTracker().sendEvent("Content", "Refresh", "Forced",
					null);
			BugSenseHandler.leaveBreadcrumb("Refresh");

			checkContent();
		} else if (optionItem.equals(getString(R.string.option_reverse_sort))) {
			// sortIndex is 0 to 3 from the sort dialog, so it indexes sortKeys directly.
			EasyTracker.getTracker().sendEvent("Content", "Reverse Sort",
					(String) sortKeys[sortIndex], null);
			BugSenseHandler.leaveBreadcrumb("Reverse Sort");
			// For example "ASC" becomes "DESC"; any other value becomes "ASC".
			if (sortOrder.equals("ASC")) {
				sortOrder = "DESC";
			} else {
				sortOrder = "ASC";
			}

			refreshLists();

			// Only the order is saved here, because the sort index has not changed.
			preferencesEditor.putString("content.current.sort.order", sortOrder);
			preferencesEditor.commit();
		} else if (optionItem
				.equals(getString(R.string.option_hide_unavailable))) {
			// The preference is written before invalidateOptionsMenu and refreshLists, so the
			// rebuilt menu shows the opposite label and buildArguments passes the new flag.
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			preferencesEditor = preferences.edit();
			preferencesEditor.putBoolean("content.unavailable.hide", true);
			preferencesEditor.commit();
			EasyTracker.getTracker().sendEvent("Content", "Toggle Unavailable",
					"Hide", null);
			BugSenseHandler.leaveBreadcrumb("Hide");
			invalidateOptionsMenu();
			refreshLists();
		} else if (optionItem
				.equals(getString(R.string.option_show_unavailable))) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			preferencesEditor = preferences.edit();
			preferencesEditor.putBoolean("content.unavailable.hide", false);
			preferencesEditor.commit();
			EasyTracker.getTracker().sendEvent("Content", "Toggle Unavailable",
					"Show", null);
			BugSenseHandler.leaveBreadcrumb("Show");
			invalidateOptionsMenu();
			refreshLists();
		}

		return true;
	}

	/**
	 * Numeric fields for both boxed and primitive double, int and float are routed to the custom
	 * deserializers; Gson looks adapters up by exact type, so registering Double.class alone would
	 * not cover double.class.
	 */
	private void checkContent() {
		Gson gson;
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Double.class,
				new EveryoneKnowsEmptyStringsAreNotDoublesDeserializer());
		builder.registerTypeAdapter(Integer.class,
				new EveryoneKnowsEmptyStringsAreNotIntegersDeserializer());
		builder.registerTypeAdapter(Float.class,
				new EveryoneKnowsEmptyStringsAreNotFloatsDeserializer());

		builder.registerTypeAdapter(double.class,
				new EveryoneKnowsEmptyStringsAreNotDoublesDeserializer());
		builder.registerTypeAdapter(int.class,
				new EveryoneKnowsEmptyStringsAreNotIntegersDeserializer());
		builder.registerTypeAdapter(float.class,
				new EveryoneKnowsEmptyStringsAreNotFloatsDeserializer());
		gson = builder.create();

		MobileProfile profile = LoginActivity
				.getCachedProfile(SexyTabbedContentListActivity.this);
		MyListRequest request = new MyListRequest();
		request.setSession_id(profile.getSessionId());
		request.setUpstream_id(CatalistMobileConstants.UPSTREAM_ID);
		// A missing key falls back to the default date string, which happens on first run or after
		// the refresh indicator removes both keys.
		request.setLastUpdate(preferences.getString("content.data.checked",
				"1980-01-01 00:00:00.0"));
		request.setData_signature(preferences.getString(
				"content.data.signature", "1980-01-01 00:00:00.0"));

		// Only when the last-update value is still the default is content lacking a content id
		// deleted before the full reload.
		if (request.getLastUpdate().equals("1980-01-01 00:00:00.0")) {
			contentUtils.deleteContentWithoutContentId();
		}

		// A thread pool for HTTP requests
		ExecutorService executor = Executors.newCachedThreadPool();

		// Retrofit runs both the HTTP call and the callback on this pool, so CheckContentResponse
		// is not invoked on the main thread.
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setServer(
						getResources().getString(R.string.catalist_api_server))
				.setConverter(new GsonConverter(gson))
				.setExecutors(executor, executor).build();
		CatalistApi catalistApi = restAdapter.create(CatalistApi.class);

		CheckContentResponse checkContentResponse = new CheckContentResponse(
				SexyTabbedContentListActivity.this);
		// Returns at once; the result or error reaches this activity through the
		// CheckContentResponse created with it.
		catalistApi.checkContent(request, "1", "50", checkContentResponse);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the index of the chosen label, for example "Runtime" gives 2, and sortKeys[2]
		// is "milliseconds".
		this.sortIndex = which;
		EasyTracker.getTracker().sendEvent("Content", "Sort",
				(String) sortLabels[sortIndex], null);
		// A new sort key always starts ascending.
		sortOrder = "ASC";

		refreshLists();

		preferencesEditor.putInt("content.current.sort.index", sortIndex);
		preferencesEditor.putString("content.current.sort.order", sortOrder);
		preferencesEditor.commit();
	}

	public void displayError(String message) {
		// Errors from checks the user did not ask for are dropped; the flag is cleared even when
		// the toast is suppressed because the UI is in the background.
		if (forcedRefresh) {
			if (CatalistDigital.uiInForeground) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			forcedRefresh = false;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean returnVal = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// While the search view is showing, back refreshes the lists instead of sending
				// the task to the background.
				if (searchView.isShown()) {
					refreshLists();
				} else {
					moveTaskToBack(true);
				}
				returnVal = true;
			}
		}
		return returnVal;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean returnVal = false;
		// The search action is consumed here without further work; searching goes through the
		// query-text listener.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			returnVal = true;
		}
		return returnVal;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == nowPlayingBar.getId()) {
			Intent playerIntent = new Intent(this, PlayerActivity.class);
			// The service's current item takes precedence over the cached nowPlaying; if both are
			// null, the player opens with only the action set.
			if (playbackService.nowPlaying() != null) {
				nowPlaying = playbackService.nowPlaying();
			}

			if (nowPlaying != null) {
				playerIntent.putExtra("content.chapter.part",
						nowPlaying.getChapter().partNumber);
				playerIntent.putExtra("content.chapter.number",
						nowPlaying.getChapter().chapterNumber);
				playerIntent.putExtra("content.id",
						nowPlaying.getContent().contentId);
			}
			playerIntent.setAction("com.norleno.catalistdigital.mobile"
					+ ".NOW_PLAYING");
			startActivity(playerIntent);
		} else if (id == refreshIndicator.getId()) {
			// A refresh the user asked for: its error is shown.
			forcedRefresh = true;
			// Further indicator clicks are ignored while this refresh runs.
			refreshIndicator.setClickable(false);
			showRefreshing();

			EasyTracker.getTracker().sendEvent("Content", "Refresh", null, null);
			BugSenseHandler.leaveBreadcrumb("Refresh");
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			preferencesEditor = preferences.edit();
			// Removing both keys makes the next request fall back to the sentinel date, forcing a
			// full reload and the purge in checkContent.
			preferencesEditor.remove("content.data.checked");
			preferencesEditor.remove("content.data.signature");
			preferencesEditor.commit();

			checkContent();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		searchQuery = query;
		refreshLists();

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Each keystroke updates the query and refreshes both pages.
		searchQuery = newText;
		refreshLists();

		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Stops the spinner while the search view takes over the action bar.
		refreshIndicator.clearAnimation();
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Restarts the spinner cleared on expand if a refresh is still in progress.
		if (refreshing) {
			showRefreshing();
		}

		if (item.getItemId() == searchMenuItem.getItemId()) {
			// Collapsing search clears the query so the lists show everything again.
			searchQuery = "";
			refreshLists();
		}
		return true;
	}

	public static SexyTabbedContentListActivity getInstance() {
		return instance;
	}

	public SexyTabbedContentListActivity() {
		// Each new activity replaces the static instance used by getInstance.
		SexyTabbedContentListActivity.instance = this;
	}

	/**
	 * Static accessors take the activity explicitly so code outside this class can read and set
	 * its private fields; each setter returns the value it stored.
	 */
	public static PlaybackService setPlaybackService(
			SexyTabbedContentListActivity sexyTabbedContentListActivity,
			PlaybackService playbackService) {
		sexyTabbedContentListActivity.playbackService = playbackService;
		return playbackService;
	}

	public static NowPlaying setNowPlaying(
			SexyTabbedContentListActivity sexyTabbedContentListActivity,
			NowPlaying nowPlaying) {
		sexyTabbedContentListActivity.nowPlaying = nowPlaying;
		return nowPlaying;
	}

	public static String setChapterName(
			SexyTabbedContentListActivity sexyTabbedContentListActivity,
			String chapterName) {
		sexyTabbedContentListActivity.chapterName = chapterName;
		return chapterName;
	}

	/**
	 * Shows the bar only when nowPlaying has content and the service reports playing; the && stops
	 * playbackService from being consulted while content is null.
	 */
	public static void updateNowPlayingBar(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		CatalistContent content = null;
		if (sexyTabbedContentListActivity.nowPlaying != null) {
			content = sexyTabbedContentListActivity.nowPlaying.getContent();
		}

		if (content != null && sexyTabbedContentListActivity.playbackService.isPlaying()) {
			// The cover URL is the cover server string, then the content id, then the thumbnail
			// path, and the placeholder is shown while loading and on error.
			Picasso.with(sexyTabbedContentListActivity)
					.load(sexyTabbedContentListActivity
							.getString(R.string.catalist_smil_cover_server)
							+ content.contentId
							+ sexyTabbedContentListActivity
									.getString(R.string.catalist_smil_cover_thumbnail_path))
					.placeholder(R.drawable.cover_placeholder)
					.error(R.drawable.cover_placeholder)
					.into(sexyTabbedContentListActivity.nowPlayingCover);

			sexyTabbedContentListActivity.nowPlayingLabel.setTextColor(Color
					.parseColor("#ffffff"));
			sexyTabbedContentListActivity.nowPlayingTitleView
					.setText(content.title);

			// The chapter name and content id are kept on the activity as well as shown in the
			// bar.
			sexyTabbedContentListActivity.chapterName = sexyTabbedContentListActivity.nowPlaying
					.getChapter().getFriendlyName();
			sexyTabbedContentListActivity.contentId = content.contentId;
			sexyTabbedContentListActivity.nowPlayingChapterView
					.setText(sexyTabbedContentListActivity.chapterName);
			sexyTabbedContentListActivity.nowPlayingBar.setVisibility(View.VISIBLE);
		} else {
			sexyTabbedContentListActivity.nowPlayingBar.setVisibility(View.GONE);
		}
	}

	public static boolean setRefreshing(
			SexyTabbedContentListActivity sexyTabbedContentListActivity,
			boolean refresh) {
		sexyTabbedContentListActivity.refreshing = refresh;
		return refresh;
	}

	public static ImageView getRefreshIndicator(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		return sexyTabbedContentListActivity.refreshIndicator;
	}

	public static String setContentId(
			SexyTabbedContentListActivity sexyTabbedContentListActivity,
			String contentId) {
		sexyTabbedContentListActivity.contentId = contentId;
		return contentId;
	}

	public static Animation getSpinAnimation(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		return sexyTabbedContentListActivity.spinAnimation;
	}

	public static boolean setBound(
			SexyTabbedContentListActivity sexyTabbedContentListActivity,
			boolean bind) {
		sexyTabbedContentListActivity.bound = bind;
		return bind;
	}

	public static MenuItem getRefreshMenuItem(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		return sexyTabbedContentListActivity.refreshMenuItem;
	}

	public static PlaybackService getPlaybackService(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		return sexyTabbedContentListActivity.playbackService;
	}

	public static NowPlaying getNowPlaying(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		return sexyTabbedContentListActivity.nowPlaying;
	}

	public static LinearLayout getNowPlayingBar(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		return sexyTabbedContentListActivity.nowPlayingBar;
	}

	public static Runnable getPlaybackRefreshTask(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		return sexyTabbedContentListActivity.playbackRefreshTask;
	}

	public static Handler getHandler(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		return sexyTabbedContentListActivity.handler;
	}

	public static BroadcastReceiver getDownloadProgressReceiver(
			SexyTabbedContentListActivity sexyTabbedContentListActivity) {
		return sexyTabbedContentListActivity.downloadProgressReceiver;
	}

	/**
	 * Registers itself as the pager's page-change listener and maps each position to its fragment
	 * tag so the activity can reach live pages later.
	 */
	public class ContentListPagerAdapter extends FragmentPagerAdapter
			implements ViewPager.OnPageChangeListener {
		CustomViewPager viewPager = null;
		FragmentManager fragmentManager = null;

		private Map<Integer, String> fragmentTags;

		public ContentListPagerAdapter(FragmentManager fm, ViewPager vp) {
			super(fm);
			this.fragmentManager = fm;
			viewPager = (CustomViewPager) vp;
			viewPager.setOnPageChangeListener(this);

			fragmentTags = new HashMap<Integer, String>();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			if (position == 0) {
				// Page 0 gets catalog arguments; any other position gets the checked-out list
				// arguments.
				args = buildArguments(false);
			} else {
				args = buildArguments(true);
			}
			Fragment contentListFragment = Fragment.instantiate(
					SexyTabbedContentListActivity.getInstance(),
					ContentListFragment.class.getName(), args);

			return contentListFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may reuse an existing fragment without calling getItem, so recording
			// the tag here covers both new and restored fragments.
			Object obj = super.instantiateItem(container, position);
			if (obj instanceof Fragment) {
				// record the fragment tag here.
				Fragment f = (Fragment) obj;
				String tag = f.getTag();
				fragmentTags.put(position, tag);
			}
			return obj;
		}

		/**
		 * Returns null for a position whose fragment has not been instantiated yet.
		 */
		public Fragment getFragment(int position) {
			String tag = fragmentTags.get(position);
			if (tag == null)
				return null;
			return fragmentManager.findFragmentByTag(tag);
		}

		@Override
		public int getCount() {
			// Fixed at two pages, the catalog and the checked-out list.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return SexyTabbedContentListActivity.getInstance().getResources()
						.getString(R.string.catalog_label_text);
			} else if (position == 1) {
				return SexyTabbedContentListActivity.getInstance().getResources()
						.getString(R.string.checked_out_label_text);
			}
			return null;

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position == 0) {
				EasyTracker.getTracker().sendView("Catalog");
				BugSenseHandler.leaveBreadcrumb("Catalog");
			} else if (position == 1) {
				EasyTracker.getTracker().sendView("My List");
				BugSenseHandler.leaveBreadcrumb("My List");
			}

		}
	}
}
