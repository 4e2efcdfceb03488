package unnamed;

import android.widget.TextView;

/**
 * The view holder to prevent unnecessary view lookups.
 */
public final class ViewHolder {

	/**
	 * Holds row views so they are not looked up again on each bind.
	 */
	public TextView titleView;
	public TextView subtitleView;
	
}
