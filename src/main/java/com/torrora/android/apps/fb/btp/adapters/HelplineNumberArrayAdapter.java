/*
 * Shows each HelplineNumber as a list row with its name, its number and an icon chosen by number
 * type. getView reuses a recycled row when the ListView offers one, keeping the row's looked-up
 * child views in a ViewHolder stored as the row's tag. It also attaches the name and number to the
 * add-contact icon, so a click handler elsewhere can read them from the view.
 */
package com.torrora.android.apps.fb.btp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.pojos.HelplineNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for views with Helpline Information
 */
public class HelplineNumberArrayAdapter extends ArrayAdapter<HelplineNumber> {

    // -- logging parameters
    private static String TAG = HelplineNumberArrayAdapter.class.getSimpleName();

    // -- local attributes
    private final Context context;

    // -- constructor
    public HelplineNumberArrayAdapter(Context context, List<HelplineNumber> helplineNumbers) {
        // The layout id given to super is the same one getView inflates, and the items come from
        // the list passed in.
        super(context, R.layout.helpline_number_detail, helplineNumbers);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HelplineNumber helplineObj = getItem(position);
        ViewHolder viewHolder;

        // -- reuse rowView if not null
        if (convertView == null) {
            // The row is inflated without a parent; the ListView attaches it after getView
            // returns.
            convertView = inflater.inflate(R.layout.helpline_number_detail, null);

            // -- create ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.textName = (TextView) convertView.findViewById(R.id.txt_hln_name);
            viewHolder.textNumber = (TextView) convertView.findViewById(R.id.txt_hln_phone);
            viewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.img_hln_photo);
            viewHolder.imgAddContact = (ImageView) convertView.findViewById(R.id.img_hln_add_contact);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Text and icon are set on every call, for new and recycled rows alike, so a reused row
        // never keeps the previous entry's values.
        viewHolder.textName.setText(helplineObj.getName());
        viewHolder.textNumber.setText(helplineObj.getNumber());

        // Types are tried in the order LandLine, Mobile, Emergency, TollFree, and any other type
        // falls through to the default phone icon.
        if (helplineObj.getNumberType().equals(HelplineNumber.NumberType.LandLine)) {
            viewHolder.imgPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.phone_landline));
        }
        else if (helplineObj.getNumberType().equals(HelplineNumber.NumberType.Mobile)) {
            viewHolder.imgPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.phone_mobile));
        }
        else if (helplineObj.getNumberType().equals(HelplineNumber.NumberType.Emergency)) {
            viewHolder.imgPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.emergency_icon));
        }
        else if (helplineObj.getNumberType().equals(HelplineNumber.NumberType.TollFree)) {
            viewHolder.imgPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.phone_toll_free));
        }
        else {
            viewHolder.imgPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.phone_default));
        }

        // -- add helpline contact to contacts
        // -- list of strings to save in image tag [0] = Name, [1] = Phone Number
        List<String> contactObj = new ArrayList<>();
        // A new list is built on every bind, so a recycled row's icon always carries the entry it
        // now shows, not the one it showed before.
        contactObj.add(helplineObj.getName());
        contactObj.add(helplineObj.getNumber());
        viewHolder.imgAddContact.setTag(contactObj);

        return convertView;
    }

    /**
     * ViewHolder. Caching of UI components
     */
    static class ViewHolder {
        /**
         * Filled once when the row is inflated, then read back through the row's tag on reuse.
         */
        protected TextView textName;
        protected TextView textNumber;
        protected ImageView imgPhoto;
        protected ImageView imgAddContact;
    }

}
