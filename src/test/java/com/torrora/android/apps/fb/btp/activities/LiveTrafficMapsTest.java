/*
 * Tests the live traffic map screen, with the StandIn server started before each test. The map
 * must open at a fixed centre at zoom 15 with traffic and my-location on, then follow a simulated
 * GPS fix or a last known location. A camera moved directly on the map must survive stop and
 * restart. With Play services reported missing, the map screen must hand off to GooglePlayFragment
 * and finish; that activity's error and enable-location dialogs are checked separately. The map's
 * state is compared as the visible text inside R.id.map.
 */
package com.torrora.android.apps.fb.btp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torrora.android.apps.fb.btp.BTPTestRunner;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.Screen;
import com.torrora.android.apps.fb.btp.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(BTPTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTrafficMapsTest {

    /**
     * Returns the shown text in the map container, one line per TextView, which holds the camera
     * and layer state the assertions compare.
     */
    private static String map(LiveTrafficMaps activity) {
        return Screen.visibleText(activity.findViewById(R.id.map));
    }

    private static Location fix(String provider, double lat, double lon) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * Runs before each test; after the first start in this JVM, or when something already listens
     * on local port 443, start returns at once.
     */
    @Before
    public void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void defaultThenTheFixWithTrafficAndMyLocationOnCameraKeptAcrossStop() throws Exception {
        ActivityController<LiveTrafficMaps> controller = Robolectric.buildActivity(LiveTrafficMaps.class).setup();
        LiveTrafficMaps activity = controller.get();
        // One second of settling lets the request reach the server, so its submissions contain
        // SHOW_LIVE_TRAFFIC.
        Screen.settle(1000);
        assertEquals("Map (stand-in)\n12.9667, 77.5667  zoom 15\ntraffic on, my location on\n", map(activity));
        assertTrue(StandIn.submissions().contains("\"reqType\":\"SHOW_LIVE_TRAFFIC\""));

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The simulated GPS fix reaches the activity's location listener. After 200 ms the camera
        // must sit on the fix, with the zoom still 15.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.9352, 77.6245));
        Screen.settle(200);
        assertTrue(map(activity).contains("12.9352, 77.6245  zoom 15"));
        Screen.save(activity, "live-traffic-map");

        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(13.0358, 77.5970), 11));
        // Takes the activity through pause, stop, restart, start and resume; the camera moved to
        // 13.0358, 77.5970 at zoom 11 must still be there afterwards.
        controller.pause().stop().restart().start().resume();
        assertTrue(map(activity).contains("13.0358, 77.5970  zoom 11"));
    }

    @Test
    public void lastKnownLocationWithoutAFix() throws Exception {
        // The last known location is set on the application's LocationManager before the activity
        // exists, so the map centres on it with no simulated fix.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 12.9716, 77.6412));
        LiveTrafficMaps activity = Robolectric.buildActivity(LiveTrafficMaps.class).setup().get();
        Screen.settle(200);
        assertTrue(map(activity).contains("12.9716, 77.6412  zoom 15"));
    }

    @Test
    public void missingPlayServicesOpenTheirDialogWhichFinishes() throws Exception {
        // The status is a static field shared by all tests, so the finally block restores SUCCESS;
        // otherwise later map tests would take the missing-services path.
        GooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
        try {
            ActivityController<LiveTrafficMaps> maps = Robolectric.buildActivity(LiveTrafficMaps.class).setup();
            // With services missing, the map activity must start an intent with the
            // FIX_GOOGLE_PLAY action and mark itself finishing.
            Intent fix = shadowOf(maps.get()).getNextStartedActivity();
            assertEquals("com.torrora.android.apps.fb.btp.FIX_GOOGLE_PLAY", fix.getAction());
            assertTrue(maps.get().isFinishing());
            maps.pause().stop(); // no map was made

            // rotated, then left and come back to: one dialog
            ActivityController<GooglePlayFragment> controller = Robolectric.buildActivity(GooglePlayFragment.class, fix).setup();
            // recreate stands for a rotation, followed by leaving and returning. Across all
            // dialogs ever shown, exactly one must still be showing, counted as distinct
            // instances.
            controller.recreate().pause().stop().restart().resume();
            GooglePlayFragment play = controller.get();
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Google Play services error 1", shadowOf(dialog).getMessage().toString());
            // Cancelling the dialog, without pressing any button, must still finish the activity.
            dialog.cancel();
            Screen.settle(100);
            assertTrue(play.isFinishing());
        } finally {
            GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void enableLocationDialogOpensLocationSettings() throws Exception {
        // This action makes GooglePlayFragment show the enable-location dialog instead of the Play
        // services error.
        Intent enable = new Intent("com.torrora.android.apps.fb.btp.ENABLE_LOCATION_SERVICE");
        GooglePlayFragment play = Robolectric.buildActivity(GooglePlayFragment.class, enable).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(play.getString(R.string.title_enable_location_service), shadowOf(dialog).getTitle().toString());
        // The positive button must open the location source settings and finish the activity;
        // settling runs the posted work first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(play).getNextStartedActivity().getAction());
        assertTrue(play.isFinishing());
    }
}
