/*
 * Binds rows of the content cursor to list item views: newView inflates list_item and caches its
 * child views in a ListViewHolder tag, and bindView fills them from the current row's columns each
 * time a row is shown or recycled. Besides text and the cover image, bindView reads license and
 * download state to pick the row background and icon set, and for content in use it shows the time
 * left until expiration. When an in-use item is past expiration by at least the number of days the
 * "content.delete" preference selects, bindView starts a CheckinTask and archives the item through
 * ContentUtils while drawing the row. getItem returns CatalistContent objects instead of cursors,
 * which is what ContentListFragment casts list items to.
 */
package com.norleno.catalistdigital.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.model.LicenseStatus;
import com.norleno.catalistdigital.mobile.tasks.CheckinTask;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.DownloadState;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CursorContentListAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private Context context;
    private Cursor cursor;
    /**
     * Converts cursor rows to CatalistContent for getItem and the check-in path, and archives
     * content after an automatic check-in.
     */
    private ContentUtils contentUtils;
    /**
     * Default shared preferences, read in bindView for the "content.delete" choice that sets how
     * many days past expiration an item may stay before it is checked in automatically.
     */
    private SharedPreferences preferences;

    public CursorContentListAdapter(Context context, Cursor c, boolean autoRequery) {

        super(context, c, autoRequery);

        inflater = LayoutInflater.from(context);
        this.context = context;

        contentUtils = new ContentUtils(context);
        cursor = c;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean hasStableIds() {
        // Tells the ListView that row ids stay tied to the same item across data changes;
        // CursorAdapter takes each id from the cursor's _id column.
        return true;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ListViewHolder listViewHolder;

        // Both paths end with a view tagged with a ListViewHolder; the else branch relies on
        // newView having set that tag.
        if (view == null) {

            view = inflater.inflate(R.layout.list_item, null);

            listViewHolder = new ListViewHolder();

            listViewHolder.titleView = (TextView)view.findViewById(R.id.list_item_title);
            listViewHolder.coverImage = (ImageView)view.findViewById(R.id.list_item_cover);
            listViewHolder.subtitleView = (TextView)view.findViewById(R.id.list_item_subtitle);
            listViewHolder.authorView = (TextView)view.findViewById(R.id.list_item_author);
            listViewHolder.availabilityView = (TextView)view.findViewById(R.id.list_item_available);
            listViewHolder.sizeView = (TextView)view.findViewById(R.id.list_item_size);
            listViewHolder.runtimeView = (TextView)view.findViewById(R.id.list_item_runtime);
            listViewHolder.stateIconPrimary = (ImageView)view.findViewById(R.id.list_item_action_icon_top);
            listViewHolder.stateIconSecondary = (ImageView)view.findViewById(R.id.list_item_action_icon_secondary);
            listViewHolder.stateIconTertiary = (ImageView)view.findViewById(R.id.list_item_action_icon_extra);
            listViewHolder.expirationView = (TextView)view.findViewById(R.id.list_item_on_deck);
            listViewHolder.expirationIcon = (ImageView)view.findViewById(R.id.list_item_on_deck_icon);

            view.setTag(listViewHolder);

        } else {

            listViewHolder = (ListViewHolder)view.getTag();
        }


        listViewHolder.titleView.setText(cursor.getString(cursor.getColumnIndex("title")));

        // Both counts default to 0; Integer.valueOf throws NumberFormatException for a null or
        // non-numeric column, and the catch keeps 0 so the row still binds.
        Integer licenses = 0;
        Integer licensesInUse = 0;
        try {
            licenses = Integer.valueOf(cursor.getString(cursor.getColumnIndex("total_licenses")));
        } catch (NumberFormatException e) {
            licenses = 0;
        }

        try {
            licensesInUse = Integer.valueOf(cursor.getString(cursor.getColumnIndex("licenses_in_use")));
        } catch (NumberFormatException e) {
            licensesInUse = 0;
        }

        // Example: total_licenses 5 and licenses_in_use 2 show "3 Copies Available"; if both
        // columns fail to parse it reads "0 Copies Available".
        listViewHolder.availabilityView.setText((licenses - licensesInUse) + " Copies Available");


        // A null or empty subtitle hides the view with GONE so no blank line is left; the VISIBLE
        // branch restores it on a recycled row that hid it before.
        if (cursor.getString(cursor.getColumnIndex("subtitle")) != null && !cursor.getString(cursor.getColumnIndex("subtitle")).equals("")) {

            listViewHolder.subtitleView.setText(cursor.getString(cursor.getColumnIndex("subtitle")));

            view.findViewById(R.id.list_item_subtitle).setVisibility(View.VISIBLE);
        } else {

            view.findViewById(R.id.list_item_subtitle).setVisibility(View.GONE);
        }


        String author = cursor.getString(cursor.getColumnIndex("author"));

        listViewHolder.authorView.setText("by " + author);
        listViewHolder.runtimeView.setText(cursor.getString(cursor.getColumnIndex("runtime")));
        listViewHolder.sizeView.setText(cursor.getString(cursor.getColumnIndex("download_size")) + "MB");


        // The cover URL is the cover_url string, the row's content_id and the cover_url_suffix
        // string joined; genericbook shows while loading and if the load fails.
        Picasso.with(context)
                .load(context.getResources().getString(R.string.cover_url) + cursor.getString(cursor.getColumnIndex("content_id")) + context.getResources().getString(R.string.cover_url_suffix))
                .placeholder(R.drawable.genericbook)
                .error(R.drawable.genericbook)
                .into(listViewHolder.coverImage);


        //set the row background based on whether the content is enabled and the icons based on the download state
        if (cursor.getString(cursor.getColumnIndex("content_id")) != null) {

            // Rows with a content_id get the enabled background; ContentListFragment likewise
            // opens details only for items whose contentId is set.
            view.setBackgroundResource(R.drawable.row_background_downloaded);

            // download_state is checked for null before DownloadState.valueOf, which rejects null;
            // only DOWNLOADED gets the enabled icon set.
            if (cursor.getString(cursor.getColumnIndex("download_state")) != null && DownloadState.valueOf(cursor.getString(cursor.getColumnIndex("download_state"))) == DownloadState.DOWNLOADED) {

                //show the checkinicon
                listViewHolder.stateIconPrimary.setImageResource(R.drawable.arrows_d_enabled);
                listViewHolder.stateIconTertiary.setImageResource(R.drawable.no_button_enabled);
                listViewHolder.stateIconSecondary.setImageResource(R.drawable.recall_button_enabled);
            } else {

                //show the download icon
                listViewHolder.stateIconPrimary.setImageResource(R.drawable.arrows_d);
                // Every branch sets all three icons, because a recycled view still carries the
                // icons of the row it last showed.
                listViewHolder.stateIconTertiary.setImageResource(R.drawable.no_button);
                listViewHolder.stateIconSecondary.setImageResource(R.drawable.recall_button);
            }
        } else {

            view.setBackgroundResource(R.drawable.row_background_disabled);
            //show the download icon
            listViewHolder.stateIconPrimary.setImageResource(R.drawable.arrows_d);
            listViewHolder.stateIconTertiary.setImageResource(R.drawable.no_button);
            listViewHolder.stateIconSecondary.setImageResource(R.drawable.recall_button);
        }

        //show the deck icon only if you've checked this out.
        if (LicenseStatus.valueOf(cursor.getString(cursor.getColumnIndex("license_status"))) == LicenseStatus.IN_USE) {

            // The current time, which the expired test and all the day counts below compare
            // against.
            Date relativeTo = new Date();
            Calendar expiration = Calendar.getInstance();

            // The pattern has no time zone, so the stored text is read in the device's default
            // zone.
            SimpleDateFormat iso8601Format = new SimpleDateFormat ("yyyy-MM-dd'T'kk:mm:ss");

            Date finalExpiration = null;
            // On a ParseException the stack trace is printed and finalExpiration stays null.
            try {
                String expirationString = cursor.getString(cursor.getColumnIndex("expiration_date"));
                String reducedString = expirationString;
                finalExpiration = iso8601Format.parse(reducedString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Shown before the branches so a recycled row whose expiration views were hidden for a
            // non-IN_USE item shows them again; the final else hides them.
            listViewHolder.expirationView.setVisibility(View.VISIBLE);
            listViewHolder.expirationIcon.setVisibility(View.VISIBLE);

            // Past expiration: the item is either checked in automatically or labeled Expired,
            // depending on how many whole days have passed compared with the preference's grace
            // days.
            if (finalExpiration.before(relativeTo)) {

                //if the user has expiration date preference set to none,
                //the content should be automatically checked in. Do it!


                //check if the expiration delete preference is not none
                //(the stored values are the ids of the preference options)
                int days = 0;
                // days becomes 0, 14, 30 or 60 depending on which of the four stored option ids
                // matches; the default value, and any value that matches none, leaves 0.
                if (preferences.getInt("content.delete", 2131230925) ==  2131230925) {

                } else if (preferences.getInt("content.delete", 2131230925) ==  2131230926) {
                    days = 14;
                } else if (preferences.getInt("content.delete", 2131230925) == 2131230927) {
                    days = 30;
                } else if (preferences.getInt("content.delete", 2131230925) == 2131230928) {
                    days = 60;
                }

                String s = String.valueOf(daysBetween(finalExpiration, relativeTo));
                // Whole days since expiration, truncated: with days 0 any past expiration
                // qualifies (5 hours past gives 0 >= 0), while with days 14 an item 20 days past
                // is checked in and one 3 days past shows Expired.
                if (daysBetween(finalExpiration, relativeTo) >= days) {
                    //go trigger the checkin process, but do it silently!
                    CatalistContent catalistContent = contentUtils.cursorToCatalistContent(cursor);
                    CheckinTask task;

                    task = new CheckinTask(context);
                    // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a serial
                    // executor, so THREAD_POOL_EXECUTOR lets the check-in run alongside other
                    // tasks; older versions run execute on a pool already.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, catalistContent);
                    } else {
                        task.execute(catalistContent);
                    }

                    //archive the record in db so the status updates (it happens silently)

                    ContentValues values = new ContentValues();
                    values.put("license_status", LicenseStatus.NOT_IN_USE.name());
                    values.put("licenses_in_use", catalistContent.licensesInUse - 1);
                    // Archives by contentId with the flag true; the icons below then switch to the
                    // not-downloaded set for this drawing of the row.
                    contentUtils.archiveContent(catalistContent.contentId, true);

                    //show the download icon
                    listViewHolder.stateIconPrimary.setImageResource(R.drawable.arrows_d);
                    listViewHolder.stateIconTertiary.setImageResource(R.drawable.no_button);
                    listViewHolder.stateIconSecondary.setImageResource(R.drawable.recall_button);
                } else {
                    //display the date in red and tell the user it's expired.
                    listViewHolder.expirationView.setText("Expired");
                    // Within the grace period nothing is checked in and the label reads Expired in
                    // red.
                    listViewHolder.expirationView.setTextColor(Color.parseColor("#eb4c4c"));
                }

            } else {

                // Under 24 hours left truncates to 0 days, and the weekday comparison tells the
                // same day from the next: now 22:00 Monday and expiry 08:00 Tuesday is 10 hours, 0
                // days, different weekdays, so Tomorrow.
                if (daysBetween(relativeTo, finalExpiration) == 0) {

                    expiration.setTime(finalExpiration);
                    expiration.setTimeZone(Calendar.getInstance().getTimeZone());

                    if (relativeTo.getDay() == finalExpiration.getDay()) {
                        listViewHolder.expirationView.setText("Today");
                    } else {
                        listViewHolder.expirationView.setText("Tomorrow");

                    }
                } else if (daysBetween(relativeTo, finalExpiration) == 1) {
                    // Between 24 and 48 hours left, e.g. 30 hours truncates to 1.
                    listViewHolder.expirationView.setText("1 day");

                } else if (daysBetween(relativeTo, finalExpiration) > 1) {
                    listViewHolder.expirationView.setText(daysBetween(relativeTo, finalExpiration) + " days");

                }
            }
        } else {
            //hide the on deck icons
            listViewHolder.expirationView.setVisibility(View.GONE);
            listViewHolder.expirationIcon.setVisibility(View.GONE);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflated with a null parent, so layout_ attributes on the root of list_item are not
        // applied from a parent here.
        View view = inflater.inflate(R.layout.list_item, null);

        ListViewHolder listViewHolder = new ListViewHolder();

        listViewHolder.titleView = (TextView)view.findViewById(R.id.list_item_title);
        listViewHolder.coverImage = (ImageView)view.findViewById(R.id.list_item_cover);
        listViewHolder.subtitleView = (TextView)view.findViewById(R.id.list_item_subtitle);
        listViewHolder.availabilityView = (TextView)view.findViewById(R.id.list_item_available);
        listViewHolder.authorView = (TextView)view.findViewById(R.id.list_item_author);
        listViewHolder.sizeView = (TextView)view.findViewById(R.id.list_item_size);
        listViewHolder.runtimeView = (TextView)view.findViewById(R.id.list_item_runtime);
        listViewHolder.stateIconPrimary = (ImageView)view.findViewById(R.id.list_item_action_icon_top);
        listViewHolder.stateIconSecondary = (ImageView)view.findViewById(R.id.list_item_action_icon_secondary);
        listViewHolder.stateIconTertiary = (ImageView)view.findViewById(R.id.list_item_action_icon_extra);
        listViewHolder.expirationView = (TextView)view.findViewById(R.id.list_item_on_deck);
        listViewHolder.expirationIcon = (ImageView)view.findViewById(R.id.list_item_on_deck_icon);


        // bindView reads this holder back from the tag instead of calling findViewById on every
        // bind.
        view.setTag(listViewHolder);

        return view;
    }

    @Override
    public Object getItem(int position) {

        // super.getItem moves the adapter's cursor to position and returns it, and
        // cursorToCatalistContent builds the item from that row.
        Cursor cursor = (Cursor)super.getItem(position);

        return contentUtils.cursorToCatalistContent(cursor);
    }

    public int daysBetween(Date d1, Date d2){
        // Milliseconds divided by 86,400,000 and truncated toward zero: 36 hours gives 1, and a d2
        // before d1 gives a negative count, e.g. -50 hours gives -2.
        return (int)( (d2.getTime() - d1.getTime()) / (1000*60*60*24));
    }
}
