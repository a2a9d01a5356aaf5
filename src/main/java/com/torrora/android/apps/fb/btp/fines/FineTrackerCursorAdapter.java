/*
 * Binds saved vehicle rows from a cursor into list items showing a formatted timestamp, the
 * registration number and remarks, and gives each row a delete button. getView lets the base
 * adapter build and bind the row, then attaches a DeleteClickListener holding the row position.
 * Clicking it resolves the row id through the enclosing ListView and deletes that record through
 * the content resolver. The adapter starts with a null cursor and shows data only after one is
 * swapped in.
 */
package com.torrora.android.apps.fb.btp.fines;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.DateUtil;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.provider.FineTrackerProvider;

public class FineTrackerCursorAdapter extends SimpleCursorAdapter {

    private static String TAG = "FineTrackerCursorAdapter";

    /**
     * Used for the content resolver in deleteSavedNumber; replacing it through setContext changes
     * which context performs deletes.
     */
    private Context context;

    public FineTrackerCursorAdapter(Context context, String[] from, int[] to) {
        // Passes a null cursor and flags 0, so nothing is bound until swapCursor is called and the
        // adapter registers no content observer of its own.
        super(context, R.layout.fine_tracker_list_item, null, from, to, 0);
        this.context = context;
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ImageButton imgFTLDel = (ImageButton) view.findViewById(R.id.img_ftl_delete);
        if (imgFTLDel != null) {
            // A focusable button inside a row would stop the ListView receiving item clicks for
            // that row, so focus is turned off.
            imgFTLDel.setFocusable(false);
            // A new listener is attached on every getView, so a recycled row's button always
            // targets its current position.
            imgFTLDel.setOnClickListener(new DeleteClickListener(position));
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Guards against binding from an absent or empty cursor.
        if (cursor != null && cursor.getCount() != 0) {
            TextView txtftlTime = (TextView) view.findViewById(R.id.txt_ftl_time);
            TextView txtftlRegNum = (TextView) view.findViewById(R.id.txt_ftl_regNo);
            TextView txtftlRemarks = (TextView) view.findViewById(R.id.txt_ftl_remarks);
            if (txtftlTime != null) {
                long timeStamp = cursor.getLong(cursor.getColumnIndex("TIME_STAMP"));
                txtftlTime.setText(DateUtil.getDate(timeStamp));
            }

            if (txtftlRegNum != null) {
                // IS_OLD_NUM is stored as an integer; any positive value selects the two-part old
                // format.
                boolean isOldNum = cursor.getInt(cursor.getColumnIndex("IS_OLD_NUM")) > 0;
                // Parts are joined with hyphens, e.g. old "KA", "1234" gives "KA-1234" and new
                // "KA", "01", "AB", "1234" gives "KA-01-AB-1234"; a null column appears as "null".
                StringBuffer regNo = new StringBuffer();
                if (isOldNum) {
                    regNo.append(cursor.getString(cursor.getColumnIndex("OLD_REG1")));
                    regNo.append("-");
                    regNo.append(cursor.getString(cursor.getColumnIndex("OLD_REG2")));
                } else {
                    regNo.append(cursor.getString(cursor.getColumnIndex("NEW_REG1")));
                    regNo.append("-");
                    regNo.append(cursor.getString(cursor.getColumnIndex("NEW_REG2")));
                    regNo.append("-");
                    regNo.append(cursor.getString(cursor.getColumnIndex("NEW_REG3")));
                    regNo.append("-");
                    regNo.append(cursor.getString(cursor.getColumnIndex("NEW_REG4")));
                }
                txtftlRegNum.setText(regNo.toString());
            }

            if (txtftlRemarks != null) {
                txtftlRemarks.setText(cursor.getString(cursor.getColumnIndex("REMARKS")));
            }
        }
    }

    private void deleteSavedNumber(long id) {
        // Delete the saved number.
        Uri uri = Uri.parse(FineTrackerProvider.CONTENT_URI + "/" + id);
        Log.d(TAG, "Deleted event entry with id " + id);
        getContext().getContentResolver().delete(uri, null, null);
    }

    public class DeleteClickListener implements View.OnClickListener {
        private final int position;

        public DeleteClickListener(int position) {
            this.position = position;
        }

        public void onClick(View v) {
            if (v.getId() == R.id.img_ftl_delete) {
                // Assumes the button sits directly in the row layout, whose parent is the
                // ListView, so two getParent steps reach the list.
                ListView lv = (ListView) v.getParent().getParent();
                if (lv != null) {
                    long rowId = lv.getItemIdAtPosition(position);
                    // Only positive ids are deleted, so an invalid position or missing row id
                    // results in no delete.
                    if (rowId > 0) {
                        deleteSavedNumber(rowId);
                    }
                }
            }
        }
    }


}
