/*
 * Shows note rows from a cursor. newView inflates the notesrow layout and stores its two text
 * views in a ViewHolder tag. bindView reads that tag back and fills in the note_text column as the
 * title and the date column as the subtitle. The cursor comes from the constructor or from later
 * cursor changes made by the owner.
 */
package com.norleno.catalistdigital.mobile;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import unnamed.ViewHolder;

public class NotesAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private Context context;

    public NotesAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        inflater = LayoutInflater.from(context);

        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder;

        if (view == null)
        {
            view = inflater.inflate(R.layout.notesrow, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView)view.findViewById(R.id.label);
            viewHolder.subtitleView = (TextView)view.findViewById(R.id.subtitle);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }

        // getColumnIndex returns -1 for a column that is absent, so the query projection must
        // include both note_text and date.
        viewHolder.titleView.setText(cursor.getString(cursor.getColumnIndex("note_text")));
        viewHolder.subtitleView.setText(cursor.getString(cursor.getColumnIndex("date")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // This is inflated without a parent. newView and bindView must look up the same two ids,
        // because bindView relies on the tag set below.
        View view = inflater.inflate(R.layout.notesrow, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.titleView = (TextView)view.findViewById(R.id.label);
        viewHolder.subtitleView = (TextView)view.findViewById(R.id.subtitle);

        view.setTag(viewHolder);

        return view;
    }
}
