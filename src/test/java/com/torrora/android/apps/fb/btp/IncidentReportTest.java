/*
 * Covers incident reporting from the navigation drawer. report() opens the main screen, sets the
 * providers and clicks an item of the Report row's submenu. fix() delivers a GPS location and
 * builds the IncidentReporterActivity the main screen starts. send() types a message, taps send
 * and finds the matching record among StandIn.submissions(). Before each test the geocoder list
 * holds one address and it is emptied after. MediaStoreProvider answers media store calls and
 * queries so camera files and gallery picks resolve to local files.
 */
package com.torrora.android.apps.fb.btp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torrora.android.apps.fb.btp.activities.GooglePlayFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 13: report an incident from the drawer's Report row. */
@RunWith(BTPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class IncidentReportTest {

    /** The phone's media store: scans a file in place; its gallery holds one picture. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Must be set before a gallery result arrives, because query() dereferences it.
         */
        static File galleryPicture;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers every call with a file URI built from arg, so a scan returns the path it was
         * given.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Ignores all arguments and returns one row with the gallery file's path in the DATA
         * column.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            c.addRow(new Object[] {galleryPicture.getAbsolutePath()});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // the phone's geocoder: every point is at Silk Board junction
        Address a = new Address(Locale.US);
        // Thoroughfare is expected as the street name and feature name as the landmark, and the
        // two lines form the address, as send() and the first test check.
        a.setThoroughfare("Hosur Road");
        a.setFeatureName("Silk Board Junction");
        a.setAddressLine(0, "Hosur Road, BTM Layout");
        a.setAddressLine(1, "Bengaluru 560068");
        // A mutable copy, so the shared list can be altered like the default one.
        ShadowPlaceGeocoder.near = new ArrayList<>(Collections.singletonList(a));
        // Registers the provider under the media store authority so the app's media store calls
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivityV2Test.notExpired();
        // These details are expected in every report's name, phone and email fields.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_user_name", "Asha").putString("pref_user_mobile_no", "9845012345")
                .putString("pref_user_email_id", "asha@example.com").commit();
    }

    @After
    public void noPlaces() {
        ShadowPlaceGeocoder.near = new ArrayList<>();
    }

    /** Drawer → Report → incident type at index, with GPS on or off (network off). */
    private static MainActivityV2 report(int type, boolean gps) throws Exception {
        MainActivityV2 main = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        Screen.settle(300);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerList);
        // The drawer is measured and laid out by hand at 800x4000 px so its rows exist as
        // children; child 4 is the Report row, and the submenu position selects the incident type.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 4000);
        ((ListView) drawer.getChildAt(4).findViewById(R.id.submenus)).performItemClick(null, type, type);
        return main;
    }

    /** A GPS fix arrives; the reporter screen the app starts for it. */
    private static ActivityController<IncidentReporterActivity> fix(MainActivityV2 main) throws Exception {
        // A fresh 20 m GPS fix; the main screen is expected to start the reporter once it arrives.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9177);
        fix.setLongitude(77.6238);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Screen.settle(100);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IncidentReporterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(IncidentReporterActivity.class, next).setup();
    }

    /**
     * The reporter shows its form as a DialogFragment tagged dialog.
     */
    private static DialogFragment dialog(IncidentReporterActivity reporter) {
        return (DialogFragment) reporter.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** Types the message, taps send, waits for the server's reply; the stand-in's record of it. */
    private static JSONObject send(IncidentReporterActivity reporter, String message) throws Exception {
        View view = dialog(reporter).getView();
        ((EditText) view.findViewById(R.id.txt_ir_msg)).setText(message);
        view.findViewById(R.id.btn_ir_send).performClick();
        // Send finishes the reporter at once, and the upload completes during the settle after it.
        assertTrue(reporter.isFinishing());
        Screen.settle(1500);
        // Submissions from earlier tests can still be listed, so the record is found by its
        // message.
        JSONArray all = new JSONArray(StandIn.submissions());
        for (int i = 0; i < all.length(); i++) {
            if (message.equals(all.getJSONObject(i).optString("userMessage"))) {
                JSONObject s = all.getJSONObject(i);
                assertEquals("https", s.getString("scheme"));
                // The toast reads Report <number> received: <incident>, using the server's reply.
                assertEquals("Report " + s.getInt("number") + " received: " + s.getString("incident"),
                        ShadowToast.getTextOfLatestToast().trim());
                assertEquals("Asha 9845012345 asha@example.com Hosur Road", s.getString("name") + " "
                        + s.getString("phone") + " " + s.getString("email") + " " + s.getString("stname"));
                return s;
            }
        }
        // Fails with the full submission list when no record carries the message.
        throw new AssertionError("no report with " + message + " in " + all);
    }

    /**
     * Writes a 640x480 JPEG of one colour at quality 90 and returns the same file.
     */
    private static File photo(File file, int colour) throws Exception {
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void reportWithoutPictureIsPostedAsForm() throws Exception {
        // Submenu position 0 is the Accident type.
        IncidentReporterActivity reporter = fix(report(0, true)).get();
        assertTrue(Screen.visibleText(dialog(reporter).getDialog().getWindow().getDecorView()).startsWith("Accident\n"));

        JSONObject s = send(reporter, "Lorry overturned near the flyover");
        assertEquals("incident report", s.getString("kind"));
        assertEquals("Accident", s.getString("incident"));
        // Each address line is followed by a space, so two lines leave a trailing space.
        assertEquals("Hosur Road, BTM Layout Bengaluru 560068 ", s.getString("addrress"));
        assertEquals("Silk Board Junction", s.getString("landmark"));
        // noImage is true without a picture; the picture test expects the key to be absent.
        assertEquals("12.9177 77.6238 true", s.getString("lat") + " " + s.getString("long") + " " + s.getString("noImage"));
    }

    @Test
    public void cameraPictureGoesMultipartToTheUploadUrl() throws Exception {
        // Storage is mounted so the camera path can be taken.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IncidentReporterActivity reporter = fix(report(1, true)).get();
        dialog(reporter).getView().findViewById(R.id.btn_ir_capture).performClick();
        // The camera intent names its output file; the test writes a photo there as the camera
        // would, then returns RESULT_OK with no data.
        Intent camera = shadowOf(reporter).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        photo(new File(output.getPath()), 0xff3366cc);
        shadowOf(reporter).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) dialog(reporter).getView().findViewById(R.id.img_ir_photo)).getDrawable());
        // Renders the dialog window to a PNG under target; nothing is asserted on it.
        ShadowLooper.idleMainLooper();
        View window = dialog(reporter).getDialog().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/incident-report-dialog.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        JSONObject s = send(reporter, "Queue up to the junction");
        assertEquals("incident report with picture", s.getString("kind"));
        // A 640x480 JPEG always exceeds 1000 bytes, so a small count would mean the picture was
        // not sent.
        assertTrue(s.getInt("picture_bytes") > 1000);
        // The picture name starts with the phone number and the incident, joined by underscores.
        assertTrue(s.getString("picture_name"), s.getString("picture_name").startsWith("9845012345_Traffic Jam_"));
        assertEquals("12.9177", s.getString("lat"));
        assertFalse(s.has("noImage"));
    }

    @Test
    public void pictureReportWithTheServerDownSaysSo() throws Exception {
        IncidentReporterActivity reporter = fix(report(1, true)).get();
        // A small image makes the send take the picture path, and stopping the server makes that
        // upload fail.
        GlobalDataHolder.getIncidentReport().setImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        StandIn.stop();
        dialog(reporter).getView().findViewById(R.id.btn_ir_send).performClick();
        Screen.settle(1500);
        assertEquals("Something went wrong on the server, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportWithGalleryPictureSurvivesRecreation() throws Exception {
        // Submenu position 4 is Waterlogging.
        ActivityController<IncidentReporterActivity> first = fix(report(4, true));
        IncidentReporterActivity reporter = first.get();
        ((EditText) dialog(reporter).getView().findViewById(R.id.txt_ir_msg)).setText("Knee-deep water under the bridge");
        dialog(reporter).getView().findViewById(R.id.btn_ir_select_photo).performClick();
        Intent pick = shadowOf(reporter).getNextStartedActivityForResult().intent;
        // Set before the result is delivered, because resolving the content URI queries the
        // provider.
        MediaStoreProvider.galleryPicture = photo(new File(reporter.getCacheDir(), "gallery.jpg"), 0xff22aa44);
        shadowOf(reporter).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // the system ends the process while the screen is in the background, then recreates it
        Bundle state = new Bundle();
        // Clearing GlobalDataHolder's report stands for lost process memory, so the rebuilt screen
        // can restore only from the bundle.
        first.pause().saveInstanceState(state).stop().destroy();
        GlobalDataHolder.setIncidentReport(null);
        // Rebuilt from the same intent and the saved bundle.
        reporter = Robolectric.buildActivity(IncidentReporterActivity.class, reporter.getIntent()).setup(state).get();
        // Exactly one dialog showing means the restored form does not appear twice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        View view = dialog(reporter).getView();
        assertEquals("Knee-deep water under the bridge", ((EditText) view.findViewById(R.id.txt_ir_msg)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.img_ir_photo)).getDrawable());

        JSONObject s = send(reporter, "Knee-deep water under the bridge");
        assertEquals("incident report with picture", s.getString("kind"));
        assertEquals("Waterlogging", s.getString("incident"));
        assertEquals("77.6238", s.getString("long"));
    }

    @Test
    public void noFixAsksForTheStreetAndLocationOffAsksToEnableIt() throws Exception {
        // GPS is on but no fix is delivered, so a fetching dialog shows; 31 s of main-looper time
        // later, the app asks for a street instead.
        MainActivityV2 main = report(2, true);
        assertTrue(Screen.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.fetching_location)));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screen.visibleText(ask.getWindow().getDecorView()).contains(main.getString(R.string.location_not_found_msg)));
        ((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText("Old Madras Road");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(IncidentReporterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Position 2 is Signal Not Working, and the typed street replaces the geocoded one.
        assertEquals("Signal Not Working", GlobalDataHolder.getIncidentReport().getIncident());
        assertEquals("Old Madras Road", GlobalDataHolder.getIncidentReport().getStreetName());
        // Without a fix the latitude stays null.
        assertNull(GlobalDataHolder.getIncidentReport().getLatitude());

        // With GPS off, position 3 starts the enable-location action. GooglePlayFragment handles
        // it, and its dialog's positive button opens the location settings and finishes the
        // screen.
        main = report(3, false);
        Intent enable = shadowOf(main).getNextStartedActivity();
        assertEquals("com.torrora.android.apps.fb.btp.ENABLE_LOCATION_SERVICE", enable.getAction());
        Activity play = Robolectric.buildActivity(GooglePlayFragment.class, enable).setup().get();
        Screen.settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screen.visibleText(dialog.getWindow().getDecorView())
                .contains(play.getString(R.string.title_enable_location_service)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(play).getNextStartedActivity().getAction());
        assertTrue(play.isFinishing());
    }
}
