/*
 * Runnable that refreshes the in-progress download display on the content details fragment. It
 * reads byte counts from the fragment's saved bundle and writes them to the progress bar and
 * progress text, but only when the progress belongs to the title on screen.
 */
package unnamed;

import android.view.View;

import com.norleno.catalistdigital.mobile.ContentDetailsFragment;

public final class DownloadProgressUpdater implements Runnable {
   final ContentDetailsFragment fragment;

   public DownloadProgressUpdater(ContentDetailsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      // Runs only when the shown content has an id equal to the id the progress was recorded for,
      // so progress for another title never overwrites this screen.
      if (ContentDetailsFragment.getContent(fragment) != null && ContentDetailsFragment.getContent(fragment).contentId != null && ContentDetailsFragment.getContent(fragment).contentId.equals(ContentDetailsFragment.getProgressContentId(fragment))) {
         // While downloading, the details layout is shown and the download layout hidden; each
         // visibility call is skipped when the view is already in the wanted state.
         if (!ContentDetailsFragment.getDetailsLayout(fragment).isShown()) {
            ContentDetailsFragment.getDetailsLayout(fragment).setVisibility(View.VISIBLE);
         }

         if (ContentDetailsFragment.getDownloadLayout(fragment).isShown()) {
            ContentDetailsFragment.getDownloadLayout(fragment).setVisibility(View.GONE);
         }

         // Both counts are bytes; Bundle.getInt returns 0 for a missing key.
         int partialFileSize = ContentDetailsFragment.getSavedBundle(fragment).getInt("message.download.progress");
         int totalFileSize = ContentDetailsFragment.getSavedBundle(fragment).getInt("message.download.totalsize");
         ContentDetailsFragment.getDownloadProgressBar(fragment).setMax(totalFileSize);
         ContentDetailsFragment.getDownloadProgressBar(fragment).setProgress(partialFileSize);
         // Example: 5242880 of 10485760 bytes gives 5242880/1024/1024 = 5.0 MB and 100*0.5 = 50
         // percent; the size after the slash is the content's own downloadSize, not the bundle
         // total, and a total of 0 makes a float division rather than an exception.
         ContentDetailsFragment.getProgressTextView(fragment).setText(ContentDetailsFragment.getDecimalFormat(fragment).format((float)partialFileSize / 1024.0F / 1024.0F) + "MB / " + ContentDetailsFragment.getContent(fragment).downloadSize + "MB (" + ContentDetailsFragment.getWholeNumberFormat(fragment).format(100.0F * ((float)partialFileSize / (float)totalFileSize)) + "%)");
      }

   }
}
