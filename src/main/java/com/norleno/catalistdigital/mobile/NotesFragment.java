/*
 * Lists the notes for one content item. onActivityCreated sets an empty NotesAdapter on the list
 * and starts loader 111 with the fragment's arguments. onCreateLoader turns those arguments into a
 * notes query filtered by content_id, and the load callbacks swap the resulting cursor into the
 * adapter. Tapping a row converts its cursor into a Note and opens a dialog with an editable copy
 * of the note text. Its OK and Cancel buttons go to separate listener objects, each given this
 * fragment.
 */
package com.norleno.catalistdigital.mobile;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.Note;

import java.text.SimpleDateFormat;

import unnamed.NoOpClickListener;
import unnamed.NoteUpdateListener;

public class NotesFragment extends SherlockListFragment implements LoaderCallbacks<Cursor> {
    private Bundle arguments;
    private NotesAdapter adapter;
    private ContentUtils contentUtils;
    private SimpleDateFormat dateFormat;
    
	/**
	 * Static accessor that hands the dd/MM/yyyy format to other classes. It returns null until
	 * onActivityCreated has run.
	 */
	public static SimpleDateFormat getDateFormat(NotesFragment notesFrag) {
		return notesFrag.dateFormat;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		return inflater.inflate(R.layout.detailnotes, container, false);
	}
	
    @Override	
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
 		this.arguments = getArguments();
			
        String message = "Extras: " + arguments.keySet();
           
		contentUtils = new ContentUtils();
		// The cast requires getInstance to return a SimpleDateFormat. applyPattern then replaces
		// the locale's default pattern with day/month/year.
		dateFormat = (SimpleDateFormat)SimpleDateFormat.getInstance();
		dateFormat.applyPattern("dd/MM/yyyy");
		
		// The adapter starts with no cursor, so the list stays empty until onLoadFinished supplies
		// one.
		adapter = new NotesAdapter(getActivity(), null,false);
		setListAdapter(adapter);
		// The arguments bundle is handed on to onCreateLoader, so it must contain a "content.id"
		// string.
		getLoaderManager().initLoader(111, this.arguments, this);
    }
    
    @Override    
    public void onListItemClick(ListView listview, View view, int position, long id) {
    
    	Note note = new Note();
		// This is the adapter's shared cursor positioned at the tapped row. It is converted to a
		// Note at once, before a reload or scroll can move it.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		note = contentUtils.cursorToNote(cursor);
		
    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getResources().getString(R.string.editnote));
		EditText text = new EditText(getActivity());
		text.setText(note.getNote());
		text.setId(0);
		
		 alert.setPositiveButton(getResources().getString(R.string.settings_ok),
				 new NoteUpdateListener(NotesFragment.this, text, note));
		 
		 alert.setNegativeButton(getResources().getString(R.string.settings_cancel),
				 new NoOpClickListener(NotesFragment.this));
	    
	    AlertDialog alertDialog = alert.create();
		// The view is set on the built dialog rather than the builder, because only this overload
		// takes padding (left, top, right, bottom).
		alertDialog.setView(text,10,15,10,15);
		alertDialog.show();
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String[] args = new String[1];
		String selection = "content_id = ?";

		// The single "?" in the selection is bound to the content id taken from the bundle passed
		// to initLoader.
		args[0] = bundle.getString("content.id");
		
		// A null projection returns every column, which covers the note_text and date columns the
		// adapter reads. A null sort order leaves the row order to the provider.
		CursorLoader loader = new CursorLoader(getActivity(), CatalistContentProvider.NOTE_URI, null, selection, args, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the previously held cursor, so older cursors are not left open
		// across reloads.
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release, so the list
		// no longer reads from it.
		adapter.changeCursor(null);
		adapter.notifyDataSetChanged();
	}
}
