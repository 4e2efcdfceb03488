package com.norleno.catalistdigital.mobile;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.bugsense.trace.BugSenseHandler;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.LicenseStatus;

/**
 * Shows one filtered, sorted list of catalogue content from the content provider. A single loader
 * with id 0 feeds it, and the Bundle passed to that loader carries the filter.
 */
public class ContentListFragment extends SherlockListFragment
                                 implements LoaderManager.LoaderCallbacks<Cursor> {

    private CursorContentListAdapter cursorAdapter;
    private boolean checkedOut;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        Log.e("ContentListFragment", "activity created!");
        BugSenseHandler.leaveBreadcrumb("Content List");
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor, and the loader supplies one. Auto-requery is off
        // because the loader delivers each new cursor itself.
        cursorAdapter = new CursorContentListAdapter(getActivity(), null, false);
        setListAdapter(cursorAdapter);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        //the second arg is the bundle for the loader!
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        CursorContentListAdapter adapter = (CursorContentListAdapter) getListAdapter();

        // A row with no content id cannot be opened, so a click on it does nothing.
        if (((CatalistContent)adapter.getItem(position)).contentId == null) {

            String toastMsg = ((CatalistContent)adapter.getItem(position)).title + " is not enabled. Doing nothing!";
        } else {


            //the list should be the same since this was extracted from the cursor adapter first!
            CatalistContent content;
            content  = (CatalistContent)adapter.getItem(position);


            //user can access this content, so send it on to the details page
            //but must pass the data so it can be displayed!
            Intent i = new Intent(getActivity(), TabbedContentDetailsActivity.class);
            Bundle b = new Bundle();
            b.putString("login.uid", "devtest");
            b.putString("login.pwd", "PASSWORD_PLACEHOLDER");
            b.putString("content.id", content.contentId);
            i.putExtras(b);
            startActivity(i);
        }
    }


    public void updateCursor(Bundle args) {

        // Each list has the one loader onActivityCreated starts (id 0): restarting it with the new
        // filter ends the old filter's query, which would otherwise still deliver into the list.
        if (!args.getBoolean("list.checked.out")) {
            getLoaderManager().restartLoader(0, args, this);
        } else {
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    /**
     * This returns the same adapter that onActivityCreated installs.
     */
    public CursorContentListAdapter getCursorAdapter() {
        return (CursorContentListAdapter)getListAdapter();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A custom layout for a list fragment must contain a ListView with the id
        // android.R.id.list, or setListAdapter has nothing to attach to.
        FrameLayout root = (FrameLayout)inflater.inflate(2130903083, container, false);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    // Called when a new Loader needs to be created
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {


        //formulate the query and return a CursorLoader
        //args may have different filters applied for different tabs.

        StringBuffer where = new StringBuffer();
        // The sort index defaults to 0 and must be a valid index into sortKeys. The sort order
        // string is appended after a single space.
        String sort = SexyTabbedContentListActivity.sortKeys[args.getInt("content.current.sort.index", 0)] + " " + args.getString("content.current.sort.order");

        // This stays null when there is no search, because the where clause then has no ?
        // placeholders.
        String[] whereArgs = null;

        //are we searching?
        if (args.getString("content.current.search") != null && !args.getString("content.current.search").equalsIgnoreCase("")) {


            where.append("(" + "title" + " like ?" + " OR " + "author" + " like ?" + " OR " + "subtitle" + " like ?" + ")");
            // The checked-out filter takes precedence. The hide-unavailable filter applies only to
            // lists that are not the checked-out list.
            if (args.getBoolean("list.checked.out")) {
                where.append( " AND (" + "license_status" + " = '" + LicenseStatus.IN_USE.name() + "')");
            } else if (!args.getBoolean("list.checked.out") && args.getBoolean("content.unavailable.hide")){
                //only show content checked out by the user or with free licenses left.
                where.append(" AND ((" + "license_status" + " = '" + LicenseStatus.IN_USE.name() + "'" + ") OR (" + "licenses_in_use" + " " + "< " + "total_licenses" + "))");
            }

            //now let's get the args, if any
            whereArgs = new String[3];
            // The two-argument getString exists only from API 12 on. Both branches produce the
            // same pattern here, because the search is already known to be non-empty. For example,
            // a search for cat becomes %cat%, which is matched against title, author and subtitle.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                whereArgs[0] = "%" + args.getString("content.current.search", "") + "%";
                whereArgs[1] = "%" + args.getString("content.current.search", "") + "%";
                whereArgs[2] = "%" + args.getString("content.current.search", "") + "%";
            } else {
                whereArgs[0] = "%" + args.getString("content.current.search") + "%";
                whereArgs[1] = "%" + args.getString("content.current.search") + "%";
                whereArgs[2] = "%" + args.getString("content.current.search") + "%";
            }


        } else {
            //not searching.
            if (args.getBoolean("list.checked.out")) {
                where.append("(" + "license_status" + " = '" + LicenseStatus.IN_USE.name() + "')");
            } else if (!args.getBoolean("list.checked.out") && args.getBoolean("content.unavailable.hide")){
                //only show content checked out by the user or with free licenses left.
                where.append("((" + "license_status" + " = '" + LicenseStatus.IN_USE.name() + "'" + ") OR (" + "licenses_in_use" + " " + "< " + "total_licenses" + "))");
            }
        }

        // This records which list this loader serves, so onLoadFinished knows whether to show or
        // hide the checked-out tab. It is set when the loader is created, not when the data
        // arrives.
        checkedOut = args.getBoolean("list.checked.out");

        CursorLoader cursor = new CursorLoader(getActivity(),
                CatalistContentProvider.CONTENT_URI,
                null,
                where.toString(),
                whereArgs,
                sort);

        return cursor;
    }

    /**
     * Only the checked-out list ever shows or hides its tab. An empty result on any other list
     * leaves the tabs alone.
     */
    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

        //if the cursor is empty and we're getting the checked out items, hide the tab!
        if (checkedOut && c.getCount() == 0) {
            ((SexyTabbedContentListActivity)getActivity()).hideCheckedOutTab();
        } else if (checkedOut && c.getCount() > 0) {
            ((SexyTabbedContentListActivity)getActivity()).showCheckedOutTab();
        }

		// The loader owns its cursors and closes them itself, so the old one is swapped out, not closed.
		cursorAdapter.swapCursor(c);
        cursorAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops its reference to the cursor before the loader closes it, so no row is
		// bound from a closed cursor.
		cursorAdapter.swapCursor(null);
        cursorAdapter.notifyDataSetChanged();
	}
}
