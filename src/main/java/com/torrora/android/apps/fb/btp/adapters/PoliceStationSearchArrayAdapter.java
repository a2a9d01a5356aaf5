/*
 * Lists police stations with their name, officer, phones, email and address, and narrows them by a
 * free-text search through its own Filter. It keeps two private copies of the constructor's list.
 * mOriginalData stays the full set, which searches and the nearest-station lookup scan;
 * mFilteredData is what getCount, getItem and getView read. ItemFilter builds a new match list
 * from the full set, and publishResults swaps it in and refills the adapter's own items. Each
 * row's map, WhatsApp and share icons carry their station as a tag and send clicks to onClick,
 * which opens a map or a share intent.
 */
package com.torrora.android.apps.fb.btp.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.pojos.PoliceStation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for view and search for police stations
 */
public class PoliceStationSearchArrayAdapter extends ArrayAdapter<PoliceStation> implements Filterable, View.OnClickListener {

    // -- logging parameters
    private static String TAG = PoliceStationSearchArrayAdapter.class.getSimpleName();

    // -- local attributes
    private final Context context;
    /**
     * Never replaced after construction, so every search starts again from all stations, not from
     * the last result.
     */
    private List<PoliceStation> mOriginalData = null;
    /**
     * Replaced wholesale by publishResults; every read of rows goes through this list.
     */
    private List<PoliceStation> mFilteredData = null;
    private LayoutInflater mInflater;
    /**
     * Created by the field initializer, so getFilter only builds a new one if this field has been
     * set to null.
     */
    private ItemFilter mFilter = new ItemFilter();

    // -- constructor
    public PoliceStationSearchArrayAdapter(Context context, List<PoliceStation> policeStations) {
        super(context, R.layout.police_station_details, policeStations);
        this.context = context;
        this.mOriginalData = new ArrayList<PoliceStation>();
        this.mOriginalData.addAll(policeStations);
        this.mFilteredData = new ArrayList<PoliceStation>();
        this.mFilteredData.addAll(policeStations);

        // -- initialize the filter
        getFilter();
    }

    @Override
    public int getCount() {
        // Counts the current search result, not the full station list.
        return mFilteredData.size();
    }

    @Override
    public PoliceStation getItem(int position) {
        return mFilteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the filtered list, so the same station can get a different id after
        // a search changes that list.
        return position;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ItemFilter();
        }
        return mFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PoliceStation psObj = mFilteredData.get(position);
        ViewHolder viewHolder;

        // -- reuse rowView if not null
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.police_station_details, null);

            // -- create ViewHolder with UI components
            viewHolder = new ViewHolder();
            viewHolder.textName = (TextView) convertView.findViewById(R.id.txt_sps_name);
            viewHolder.textOfficerName = (TextView) convertView.findViewById(R.id.txt_sps_officer_name);
            viewHolder.textOfficerDesg = (TextView) convertView.findViewById(R.id.txt_sps_officer_desg);
            viewHolder.textMobile = (TextView) convertView.findViewById(R.id.txt_sps_mobile);
            viewHolder.textPhone = (TextView) convertView.findViewById(R.id.txt_sps_phone);
            viewHolder.textEmail = (TextView) convertView.findViewById(R.id.txt_sps_email);
            viewHolder.textAddress = (TextView) convertView.findViewById(R.id.txt_sps_address);
            viewHolder.imgMapLink = (ImageView) convertView.findViewById(R.id.img_sps_map);
            viewHolder.imgWhatsApp = (ImageView) convertView.findViewById(R.id.img_sps_whatsapp);
            viewHolder.imgShare = (ImageView) convertView.findViewById(R.id.img_sps_share);
            // Listeners are attached only when a row is inflated. All three icons share this
            // adapter as their listener, and onClick tells them apart by view id.
            viewHolder.imgMapLink.setOnClickListener(this);
            viewHolder.imgWhatsApp.setOnClickListener(this);
            viewHolder.imgShare.setOnClickListener(this);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textName.setText(psObj.getName());
        viewHolder.textOfficerName.setText(psObj.getOfficerName());
        viewHolder.textOfficerDesg.setText(psObj.getOfficerDesg());
        viewHolder.textMobile.setText(psObj.getOfficerMobile());
        viewHolder.textPhone.setText(psObj.getPhoneStr());
        viewHolder.textAddress.setText(psObj.getAddress());
        viewHolder.textEmail.setText(psObj.getEmail());

        // -- activate map link if lat-lon is available
        if (psObj.getGpsCords() == null) {
            // INVISIBLE keeps the icon's space in the row. onClick checks the coordinates again,
            // so a click never opens a map without them.
            viewHolder.imgMapLink.setVisibility(View.INVISIBLE);
        }
        else {
            viewHolder.imgMapLink.setVisibility(View.VISIBLE);
            viewHolder.imgMapLink.setTag(psObj);
        }

        // -- set in share whatapp
        viewHolder.imgWhatsApp.setTag(psObj);

        // -- set in share image
        viewHolder.imgShare.setTag(psObj);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The map branch checks the tag and the coordinates. The WhatsApp and share branches take
        // the station from the tag set in getView and build the subject from its name plus "
        // Police Station Details".
        if (view.getId() == R.id.img_sps_map) {
            PoliceStation psObj = (PoliceStation) view.getTag();
            if (psObj != null) {
                if (psObj.getGpsCords() != null) {
                    showMap(psObj);
                }
            }
        }
        else if (view.getId() == R.id.img_sps_whatsapp) {
            PoliceStation psObj = (PoliceStation) view.getTag();
            shareViaWhatsApp(getSharableString(psObj), psObj.getName() + " Police Station Details");
        }
        else if (view.getId() == R.id.img_sps_share) {
            PoliceStation psObj = (PoliceStation) view.getTag();

            // Plain-text share of the same body as the WhatsApp path, always offered through a
            // chooser titled "Share".
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getSharableString(psObj));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, psObj.getName() + " Police Station Details");
            context.startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }


    /**
     * Poup current coordinates to Google Map View
     *
     * @param psObj
     */
    public void showMap(PoliceStation psObj) {

        // Both latitude and longitude must be present; this check is separate from getGpsCords,
        // which the click handler tests.
        if (psObj.getLatitude() == null || psObj.getLongitude() == null) {
            return;
        }

        // -- create Map Coordinates
        String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f", psObj.getLatitude(), psObj.getLongitude());
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale is, and %f
        // prints six decimals. For example, 12.97 and 77.59 become
        // "geo:0,0?q=12.970000,77.590000", a query pin at those coordinates.
        Uri gmmIntentUri = Uri.parse(uri);

        // -- call the activity action using ACTION_VIEW as the action and
        // our location as the data
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(gmmIntentUri);
        // -- start only if some application can handle this action
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }
    }


    /**
     * Lauch WhatsApp and share sharableStr
     *
     * @param sharableStr
     * @param subjectStr
     */
    public void shareViaWhatsApp(String sharableStr, String subjectStr) {
        // setPackage limits the send intent to the WhatsApp package, and the intent is then
        // wrapped in a chooser titled "Share with".
        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.setType("text/plain");
        waIntent.setPackage("com.whatsapp");
        if (waIntent != null) {
            waIntent.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
            waIntent.putExtra(Intent.EXTRA_TEXT, sharableStr);
            context.startActivity(Intent.createChooser(waIntent, "Share with"));
        } else {
            Toast.makeText(context, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get string that can be shared via Whatsapp, Share icon.
     *
     * @param psObj
     */
    private String getSharableString(PoliceStation psObj) {
        // The body is the station's toString between blank lines, followed by a footer naming the
        // app and its store page. Both share paths use it as EXTRA_TEXT.
        StringBuffer body = new StringBuffer();
        body.append("\n \n");
        body.append(psObj.toString());
        body.append("\n \n");
        body.append("\n Shared via \"Bangalore Traffic Police Info\" Android App");
        body.append("\n Google Play Store Link - ");
        body.append("https://play.google.com/store/apps/details?id=com.torrora.android.apps.fb.btp");

        return body.toString();
    }


    /**
     * Get nearest police station object w.r.t. to given location
     *
     * @param currLoc
     */
    public PoliceStation getNearestPoliceStationObj(Location currLoc) {

        // Stays null when currLoc is null, when no station has both coordinates, or when every
        // station is farther away than the starting bound.
        PoliceStation returnObj = null;

        if (currLoc != null) {
            // Android reports distanceTo in metres, so this bound is about 9,999 km. A station is
            // picked only if it is closer than that.
            Float prevShortestDistance = 9.999E06F;
            Float distance;

            // Scans the full list, so the result does not depend on the current search.
            for (PoliceStation psObj : mOriginalData) {

                // -- only if gps cords are available
                if ((psObj.getLatitude() != null) && (psObj.getLongitude() != null)) {
                    Location tmpLoc = new Location("GPS");
                    tmpLoc.setLatitude(psObj.getLatitude().floatValue());
                    tmpLoc.setLongitude(psObj.getLongitude().floatValue());
                    distance = currLoc.distanceTo(tmpLoc);
                    // The comparison is strict, so when distances are equal the earlier station in
                    // list order wins. For distances of 1500, 800 and 800 metres, the second
                    // station is returned.
                    if (prevShortestDistance > distance) {
                        prevShortestDistance = distance;
                        returnObj = psObj;
                    }
                }
            }
        }

        return returnObj;
    }

    /**
     * Filter make changes to PoliceStationSearchArrayAdapter
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The search text is lowercased, and every field is lowercased before comparison, so
            // matching ignores case.
            String searchStr = constraint.toString().toLowerCase();
            Filter.FilterResults results = new FilterResults();

            final List<PoliceStation> list = mOriginalData;
            int count = list.size();
            final ArrayList<PoliceStation> nlist = new ArrayList<PoliceStation>(count);

            List<String> searchStringList = new ArrayList<String>();
            searchStringList.add(searchStr);
            // For "KIADB A Class", the terms are "kiadb a class", "kiadb", "a" and "class", so a
            // station matches if any one of them occurs in any field.
            if (searchStr.contains(" ")) {
                // --> example: search for "KIADB A Class" should return records having KIADB as well as A Class
                for (String token : searchStr.split(" ")) {
                    searchStringList.add(token);
                }
            }

            PoliceStation filterableObj;
            // Terms form the outer loop and stations the inner one. Matches for the whole phrase
            // therefore come first in list order, followed by new matches for each token in turn.
            for (String filterString : searchStringList) {
                for (int i = 0; i < count; i++) {
                    filterableObj = list.get(i);

                    // If a field throws before any match is found, for example because it is null,
                    // the station is skipped for this term only; later terms still test it.
                    try {

                        // A plain substring match on seven fields; fields after the first match
                        // are not evaluated.
                        if (filterableObj.getAddress().toLowerCase().contains(filterString)
                                || filterableObj.getEmail().toLowerCase().contains(filterString)
                                || filterableObj.getName().toLowerCase().contains(filterString)
                                || filterableObj.getOfficerMobile().toLowerCase().contains(filterString)
                                || filterableObj.getOfficerName().toLowerCase().contains(filterString)
                                || filterableObj.getOfficerDesg().toLowerCase().contains(filterString)
                                || filterableObj.getPhoneStr().toLowerCase().contains(filterString)) {
                            // a record matching several terms is listed once, under its first
                            if (!nlist.contains(filterableObj)) {
                                nlist.add(filterableObj);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. mFilteredData is replaced by the new match list, then the
            // ArrayAdapter's own items are cleared and refilled from it, so both hold the same
            // stations.
            mFilteredData = (ArrayList<PoliceStation>) results.values;
            notifyDataSetChanged();
            clear();

            int l = mFilteredData.size();
            for (int i = 0; i < l; i++) {
                add(mFilteredData.get(i));
            }
            notifyDataSetInvalidated();
        }
    }

    /**
     * ViewHolder. Caching of UI components
     */
    static class ViewHolder {
        /**
         * Filled once when the row is inflated, then read back through the row's tag on reuse.
         */
        protected TextView textName;
        protected TextView textOfficerName;
        protected TextView textOfficerDesg;
        protected TextView textMobile;
        protected TextView textPhone;
        protected TextView textEmail;
        protected TextView textAddress;
        protected ImageView imgMapLink;
        protected ImageView imgWhatsApp;
        protected ImageView imgShare;
    }

}
