/*
 * Dialog button handler whose click cancels the dialog that raised it, whatever button index is
 * passed in.
 */
package unnamed;

import android.content.DialogInterface;

import com.norleno.catalistdigital.mobile.BookmarksFragment;

public final class BookmarkCancelListener implements DialogInterface.OnClickListener {
   final BookmarksFragment fragment;

   public BookmarkCancelListener(BookmarksFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
   }
}
