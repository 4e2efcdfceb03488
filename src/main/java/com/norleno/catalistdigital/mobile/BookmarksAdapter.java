/*
 * Turns rows of a bookmarks cursor into list rows showing a chapter label, the bookmark title, its
 * position as a time string, and when it was saved. newView inflates the row and stores a
 * BookmarkViewHolder as its tag. bindView reads the cursor's current row, fills the holder's four
 * TextViews, and rewrites the saved timestamp as 12-hour text. getItem hands callers a Bookmark
 * built by ContentUtils instead of the raw cursor, and BookmarksFragment relies on this when it
 * casts list items.
 */
package com.norleno.catalistdigital.mobile;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.norleno.catalistdigital.CatalistCoreConstants;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.BookmarkViewHolder;

public class BookmarksAdapter extends CursorAdapter {
	
	/**
	 * Rebuilt from dateFormatPattern on every bindView call.
	 */
	private SimpleDateFormat dateFormat;
	private LayoutInflater inflater;
	private Context context;
	private String dateFormatPattern;
	private ContentUtils contentUtils;

	public BookmarksAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		inflater = LayoutInflater.from(context);
		this.context = context;
		// The date and the time are separated by one space, so splitting on that space in bindView
		// gives the MM/dd/yyyy date in pieces[0] and the HH:mm time in pieces[1].
		dateFormatPattern = "" + "MM/dd/yyyy" + " " + "HH:mm";
		contentUtils = new ContentUtils(context);
	}

	@Override
	public void bindView(View v, Context c, Cursor cursor) {
		BookmarkViewHolder holder;
		// re-use views, only inflating when just cause
		if (v == null) {
			v = inflater.inflate(com.norleno.catalistdigital.mobile.R.layout.bookmark_row, null);
			holder = new BookmarkViewHolder();
			holder.chapterView = (TextView) v.findViewById(com.norleno.catalistdigital.mobile.R.id.chapterTitle);
			holder.partView = (TextView) v.findViewById(com.norleno.catalistdigital.mobile.R.id.part);
			holder.titleView = (TextView) v.findViewById(com.norleno.catalistdigital.mobile.R.id.bookmarkTitle);
			holder.descView = (TextView) v.findViewById(com.norleno.catalistdigital.mobile.R.id.desc);
			
			v.setTag(holder);
		} else {
			// A view made by newView already carries its holder as the tag.
			holder = (BookmarkViewHolder) v.getTag();
		}
		
		String partNumber = cursor.getString(cursor.getColumnIndex("part_number"));
		String chapterNumber = cursor.getString(cursor.getColumnIndex("chapter_number"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String desc = cursor.getString(cursor.getColumnIndex("description"));
		
		String part = "Part: " + partNumber + ", Chapter: " + chapterNumber;
		
		// With no part number, only the chapter decides the label. With a part number,
		// "Introduction" needs both part and chapter to pass ContentUtils.allZeros.
		if (partNumber == null || partNumber.equals(CatalistCoreConstants.EMPTY_STRING)) {
			if (ContentUtils.allZeros(ContentUtils.stripLeadingZeros(chapterNumber))) holder.chapterView.setText("Introduction");
			else holder.chapterView.setText("Chapter " + ContentUtils.stripLeadingZeros(chapterNumber));
		}
		else if (ContentUtils.allZeros(partNumber) && ContentUtils.allZeros(chapterNumber)) 	holder.chapterView.setText("Introduction");
		else holder.chapterView.setText("Chapter " + ContentUtils.stripLeadingZeros(chapterNumber));
		
		String date = cursor.getString(cursor.getColumnIndex("date"));
		// The date column holds epoch milliseconds as text, so a null or non-numeric value makes
		// Long.parseLong throw and the row fails to bind.
		Date dateVal = new Date(Long.parseLong(date));
		
		dateFormat = new SimpleDateFormat(dateFormatPattern);
		
		// The milliseconds column is the bookmark's position, and it is shown in the part view
		// through ContentUtils.getTimeString.
		String duration = cursor.getString(cursor.getColumnIndex("milliseconds"));
		long durationLong = Long.parseLong(duration);
		holder.partView.setText(ContentUtils.getTimeString(durationLong));
		
		holder.titleView.setText(title);
		
		String formattedDate = dateFormat.format(dateVal);
		String[] pieces = formattedDate.split(CatalistCoreConstants.SPACE);
		
		// convert the 24-hour value to a 12-hour clock
		String[] timepieces = pieces[1].split(":");
		int tempNumber = new Integer(timepieces[0]);
		String amPm = "pm";
		// Worked cases: hour 00 becomes 12am, 09 becomes 9am, 12 stays 12pm and 14 becomes 2pm.
		// Parsing drops the leading zero, so 09:07 displays as 9:07am.
		if (tempNumber < 12) {
			amPm = "am";
			if (tempNumber == 0) {
				tempNumber = 12;
			}
		} else if (tempNumber > 12) {
			tempNumber -= 12;
		}
		timepieces[0] = Integer.toString(tempNumber);
		
		String time = timepieces[0] + ":" + timepieces[1] + amPm;
						
		// The result reads like "2:05pm on" followed by the MM/dd/yyyy date.
		String dispDate = time + " on " + pieces[0];
		
		holder.descView.setText(dispDate);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		BookmarkViewHolder holder = new BookmarkViewHolder();
		View view = inflater.inflate(com.norleno.catalistdigital.mobile.R.layout.bookmark_row, null);
		holder.chapterView = (TextView) view.findViewById(com.norleno.catalistdigital.mobile.R.id.chapterTitle);
		holder.partView = (TextView) view.findViewById(com.norleno.catalistdigital.mobile.R.id.part);
		holder.titleView = (TextView) view.findViewById(com.norleno.catalistdigital.mobile.R.id.bookmarkTitle);
		holder.descView = (TextView) view.findViewById(com.norleno.catalistdigital.mobile.R.id.desc);
		view.setTag(holder);
		return view;
	}
	
	@Override
	public Object getItem(int position) {
		// super.getItem returns the cursor moved to the position; converting it here means list
		// items are Bookmark objects.
		return contentUtils.cursorToBookmark((Cursor) super.getItem(position));
	}


}
