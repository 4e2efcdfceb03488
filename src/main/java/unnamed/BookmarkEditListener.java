/*
 * Dialog button handler that reads the name and note fields, trims whitespace from both ends of
 * each, and asks the bookmarks fragment to update the bookmark identified by its database id.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.norleno.catalistdigital.mobile.BookmarksFragment;
import com.norleno.catalistdigital.model.Bookmark;

public final class BookmarkEditListener implements DialogInterface.OnClickListener {
   final BookmarksFragment fragment;
   final EditText nameField, noteField;
   final Bookmark bookmark;

   public BookmarkEditListener(BookmarksFragment fragment, EditText nameField, EditText noteField, Bookmark bookmark) {
      this.fragment = fragment;
      this.nameField = nameField;
      this.noteField = noteField;
      this.bookmark = bookmark;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Trimming turns a field holding only spaces into an empty string, which is passed on as is;
      // no value is rejected here.
      String bookmarkName = nameField.getText().toString().trim();
      String bookmarkNote = noteField.getText().toString().trim();
      fragment.updateBookmark(bookmark.databaseId, bookmarkName, bookmarkNote);
   }
}
