/*
 * Shows each Violation as a list row with its offence, law section and fine amount. getView
 * inflates a row only when the ListView offers no recycled one, and keeps the looked-up TextViews
 * in a ViewHolder stored as the row's tag, so later binds skip the view lookups.
 */
package com.torrora.android.apps.fb.btp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.pojos.Violation;

import java.util.List;

/**
 * Adapter for views with traffic violation details
 */
public class ViolationsArrayAdapter extends ArrayAdapter<Violation> {

    // -- logging parameters
    private static String TAG = ViolationsArrayAdapter.class.getSimpleName();

    // -- private attributes
    private final Context context;

    // -- constructor
    public ViolationsArrayAdapter(Context context, List<Violation> violations) {
        // The list passed in is the data the ArrayAdapter serves, and getItem reads from it.
        super(context, R.layout.violation_detail, violations);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Violation violation = getItem(position);
        ViewHolder viewHolder;

        // -- reuse rowView if not null
        if (convertView == null) {
            // The row is inflated without a parent; the ListView attaches it after getView
            // returns.
            convertView = inflater.inflate(R.layout.violation_detail, null);

            // -- create ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.textOffence = (TextView) convertView.findViewById(R.id.txt_vl_offence);
            viewHolder.textLawSection = (TextView) convertView.findViewById(R.id.txt_vl_section_law);
            viewHolder.textAmount = (TextView) convertView.findViewById(R.id.txt_vl_amount);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // All three fields are set on every call, so a recycled row always shows the current
        // violation and not the one it held before.
        viewHolder.textOffence.setText(violation.getOffence());
        viewHolder.textLawSection.setText(violation.getLawSection());
        viewHolder.textAmount.setText(violation.getFineAmount());

        return convertView;
    }

    /**
     * ViewHolder class to cache UI components.
     */
    static class ViewHolder {
        /**
         * Filled once when the row is inflated, then read back through the row's tag on reuse.
         */
        protected TextView textOffence;
        protected TextView textLawSection;
        protected TextView textAmount;
    }
}
