/*
 * Redraws the content details screen from the fragment's current content, reading and writing its
 * widgets through the fragment's static accessors. It first sets the copies-available text, then
 * branches on license status. For a title in use it sets the play label, the expiry date and a
 * countdown message, then sets layouts, status icons and the pause image per download state,
 * checking the download service's static task table while downloading. For a title not in use it
 * clears the license text and sets the same widgets per state.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;

import com.norleno.catalistdigital.mobile.ContentDetailsFragment;
import com.norleno.catalistdigital.mobile.core.services.AudioDownloadService;
import com.norleno.catalistdigital.model.DownloadState;
import com.norleno.catalistdigital.model.LicenseStatus;

import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

public final class LicenseStateUpdater implements Runnable {
   final ContentDetailsFragment fragment;

   public LicenseStateUpdater(ContentDetailsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      String msg = "UPdating UI. Cur content download status is " + ContentDetailsFragment.getContent(this.fragment).downloadState + ", License status is " + ContentDetailsFragment.getContent(this.fragment).licenseStatus;
      // Subtraction runs before string concatenation because evaluation goes left to right, so 5
      // total and 2 in use shows "3 copies available".
      ContentDetailsFragment.getInfoView(this.fragment).setText(ContentDetailsFragment.getContent(this.fragment).totalLicenses - ContentDetailsFragment.getContent(this.fragment).licensesInUse + " copies available");
      // A license status other than IN_USE or NOT_IN_USE leaves everything but the copies text
      // unchanged.
      if (ContentDetailsFragment.getContent(this.fragment).licenseStatus == LicenseStatus.IN_USE) {
         // The play button label is a string resource looked up through the hosting activity.
         ContentDetailsFragment.getPlayButton(this.fragment).setText(ContentDetailsFragment.getTabbedActivity(this.fragment).getResources().getString(2131034170));

         try {
            // With no expiration date the license and info texts keep their values, so the info
            // view still shows the copies count.
            if (ContentDetailsFragment.getContent(fragment).expirationDate != null) {
               // The parse may throw ParseException, caught below; that skips the remaining expiry
               // texts but not the download-state updates after the try block.
               ContentDetailsFragment.setPendingDate(fragment, ContentDetailsFragment.getIsoFormat(fragment).parse(ContentDetailsFragment.getContent(fragment).expirationDate));
               ContentDetailsFragment.getLicenseView(fragment).setText("Expires on " + ContentDetailsFragment.getShortDateFormat(fragment).format(ContentDetailsFragment.getPendingDate(fragment)));
               // Now is taken after the parse, and both dates are stored on the fragment for the
               // comparisons that follow.
               ContentDetailsFragment.setStartDate(fragment, new Date());
               // An expiry instant earlier than now replaces the copies text with an expired
               // notice in red.
               if (ContentDetailsFragment.getPendingDate(fragment).before(ContentDetailsFragment.getStartDate(fragment))) {
                  ContentDetailsFragment.getInfoView(fragment).setText("This title is expired!");
                  ContentDetailsFragment.getInfoView(fragment).setTextColor(Color.parseColor("#eb4c4c"));
               } else if (this.fragment.daysBetween(ContentDetailsFragment.getStartDate(fragment), ContentDetailsFragment.getPendingDate(fragment)) == 0) {
                  // When daysBetween returns 0, getDay, the day of the week, picks the message:
                  // now Monday 22:00 and expiry Tuesday 02:00 have different weekdays, so the text
                  // says tomorrow.
                  if (ContentDetailsFragment.getStartDate(fragment).getDay() == ContentDetailsFragment.getPendingDate(fragment).getDay()) {
                     ContentDetailsFragment.getInfoView(fragment).setText("This title expires today!");
                  } else {
                     ContentDetailsFragment.getInfoView(fragment).setText("This title expires tomorrow!");
                  }
               } else if (this.fragment.daysBetween(ContentDetailsFragment.getStartDate(fragment), ContentDetailsFragment.getPendingDate(fragment)) == 1) {
                  // A result of exactly 1 gets a fixed message; larger results go to the next
                  // branch, which puts the count in the text.
                  ContentDetailsFragment.getInfoView(fragment).setText("This title expires  in 1 day.");
               } else if (this.fragment.daysBetween(ContentDetailsFragment.getStartDate(this.fragment), ContentDetailsFragment.getPendingDate(fragment)) > 1) {
                  // daysBetween is called once more to build the text, so a result of 7 shows
                  // "This title expires in 7 days.".
                  ContentDetailsFragment.getInfoView(fragment).setText("This title expires in " + fragment.daysBetween(ContentDetailsFragment.getStartDate(fragment), ContentDetailsFragment.getPendingDate(fragment)) + " days.");
               }
            }
         } catch (ParseException e) {
            // A parse failure is only printed, and the license view keeps its earlier text because
            // it is set after the parse.
            e.printStackTrace();
         }

         // DOWNLOADED shows the download layout and hides details; DOWNLOADING and DOWNLOAD_PAUSED
         // do the opposite; NOT_DOWNLOADED only hides details.
         if (ContentDetailsFragment.getContent(this.fragment).downloadState == DownloadState.DOWNLOADED) {
            ContentDetailsFragment.getProgressLabelView(fragment).setText(ContentDetailsFragment.getTabbedActivity(this.fragment).getResources().getString(2131034168));
            // The delete button's tag is a string resource, a different resource from the one the
            // not-in-use branch sets.
            ContentDetailsFragment.getDeleteButton(this.fragment).setTag(ContentDetailsFragment.getTabbedActivity(this.fragment).getResources().getString(2131034209));
            ContentDetailsFragment.getDownloadLayout(fragment).setVisibility(View.VISIBLE);
            ContentDetailsFragment.getDetailsLayout(this.fragment).setVisibility(View.GONE);
            // The downloaded pair of status icons differs from the pair every other download state
            // sets.
            ContentDetailsFragment.getStatusIconOne(fragment).setImageResource(2130837618);
            ContentDetailsFragment.getStatusIconTwo(fragment).setImageResource(2130837646);
         } else if (ContentDetailsFragment.getContent(this.fragment).downloadState == DownloadState.DOWNLOADING) {
            ContentDetailsFragment.getDownloadLayout(fragment).setVisibility(View.GONE);
            ContentDetailsFragment.getDetailsLayout(this.fragment).setVisibility(View.VISIBLE);
            ContentDetailsFragment.getStatusIconOne(fragment).setImageResource(2130837619);
            // The running pause image is shown only when the task table exists, contains this
            // content id and that task reports running; in every other case the paused image is
            // used.
            if (AudioDownloadService.curDownloadTasks != null && AudioDownloadService.curDownloadTasks.containsKey(ContentDetailsFragment.getContent(fragment).contentId) && AudioDownloadService.curDownloadTasks.get(ContentDetailsFragment.getContent(fragment).contentId).isRunning()) {
               ContentDetailsFragment.getPauseButton(fragment).setImageResource(2130837691);
            } else {
               // Diagnostic messages are built but never logged
               msg = "Tasks null? " + (AudioDownloadService.curDownloadTasks == null);
               if (AudioDownloadService.curDownloadTasks != null) {
                  Enumeration taskIds = AudioDownloadService.curDownloadTasks.keys();

                  while(taskIds.hasMoreElements()) {
                     msg = "ContentID " + (String)taskIds.nextElement();
                  }

                  msg = "Tasks contains id " + ContentDetailsFragment.getContent(fragment).contentId + "? " + AudioDownloadService.curDownloadTasks.containsKey(ContentDetailsFragment.getContent(fragment).contentId);
                  if (AudioDownloadService.curDownloadTasks.get(ContentDetailsFragment.getContent(fragment).contentId) != null) {
                     msg = "Task running? " + AudioDownloadService.curDownloadTasks.get(ContentDetailsFragment.getContent(fragment).contentId).isRunning();
                  }
               }

               // With the state saying downloading but no running task found, the fragment is
               // asked to show partial download status instead.
               this.fragment.updatePartialDownloadStatus();

               ContentDetailsFragment.getPauseButton(fragment).setImageResource(2130837720);
            }

            ContentDetailsFragment.getStatusIconTwo(fragment).setImageResource(2130837647);
         } else if (ContentDetailsFragment.getContent(this.fragment).downloadState == DownloadState.DOWNLOAD_PAUSED) {
            ContentDetailsFragment.getDownloadLayout(fragment).setVisibility(View.GONE);
            ContentDetailsFragment.getDetailsLayout(this.fragment).setVisibility(View.VISIBLE);
            ContentDetailsFragment.getStatusIconOne(fragment).setImageResource(2130837619);
            ContentDetailsFragment.getPauseButton(fragment).setImageResource(2130837720);
            ContentDetailsFragment.getStatusIconTwo(fragment).setImageResource(2130837647);
            // Paused titles show the paused image and refresh the partial download status through
            // the fragment.
            this.fragment.updatePartialDownloadStatus();
         } else if (ContentDetailsFragment.getContent(this.fragment).downloadState == DownloadState.NOT_DOWNLOADED) {
            ContentDetailsFragment.getStatusIconOne(fragment).setImageResource(2130837619);
            ContentDetailsFragment.getStatusIconTwo(fragment).setImageResource(2130837647);
            // Here only the details layout is hidden; the download layout keeps whatever
            // visibility it had.
            ContentDetailsFragment.getDetailsLayout(this.fragment).setVisibility(View.GONE);
         }
      } else if (ContentDetailsFragment.getContent(this.fragment).licenseStatus == LicenseStatus.NOT_IN_USE) {
         // Not in use gets another play label, sets the copies text again and clears the license
         // text, so no earlier expiry date stays on screen.
         ContentDetailsFragment.getPlayButton(fragment).setText(ContentDetailsFragment.getTabbedActivity(this.fragment).getResources().getString(2131034167));
         ContentDetailsFragment.getInfoView(this.fragment).setText(ContentDetailsFragment.getContent(this.fragment).totalLicenses - ContentDetailsFragment.getContent(this.fragment).licensesInUse + " copies available");
         ContentDetailsFragment.getLicenseView(fragment).setText("");
         if (ContentDetailsFragment.getContent(this.fragment).downloadState == DownloadState.DOWNLOADED) {
            ContentDetailsFragment.getDetailsLayout(this.fragment).setVisibility(View.GONE);
            // Label, tag and visibility are set only while the download layout is not shown on
            // screen, so a visible layout keeps its current label and tag.
            if (!ContentDetailsFragment.getDownloadLayout(this.fragment).isShown()) {
               ContentDetailsFragment.getProgressLabelView(fragment).setText(ContentDetailsFragment.getTabbedActivity(this.fragment).getResources().getString(2131034169));
               ContentDetailsFragment.getDeleteButton(this.fragment).setTag(ContentDetailsFragment.getTabbedActivity(this.fragment).getResources().getString(2131034212));
               ContentDetailsFragment.getDownloadLayout(fragment).setVisibility(View.VISIBLE);
            }

            ContentDetailsFragment.getStatusIconOne(fragment).setImageResource(2130837618);
            ContentDetailsFragment.getStatusIconTwo(fragment).setImageResource(2130837646);
         } else if (ContentDetailsFragment.getContent(this.fragment).downloadState == DownloadState.DOWNLOADING) {
            ContentDetailsFragment.getDetailsLayout(this.fragment).setVisibility(View.VISIBLE);
            ContentDetailsFragment.getDownloadLayout(fragment).setVisibility(View.GONE);
            ContentDetailsFragment.getStatusIconOne(fragment).setImageResource(2130837619);
            // Unlike the in-use branch, no task lookup happens here: downloading always shows the
            // running pause image.
            ContentDetailsFragment.getPauseButton(fragment).setImageResource(2130837691);
            ContentDetailsFragment.getStatusIconTwo(fragment).setImageResource(2130837647);
         } else if (ContentDetailsFragment.getContent(this.fragment).downloadState == DownloadState.DOWNLOAD_PAUSED) {
            ContentDetailsFragment.getDetailsLayout(this.fragment).setVisibility(View.VISIBLE);
            ContentDetailsFragment.getDownloadLayout(fragment).setVisibility(View.GONE);
            ContentDetailsFragment.getPauseButton(fragment).setImageResource(2130837720);
            // As in the in-use branch, paused titles refresh the partial download status through
            // the fragment.
            this.fragment.updatePartialDownloadStatus();
            ContentDetailsFragment.getStatusIconOne(fragment).setImageResource(2130837619);
            ContentDetailsFragment.getStatusIconTwo(fragment).setImageResource(2130837647);
         } else if (ContentDetailsFragment.getContent(this.fragment).downloadState == DownloadState.NOT_DOWNLOADED) {
            ContentDetailsFragment.getStatusIconOne(fragment).setImageResource(2130837619);
            ContentDetailsFragment.getStatusIconTwo(fragment).setImageResource(2130837647);
            // Details are hidden only when currently shown; the download layout is hidden by the
            // check after these branches.
            if (ContentDetailsFragment.getDetailsLayout(this.fragment).isShown()) {
               ContentDetailsFragment.getDetailsLayout(this.fragment).setVisibility(View.GONE);
            }
         }

         // The download layout is hidden after every state branch but the downloaded one, which
         // shows it.
         if (ContentDetailsFragment.getContent(this.fragment).downloadState != DownloadState.DOWNLOADED) {
            ContentDetailsFragment.getDownloadLayout(fragment).setVisibility(View.GONE);
         }
      }

   }
}
