/*
 * Renders a list of FineDetails as rows built from the fine_details layout, copying the offence,
 * amount, vehicle number, date and notice number of each item into its own text view.
 */
package com.torrora.android.apps.fb.btp.fines;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.pojos.FineDetails;

import java.util.List;

public class FineDetailArrayAdapter extends ArrayAdapter<FineDetails> {
    private static String TAG = "FineDetailArrayAdapter";
    /**
     * Kept so getView can obtain a LayoutInflater.
     */
    private final Context context;

    public FineDetailArrayAdapter(Context context, List<FineDetails> fines) {
        super(context, R.layout.fine_details, fines);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.fine_details, parent, false);

        TextView textOffence = (TextView) rowView.findViewById(R.id.txt_fd_offence);
        TextView textAmount = (TextView) rowView.findViewById(R.id.txt_fd_amount);
        TextView textVehNo = (TextView) rowView.findViewById(R.id.txt_fd_veh_no);
        TextView textDate = (TextView) rowView.findViewById(R.id.txt_fd_time);
        TextView textNoticeNo = (TextView) rowView.findViewById(R.id.txt_fd_notice_no);

        textOffence.setText(getItem(position).getOffence());
        textAmount.setText(getItem(position).getAmount());
        textVehNo.setText(getItem(position).getVeh_no());
        textDate.setText(getItem(position).getDate());
        textNoticeNo.setText(getItem(position).getNoticeNo());

        return rowView;
    }
}
