/*
 * Renders chapter rows for one piece of content: a part label, a chapter label or "Introduction",
 * the chapter's duration, and a background showing whether the chapter is downloaded. newView
 * inflates the row and tags it with a TextViewHolder, and bindView reuses that holder and fills it
 * from the cursor's current row. getItem turns the row at a position into a CatalistContentChapter
 * through ContentUtils, and ContentChaptersFragment casts it when a row is tapped.
 */
package com.norleno.catalistdigital.mobile;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.DownloadState;

import unnamed.TextViewHolder;

public class ContentChapterAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private ContentUtils contentUtils;
	
	public ContentChapterAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		inflater = LayoutInflater.from(context);
		contentUtils = new ContentUtils(context);
		
	}
	
	@Override
	public Object getItem(int position) {
		return contentUtils.cursorToCatalistContentChapter((Cursor) super.getItem(position));
	}

	@Override
	public void bindView(View v, Context c, Cursor cursor) {
		// The holder made here is replaced either by a new one or by the view's tag.
		TextViewHolder holder = new TextViewHolder();
		// re-use views, only inflating when just cause
		if (v == null) {
			v = inflater.inflate(com.norleno.catalistdigital.mobile.R.layout.content_chapter_row, null);
			holder = new TextViewHolder();
			holder.titleView = (TextView) v.findViewById(com.norleno.catalistdigital.mobile.R.id.content_part);
			holder.subtitleView = (TextView) v.findViewById(com.norleno.catalistdigital.mobile.R.id.content_chapter);
			holder.detailView = (TextView) v.findViewById(com.norleno.catalistdigital.mobile.R.id.content_duration);
			
			v.setTag(holder);
		} else {
			holder = (TextViewHolder) v.getTag();
		}
		
		// duration is stored as text, so a null or non-numeric value throws while parsing.
		int duration = Integer.valueOf(cursor.getString(cursor.getColumnIndex("duration")));
		
		
		// A non-empty part number gives a "Part ... - " label built with
		// ContentUtils.stripLeadingZeros. The exception is when part and chapter both pass
		// ContentUtils.allZeros; then the row shows "Introduction" and the part label is cleared.
		if (cursor.getString(cursor.getColumnIndex("part_number")) != null && 
				!cursor.getString(cursor.getColumnIndex("part_number")).equals("")) {
			if (ContentUtils.allZeros(cursor.getString(cursor.getColumnIndex("part_number"))) && 
					ContentUtils.allZeros(cursor.getString(cursor.getColumnIndex("chapter_number")))) {
				holder.titleView.setText(null);
				holder.subtitleView.setText("Introduction");
			}
			else {
				// Makes the part view visible whatever state a reused row left it in.
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setText("Part " + ContentUtils.stripLeadingZeros(cursor.getString(cursor.getColumnIndex("part_number"))) + " - ");
				holder.subtitleView.setText("Chapter " + ContentUtils.stripLeadingZeros(cursor.getString(cursor.getColumnIndex("chapter_number"))));
			}
		} else {	
			if (ContentUtils.allZeros(cursor.getString(cursor.getColumnIndex("chapter_number")))) {
				holder.titleView.setText(null);
				holder.subtitleView.setText("Introduction");
			}
			else {
				// The part view is cleared, since a reused row may still show an earlier part
				// label.
				holder.titleView.setText(null);
				holder.subtitleView.setText("Chapter " + ContentUtils.stripLeadingZeros(cursor.getString(cursor.getColumnIndex("chapter_number"))));
			}
		}
		
		holder.detailView.setText(ContentUtils.getTimeString(duration));
		
		// valueOf needs the column text to match a DownloadState constant name exactly; any other
		// value, including null, throws.
		DownloadState state = DownloadState.valueOf(cursor.getString(cursor.getColumnIndex(
				"download_state"))); 
		
		// Only DOWNLOADED gets the downloaded selector, and every other state shares the
		// not-downloaded one.
		if (state == DownloadState.DOWNLOADED) {
			v.setBackgroundResource(com.norleno.catalistdigital.mobile.R.drawable.downloaded_chapter_selector);
		} else {
			v.setBackgroundResource(com.norleno.catalistdigital.mobile.R.drawable.not_downloaded_chapter_selector);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		TextViewHolder holder = new TextViewHolder();
		View view = inflater.inflate(com.norleno.catalistdigital.mobile.R.layout.content_chapter_row, null);
		holder.titleView = (TextView) view.findViewById(com.norleno.catalistdigital.mobile.R.id.content_part);
		holder.subtitleView = (TextView) view.findViewById(com.norleno.catalistdigital.mobile.R.id.content_chapter);
		holder.detailView = (TextView) view.findViewById(com.norleno.catalistdigital.mobile.R.id.content_duration);
		// The holder is stored as the tag so bindView can reach the three TextViews without
		// searching the view again.
		view.setTag(holder);
		return view;
	}

}
