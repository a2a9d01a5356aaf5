/*
 * Drives the auto-complaint screen under Robolectric. The GPS providers are set, the activity is
 * opened, a location is simulated, fields are typed and submit(null) is called. The test then
 * checks the SMS recorded by ShadowSmsManager, the rows FineTrackerDao reads back and what
 * StandIn.submissions() recorded. places() fills the shared ShadowPlaceGeocoder.near list with two
 * addresses before each test and noPlaces() empties it after, so a test that wants a single
 * address removes one before opening the screen. Validation failures are checked one at a time
 * through the latest toast.
 */
package com.torrora.android.apps.fb.btp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.torrora.android.apps.fb.btp.provider.FineTrackerDao;
import com.torrora.android.apps.fb.btp.provider.FineTrackerObj;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * BTPTestRunner keeps org.apache.http and StandIn outside the sandbox, and the qualifier fixes a
 * 360x640 dp screen for every test here.
 */
@RunWith(BTPTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AutoComplaintActivityTest {

    /**
     * Replaces the static list rather than clearing it, so addresses added by one test never reach
     * the next.
     */
    @After
    public void noPlaces() {
        ShadowPlaceGeocoder.near = new ArrayList<>();
    }

    /**
     * Two addresses by default: with two, the fix brings up a choice dialog, and the operator test
     * removes one to take the no-choice path.
     */
    @Before
    public void places() {
        for (String line : new String[] {"14, 80 Feet Road, Koramangala, Bengaluru", "Sony Signal, Koramangala 4th Block"}) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, line);
            ShadowPlaceGeocoder.near.add(address);
        }
    }

    /**
     * Enables or disables GPS only, and always turns the network provider off, so a location can
     * arrive only through simulateLocation on GPS. It returns the manager so fix() can feed the
     * same instance.
     */
    private static LocationManager gpsOnly(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return lm;
    }

    /**
     * Delivers one GPS reading through the shadow manager, stamped with the current time. It then
     * settles so the geocoded result and any choice dialog exist before the caller inspects them.
     */
    private static void fix(LocationManager lm) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.935);
        location.setLongitude(77.624);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
        Screen.settle(300);
    }

    /**
     * setup() runs create, start and resume with the given intent; the settle afterwards lets the
     * screen finish its start-up work before fields are read.
     */
    private static AutoComplaintActivity open(Intent intent) throws Exception {
        AutoComplaintActivity activity = Robolectric.buildActivity(AutoComplaintActivity.class, intent).setup().get();
        Screen.settle(300);
        return activity;
    }

    private static void type(AutoComplaintActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(AutoComplaintActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * The shadow's last-sent params persist across activities until cleared, which is why the
     * operator test clears them before its SMS-off check.
     */
    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void validComplaintIsStoredSentBySmsAndReachesTheStandIn() throws Exception {
        // Starts the server whose recorded submissions are checked at the end.
        StandIn.start();
        MainActivityV2Test.notExpired();
        // SMS off until the server's initial settings (enableAutoComplaintSMS=true) arrive
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_auto_complaint_sms_enabled", false).commit();
        // The long settle gives the main screen time to receive the server's settings, and the SMS
        // assertions below depend on them.
        MainActivityV2 main = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        Screen.settle(3000);
        // These three values are expected to reappear in the server payload's name and phone
        // fields.
        BTPPreferences.setUserName("Asha");
        BTPPreferences.setUserMobileNo("9845012345");
        BTPPreferences.setUserEmail("asha@example.com");
        // Robolectric only records the started intent; the test builds the complaint activity from
        // it after setting up GPS.
        main.openAutocomplaint(null);
        // Providers are configured before open() so the screen finds GPS enabled when it starts.
        LocationManager lm = gpsOnly(true);
        AutoComplaintActivity activity = open(shadowOf(main).getNextStartedActivity());
        // The time field is pre-filled, and its exact text is reused at the end of the expected
        // SMS body.
        String time = text(activity, R.id.txt_ac_time);
        assertTrue(time, time.matches("\\d\\d-\\w{3}-20\\d\\d \\d\\d:\\d\\d:\\d\\d [AP]M"));

        fix(lm);
        // With two geocoded addresses the screen offers a list of two; choosing item 0 fills the
        // From field.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(0);
        assertEquals("KORAMANGALA  BENGALURU", text(activity, R.id.txt_ac_from));

        // The four number parts are joined with no separator, giving KA01AB1234 in both the SMS
        // and the server payload.
        type(activity, R.id.txt_ac_no_1, "KA");
        type(activity, R.id.txt_ac_no_2, "01");
        type(activity, R.id.txt_ac_no_3, "AB");
        type(activity, R.id.txt_ac_no_4, "1234");
        type(activity, R.id.txt_ac_to, "MAJESTIC");
        ((Spinner) activity.findViewById(R.id.spnr_ac_type)).setSelection(1);
        Screen.settle(300);
        activity.submit(null);
        Screen.settle(1500);

        // Expected body order: AUTO, type code, joined number, From text, TO, To text, then the
        // time text read earlier.
        String body = "AUTO OVR KA01AB1234 KORAMANGALA  BENGALURU TO MAJESTIC " + time;
        // Default destination; the operator test shows a different number chosen by network
        // operator name.
        assertEquals("9480801800", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(body, sms().getLastSentTextMessageParams().getText());
        // Exactly one row is stored, holding the SMS body as remarks and the fourth number part in
        // its own column.
        List<FineTrackerObj> stored = new FineTrackerDao(activity).getAllFineTrackerObjs();
        assertEquals(1, stored.size());
        assertEquals(body, stored.get(0).getRemarks());
        assertEquals("1234", stored.get(0).getNewReg4());
        // The payload is matched as JSON substrings, so these checks also fix the key order of the
        // submitted fields.
        String server = StandIn.submissions();
        assertTrue(server, server.contains("\"kind\":\"auto complaint\",\"scheme\":\"https\""));
        assertTrue(server, server.contains("\"autoNo\":\"KA01AB1234\",\"compType\":\"OVR\",\"fromAdd\":\"KORAMANGALA  BENGALURU\""));
        assertTrue(server, server.contains("\"name\":\"Asha\",\"phone\":\"9845012345\""));

        // After sending, a confirmation dialog shows, and its positive button finishes the
        // activity.
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.auto_comp_sent_msg), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(100);
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the screen without the main activity or the server, so the preferences hook the main
     * screens would set is set here by hand.
     */
    private static AutoComplaintActivity openFromTheMainScreen() throws Exception {
        // as the main screens do at their start
        BTPPreferences.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        return open(new Intent(RuntimeEnvironment.getApplication(), AutoComplaintActivity.class));
    }

    /**
     * Submits once and expects the given toast. Tests fix one field at a time, so each toast names
     * the next failing check in the screen's order.
     */
    private static void refused(AutoComplaintActivity activity, String toast) {
        activity.submit(null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingOrTooLongFieldsAreRefusedWithTheirToasts() throws Exception {
        // GPS off means no fix arrives, so From starts empty.
        gpsOnly(false);
        AutoComplaintActivity activity = openFromTheMainScreen();
        assertEquals("", text(activity, R.id.txt_ac_from));
        refused(activity, "Auto No is invalid");
        // Ticking the old-number box moves validation to the two old-number fields; once they are
        // filled, the empty new-number fields no longer block submission.
        activity.findViewById(R.id.chk_old_num).performClick();
        refused(activity, "Old Auto No is invalid");
        type(activity, R.id.txt_ac_old_num1, "MEU");
        type(activity, R.id.txt_ac_old_num2, "4321");
        // The time is pre-filled, so it is cleared to reach the time check.
        type(activity, R.id.txt_ac_time, "");
        refused(activity, "Time is needed");
        type(activity, R.id.txt_ac_time, "17-Dec-2026 09:15:00 AM");
        refused(activity, "From Address is needed");
        // 51 characters, one over the 50-character limit both address fields enforce.
        String tooLong = "NO 51 FIRST MAIN ROAD, SECOND CROSS, JAYANAGAR EAST";
        type(activity, R.id.txt_ac_from, tooLong);
        refused(activity, "From Address length cannot be more than 50 characters");
        type(activity, R.id.txt_ac_from, "JAYANAGAR");
        refused(activity, "To Address is needed");
        type(activity, R.id.txt_ac_to, tooLong);
        refused(activity, "To Address length cannot be more than 50 characters");
        // While any check fails nothing is stored and no SMS is sent.
        assertTrue(new FineTrackerDao(activity).getAllFineTrackerObjs().isEmpty());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void oldNumberOnAirtelGoesToItsNumberAndWithSmsOffNoSmsIsSent() throws Exception {
        // Leaves a single geocoded address.
        ShadowPlaceGeocoder.near.remove(1);
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator name selects the SMS destination asserted below.
        shadowOf(phone).setNetworkOperatorName("Airtel");
        LocationManager lm = gpsOnly(true);
        AutoComplaintActivity activity = openFromTheMainScreen();
        fix(lm);
        // one address: filled in without a choice
        assertEquals("KORAMANGALA  BENGALURU", text(activity, R.id.txt_ac_from));
        // Old-number path: with the type spinner left at its default, the body uses REF and joins
        // the two old parts.
        activity.findViewById(R.id.chk_old_num).performClick();
        type(activity, R.id.txt_ac_old_num1, "MEU");
        type(activity, R.id.txt_ac_old_num2, "4321");
        type(activity, R.id.txt_ac_to, "MAJESTIC");
        activity.submit(null);
        assertEquals("52225", sms().getLastSentTextMessageParams().getDestinationAddress());
        // Only the prefix is checked because this test does not read the time field.
        assertTrue(sms().getLastSentTextMessageParams().getText().startsWith("AUTO REF MEU4321 KORAMANGALA  BENGALURU TO MAJESTIC "));
        FineTrackerObj stored = new FineTrackerDao(activity).getAllFineTrackerObjs().get(0);
        assertTrue(stored.isOldNum());
        assertEquals("MEU", stored.getOldReg1());

        // Clears the last SMS so the null check below reflects only the second submit.
        sms().clearLastSentTextMessageParams();
        // With SMS off the complaint is still stored and the confirmation dialog still shows, but
        // nothing is sent.
        BTPPreferences.setAutoComplaintSMSEnabled(false);
        gpsOnly(false);
        activity = openFromTheMainScreen();
        // The third part is left empty and the fourth has three digits, yet this number is
        // expected to pass validation and be stored.
        type(activity, R.id.txt_ac_no_1, "KA");
        type(activity, R.id.txt_ac_no_2, "05");
        type(activity, R.id.txt_ac_no_4, "777");
        type(activity, R.id.txt_ac_from, "JAYANAGAR");
        type(activity, R.id.txt_ac_to, "BANASHANKARI");
        activity.submit(null);
        assertNull(sms().getLastSentTextMessageParams());
        // Two rows: the old-number complaint and this one.
        assertEquals(2, new FineTrackerDao(activity).getAllFineTrackerObjs().size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
