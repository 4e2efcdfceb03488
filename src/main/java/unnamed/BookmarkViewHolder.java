package unnamed;

import android.widget.TextView;

/**
 * Holds the four text views of one bookmark row.
 */
public final class BookmarkViewHolder {
	/**
	 * Public fields, filled and read by the code that binds the row.
	 */
	public TextView chapterView;
	public TextView partView;
	public TextView titleView;
	public TextView descView;
}
