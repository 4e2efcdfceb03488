/*
 * Lists the saved bookmarks for one piece of content and lets the user play, edit or delete them.
 * onActivityCreated reads "content.id" from the fragment arguments, attaches a BookmarksAdapter
 * with no cursor, and starts loader 108 with those arguments. onCreateLoader queries the bookmark
 * provider URI, and onLoadFinished swaps the resulting cursor into the adapter. Tapping a row
 * starts PlayerActivity with the PLAY_BOOKMARK action and a seek offset. Long-pressing opens a
 * context menu whose delete and edit items act on the row's database id through the content
 * resolver.
 */
package com.norleno.catalistdigital.mobile;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.CatalistCoreConstants;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.Bookmark;
import com.google.analytics.tracking.android.EasyTracker;

import unnamed.BookmarkCancelListener;
import unnamed.BookmarkEditListener;

public class BookmarksFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private BookmarksAdapter adapter;
	private Bundle arguments;
	/**
	 * Id of the content whose bookmarks are shown; it is passed on to the player when a bookmark
	 * is played.
	 */
	private String contentId;
	
	private ContentUtils contentUtils;
	
	/** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(com.norleno.catalistdigital.mobile.R.layout.bookmarks_fragment_layout, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		contentUtils = new ContentUtils(getActivity());
		super.onActivityCreated(savedInstanceState);
		// The fragment must be created with arguments that hold "content.id"; without arguments,
		// getString is called on null.
		arguments = getArguments();
		contentId = arguments.getString("content.id");
		// The adapter starts without a cursor, and rows appear once onLoadFinished delivers one.
		adapter = new BookmarksAdapter(getActivity(), null, false);
		getListView().setOnItemClickListener(this);
		setListAdapter(adapter);
				
		// The same arguments bundle reaches onCreateLoader as args, and the query's content id is
		// read from it there.
		getLoaderManager().initLoader(108, arguments, this);
		
		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    MenuInflater inflater = getActivity().getMenuInflater();
	    inflater.inflate(com.norleno.catalistdigital.mobile.R.menu.bookmark_context, menu);	   
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		// The adapter's getItem returns a Bookmark, so the menu's row position leads straight to
		// the bookmark and its database id.
		Bookmark bkmk = (Bookmark) getListView().getAdapter().getItem(menuInfo.position);
		
		// Both menu actions target only the row whose _id equals the bookmark's database id.
		String[] whereParams = new String[] { Long.toString(bkmk.databaseId) };
		String whereClause = "_id = ?";
	    
	    switch (item.getItemId()) {
	    	case com.norleno.catalistdigital.mobile.R.id.deleteBookmark_ContextMenuItem:
				getActivity().getContentResolver().delete(CatalistContentProvider.BOOKMARK_URI, whereClause, whereParams);
				
	    		return true;
	    	case com.norleno.catalistdigital.mobile.R.id.editBookmark_ContextMenuItem:
	    		// The dialog's two fields start filled with the bookmark's current title and note.
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		LinearLayout ll = new LinearLayout(getActivity());
	    		
	    		LayoutInflater li = getActivity().getLayoutInflater();
	    		View linearLayout = li.inflate(com.norleno.catalistdigital.mobile.R.layout.edit_bookmark, null);
	    		
	    		builder.setTitle("Edit Bookmark");	    		
	    		
	    		// The inflated form is wrapped in a new LinearLayout, and that wrapper becomes the
	    		// dialog's view.
	    		ll.addView(linearLayout);
	    		
	    		EditText title = (EditText) linearLayout.findViewById(com.norleno.catalistdigital.mobile.R.id.bookmarkTitle);
	    		title.setText(bkmk.title);
	    		EditText note = (EditText) linearLayout.findViewById(com.norleno.catalistdigital.mobile.R.id.desc);
	    		note.setText(bkmk.desc);
	    		
	    		builder.setView(ll);
	    		    		    		
	    		// The Ok listener receives this fragment, both EditTexts and the bookmark, which
	    		// covers the id, title and description that updateBookmark takes.
	    		builder.setPositiveButton("Ok",
	    				new BookmarkEditListener(this, title, note, bkmk));
	    		builder.setNegativeButton("Cancel", 
	    				new BookmarkCancelListener(this));
	    		
	    		
	    		
	    		builder.show();	    		
	    		
	    		return true;
	    	// Returning false leaves menu items not handled here to other handlers.
	    	default:
	    		return false;
	    }
	}

	/**
	 * Overwrites only the title and description of the bookmark with the given _id. id must not be
	 * null, because it is unboxed for Long.toString.
	 */
	public void updateBookmark(Long id, String title, String desc) {
		String idStr = Long.toString(id);
		String[] whereParams = new String[] { idStr };
		String whereClause = "_id = ?";
		
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("description", desc);
		
		getActivity().getContentResolver().update(CatalistContentProvider.BOOKMARK_URI, values, whereClause, whereParams);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		
		// An analytics event and a crash-report breadcrumb are recorded before the player is
		// launched.
		EasyTracker tracker = EasyTracker.getTracker();
		tracker.sendEvent("Bookmark", "Play", null, null);
		BugSenseHandler.leaveBreadcrumb("Play");
				
		
		Bookmark bookmark = (Bookmark) adapter.getItem(position);
		
		Intent intent = new Intent(getActivity(), PlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("content.id", contentId);
		bundle.putString("content.chapter.part", bookmark.partNumber);
		bundle.putString("content.chapter.number", bookmark.chapterNumber);
		// milliseconds is stored as text and parsed as an int, so a non-numeric value throws, and
		// offsets beyond Integer.MAX_VALUE milliseconds (about 24.8 days) do not fit.
		bundle.putInt("com.norleno.catalistdigital.mobile.SEEK_TO", Integer.parseInt(bookmark.milliseconds));
		intent.putExtras(bundle);
		
		// PLAY_BOOKMARK differs from the PLAY_CHAPTER action used by ContentChaptersFragment in
		// that it comes with a SEEK_TO offset.
		intent.setAction("com.norleno.catalistdigital.mobile.PLAY_BOOKMARK");
		
		startActivity(intent);
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String contentId = args.getString("content.id");
		
		CursorLoader loader;
		
		// last_location is compared with the text "false", so rows marked as a last location are
		// left out, and rows are sorted newest date first.
		String[] selectionArgs = new String[] { contentId, CatalistCoreConstants.FALSE };
		
		
		String selectionVal = "content_id = ? AND " +
				"last_location = ?";
		
		String order = "date DESC";
		
		
		loader = new CursorLoader(getActivity(), CatalistContentProvider.BOOKMARK_URI, null, selectionVal, selectionArgs, order);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// changeCursor also closes the cursor it replaces.
		adapter.changeCursor(c);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops the cursor here, so the list stops reading from it before the loader
		// closes it.
		adapter.changeCursor(null);
		adapter.notifyDataSetChanged();
	}


}
