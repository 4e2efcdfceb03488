/*
 * Lists every chapter of one piece of content and starts playback of a tapped chapter.
 * onActivityCreated reads "content.id" from the arguments, attaches an empty ContentChapterAdapter
 * and starts loader 128. onCreateLoader queries the chapter provider URI for that id, sorted by
 * part and then chapter number, and onLoadFinished hands the cursor to the adapter. A tap logs an
 * analytics event and, for a downloaded chapter, launches PlayerActivity with the PLAY_CHAPTER
 * action and the chapter's part and number.
 */
package com.norleno.catalistdigital.mobile;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.model.CatalistContentChapter;
import com.norleno.catalistdigital.model.DownloadState;
import com.google.analytics.tracking.android.EasyTracker;

public class ContentChaptersFragment extends SherlockListFragment implements LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private ContentChapterAdapter adapter;
	private Bundle arguments;
	private String contentId;
	
	private TabbedContentDetailsActivity activity;
	
	/** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(com.norleno.catalistdigital.mobile.R.layout.content_chapters_fragment_layout, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		arguments = getArguments();
		// The cast requires the host to be a TabbedContentDetailsActivity; any other host throws
		// ClassCastException.
		activity = (TabbedContentDetailsActivity) getActivity();
		// The arguments must be set and must hold "content.id".
		contentId = arguments.getString("content.id");
		adapter = new ContentChapterAdapter(getActivity(), null, false);
		getListView().setOnItemClickListener(this);
		
		setListAdapter(adapter);
		
		// The arguments bundle is passed on to onCreateLoader, where the query's content id is
		// read.
		getLoaderManager().initLoader(128, arguments, this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		EasyTracker tracker = EasyTracker.getTracker();
		tracker.sendEvent("Chapter", "Play", null, null);
		BugSenseHandler.leaveBreadcrumb("Play");
		
		CatalistContentChapter chapter = (CatalistContentChapter) adapter.getItem(position);
		
		// only chapters already on the device can be played
		if (chapter.downloadState == DownloadState.DOWNLOADED) {			
			// Unlike bookmark playback, no seek offset is sent, only which part and chapter to
			// play.
			Intent intent = new Intent(getActivity().getApplicationContext(), PlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("content.id", contentId);
			bundle.putString("content.chapter.part", chapter.partNumber);
			bundle.putString("content.chapter.number", chapter.chapterNumber);
			intent.putExtras(bundle);
			
			intent.setAction("com.norleno.catalistdigital.mobile.PLAY_CHAPTER");
			
			startActivity(intent);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String contentId = args.getString("content.id");

		String[] selectionArgs = new String[] { contentId };
		
		String selection = "content_id = ?";
		// Rows are sorted by part_number, with ties broken by chapter_number.
		String sort = "part_number, " + 
				"chapter_number";
		
		CursorLoader loader = new CursorLoader(getActivity(), CatalistContentProvider.CHAPTER_URI, null, selection, selectionArgs, sort);
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// changeCursor closes the cursor it replaces.
		adapter.changeCursor(c);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is released here, before the loader closes it.
		adapter.changeCursor(null);
		adapter.notifyDataSetChanged();
	}
}
