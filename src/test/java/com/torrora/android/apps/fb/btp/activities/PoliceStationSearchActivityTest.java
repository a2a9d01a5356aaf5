/*
 * Tests the police station search screen. The first launch lists the raw stations, and a later
 * launch lists the server's updated copy. Each row's map, WhatsApp and share icons must start
 * intents carrying the station's details. Other tests type word filters, run auto-locate with the
 * location providers off and then on, and call the adapter's nearest-station lookup directly on
 * hand-built stations. Helpers build the activity and settle, read station names from the adapter
 * in order, and set the filter text and then settle.
 */
package com.torrora.android.apps.fb.btp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.BTPTestRunner;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.Screen;
import com.torrora.android.apps.fb.btp.StandIn;
import com.torrora.android.apps.fb.btp.adapters.PoliceStationSearchArrayAdapter;
import com.torrora.android.apps.fb.btp.pojos.PoliceStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(BTPTestRunner.class)
public class PoliceStationSearchActivityTest {

    /**
     * Settling one second after setup lets the station list load, from the server when one is
     * listening.
     */
    private static PoliceStationSearchActivity start() throws Exception {
        PoliceStationSearchActivity activity = Robolectric.buildActivity(PoliceStationSearchActivity.class).setup().get();
        Screen.settle(1000);
        return activity;
    }

    /**
     * Reads names from the adapter rather than from laid-out rows, so every filtered item counts,
     * including rows beyond the screen.
     */
    private static List<String> names(PoliceStationSearchActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((PoliceStation) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Setting the text starts the filtering; 300 ms of settling lets the filtered result reach the
     * adapter before names are read.
     */
    private static void filter(PoliceStationSearchActivity activity, String text) throws Exception {
        ((TextView) activity.findViewById(R.id.txt_sps_filter)).setText(text);
        Screen.settle(300);
    }

    @Test
    public void rawListFirstThenServerCopyWithRowActions() throws Exception {
        StandIn.start();
        // This first launch is expected to show the raw list, with Cubbon Park first.
        assertEquals("Cubbon Park Traffic", names(start()).get(0));

        // A later launch must show the server's copy: 7 stations, one with an updated name.
        PoliceStationSearchActivity activity = start();
        assertEquals(7, names(activity).size());
        assertTrue(names(activity).contains("Hebbal Traffic PS (updated list)"));

        // Registers an activity with a geo: VIEW filter in the package manager shadow, so that the
        // map icon's geo intent has an activity to resolve to.
        ComponentName maps = new ComponentName("maps", "maps.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);
        View row = ((ListView) activity.findViewById(R.id.list)).getChildAt(0);
        row.findViewById(R.id.img_sps_map).performClick();
        // The map intent must be a geo URI at 0,0 whose query holds the station's coordinates to
        // six decimals, as in 12.976300.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("geo:0,0?q=12.976300,77.5929"));

        row.findViewById(R.id.img_sps_whatsapp).performClick();
        // The WhatsApp and share clicks start wrapping intents, and the intent actually sent sits
        // in their EXTRA_INTENT extra.
        Intent whatsApp = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).contains("Name : Cubbon Park Traffic PS\n"));

        row.findViewById(R.id.img_sps_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Cubbon Park Traffic PS Police Station Details", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void filterKeepsStationsMatchingAnyWordGroupedByWordAndClearingBringsAllBack() throws Exception {
        PoliceStationSearchActivity activity = start();
        // the Halasuru name, then Shivajinagar's mobile number
        filter(activity, "halasuru 9480801811");
        // Each word is matched on its own and the results are grouped by word in the order typed,
        // so Halasuru comes before Shivajinagar.
        assertEquals(Arrays.asList("Halasuru Traffic", "Shivajinagar Traffic"), names(activity));
        // the whole text and its first word match Halasuru, the second word all: each once
        filter(activity, "halasuru traffic");
        assertEquals("Halasuru Traffic", names(activity).get(0));
        // A station matched by several words is listed only once, so all 9 stations remain, with
        // Halasuru first.
        assertEquals(9, names(activity).size());
        // Empty text brings back all 9 stations.
        filter(activity, "");
        assertEquals(9, names(activity).size());
    }

    @Test
    public void locateFillsTheFilterWithTheNearestStation() throws Exception {
        PoliceStationSearchActivity activity = start();
        LocationManager lm = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With GPS and network both disabled, auto-locate must show the toast asking for location
        // to be enabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.autoLocatePoliceStation(null);
        assertEquals("Location is not enabled. Enable Location in Settings", ShadowToast.getTextOfLatestToast());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS enabled, auto-locate waits for a fix. The simulated fix nearest Halasuru puts
        // that station's email into the filter, which narrows the list to that single station.
        activity.autoLocatePoliceStation(null);
        shadowOf(lm).simulateLocation(fix(12.978, 77.624)); // Halasuru, 0.5 km; Shivajinagar 2.5 km
        Screen.settle(300);
        assertEquals("halasurutrafficps@ksp.gov.in",
                ((TextView) activity.findViewById(R.id.txt_sps_filter)).getText().toString());
        assertEquals(Arrays.asList("Halasuru Traffic"), names(activity));

        // more than 9,999 km from every station
        activity.autoLocatePoliceStation(null);
        // The filter is not filled from this fix; instead a toast reports that no nearest station
        // was found.
        shadowOf(lm).simulateLocation(fix(40.7, -74.0));
        Screen.settle(300);
        assertEquals("Unable to determine nearest police station", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nearestSkipsStationsWithoutCoordinatesAndKeepsTheEarlierOnATie() {
        // The station without coordinates must be skipped. "first" and "twin" share coordinates,
        // and "far" is listed ahead of both.
        PoliceStation noGps = station("no GPS", null);
        PoliceStation first = station("first", "12.97,77.59");
        PoliceStation twin = station("twin", "12.97,77.59");
        PoliceStation far = station("far", "13.10,77.70");
        PoliceStationSearchArrayAdapter adapter = new PoliceStationSearchArrayAdapter(
                RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(noGps, far, first, twin)));
        // From 12.96, 77.58, "first" and "twin" are equally near, and the one earlier in list
        // order wins; "far", though listed before both, loses on distance.
        assertEquals(first, adapter.getNearestPoliceStationObj(fix(12.96, 77.58)));
        // A null location must yield null rather than a station.
        assertNull(adapter.getNearestPoliceStationObj(null));
        // From 13.2, 77.8, "far" at 13.10, 77.70 is nearer than the pair at 12.97, 77.59, so it
        // wins.
        assertEquals(far, adapter.getNearestPoliceStationObj(fix(13.2, 77.8)));
    }

    /**
     * Sets only the name and the "lat,lon" coordinate text; a null text leaves the station without
     * coordinates.
     */
    private static PoliceStation station(String name, String gps) {
        PoliceStation station = new PoliceStation();
        station.setName(name);
        station.setGpsCords(gps);
        return station;
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
