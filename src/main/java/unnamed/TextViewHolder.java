/*
 * Holder of three public text views for a title, subtitle and detail.
 */
package unnamed;

import android.widget.TextView;

public final class TextViewHolder {
   public TextView titleView;
   public TextView subtitleView;
   public TextView detailView;
}
