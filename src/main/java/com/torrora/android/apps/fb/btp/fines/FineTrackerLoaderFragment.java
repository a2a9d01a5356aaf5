package com.torrora.android.apps.fb.btp.fines;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.provider.FineTrackerDao;
import com.torrora.android.apps.fb.btp.provider.FineTrackerObj;
import com.torrora.android.apps.fb.btp.provider.FineTrackerProvider;

/**
 * This fragment displays the saved fine trackers
 */
public class FineTrackerLoaderFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "FineTrackerLoaderFragment";

    FineTrackerCursorAdapter mAdapter;

    TextView txtCllTime;

    // If non-null, this is the current filter the user has provided.
    String mCurFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setSelector(R.drawable.list_selector);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Give some text to display if there is no data.
        setEmptyText("Fine Tracker List is empty");

        setHasOptionsMenu(false);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new FineTrackerCursorAdapter(getActivity(), new String[]{"NEW_REG1", "NEW_REG2", "NEW_REG3",
                "NEW_REG4", "OLD_REG1", "OLD_REG2", "TIME_STAMP", "REMARKS", "IS_OLD_NUM"},
                new int[]{R.id.txt_ftl_regNo, R.id.txt_ftl_time, R.id.txt_ftl_remarks});
        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader with no arguments, so it is simple.
        Uri baseUri;
        if (mCurFilter != null) {
            baseUri = Uri.withAppendedPath(FineTrackerProvider.CONTENT_FILTER_URI,
                    Uri.encode(mCurFilter));
        } else {
            baseUri = FineTrackerProvider.CONTENT_URI;
        }

        return new CursorLoader(getActivity(), baseUri, FineTrackerProvider.FINE_TRACKER_PROJECTION, null, null,
                "TIME_STAMP DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);

        // The list should now be shown.

        setListShown(true);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.

        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        FineTrackerDao dao = new FineTrackerDao(getActivity());
        if (dao != null) {
            FineTrackerObj ftObj = dao.getFineTrackerById(id);
            if (ftObj != null) {
                Bundle extra = new Bundle();
                extra.putString("newReg1", ftObj.getNewReg1());
                extra.putString("newReg2", ftObj.getNewReg2());
                extra.putString("newReg3", ftObj.getNewReg3());
                extra.putString("newReg4", ftObj.getNewReg4());
                extra.putString("oldReg1", ftObj.getOldReg1());
                extra.putString("oldReg2", ftObj.getOldReg2());
                extra.putBoolean("oldNumber", ftObj.isOldNum());

                Intent intent = new Intent(getActivity(), FindFinesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("com.torrora.android.apps.fb.btp.SAVED_REG_NO_FETCH_FINE");
                intent.putExtras(extra);
                startActivity(intent);
            }
        }
    }

}
