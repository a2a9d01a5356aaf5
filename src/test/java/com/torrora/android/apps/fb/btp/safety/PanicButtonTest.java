/*
 * Robolectric tests of the panic-button feature. The setup screen PanicButton saves its fields
 * into BTPPreferences, broadcasts a shortcut install or uninstall aimed at DistressActivity, and
 * starts or stops PanicButtonService. That service opens DistressActivity after five screen on/off
 * broadcasts within a short window. DistressActivity counts down, texts the distress number and
 * the contacts, then sends a second text with the address and a map link once a GPS reading
 * arrives. The before and after methods reset shared static state: the SMS shadow and
 * ShadowPlaceGeocoder.near keep values across tests.
 */
package com.torrora.android.apps.fb.btp.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.internal.telephony.ISms;
import com.torrora.android.apps.fb.btp.BTPBroadcastReceiver;
import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.BTPTestRunner;
import com.torrora.android.apps.fb.btp.MainActivityV2;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.Screen;
import com.torrora.android.apps.fb.btp.ShadowPlaceGeocoder;
import com.torrora.android.apps.fb.btp.StandIn;
import com.torrora.android.apps.fb.btp.services.PanicButtonService;
import com.torrora.android.apps.fb.btp.services.ScreenOnOffReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@RunWith(BTPTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanicButtonTest {

    /**
     * One application object serves every test; its shadow records the broadcasts, the started and
     * stopped services and the registered receivers that the assertions read.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(context);

    /**
     * Runs before each test. The ISms proxy answers asBinder with a new Binder and any other call
     * with 0, false or null, chosen by return type, so framework code that queries the service
     * gets a value instead of failing.
     */
    @Before
    public void preferences() {
        // the main screen hands the preferences over before it opens the setup
        BTPPreferences.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        // the phone's SMS service, which Robolectric lacks: SmsManager.divideMessage asks it for the
        // subscription; the shadow of SmsManager (one object for all tests) keeps what is sent
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new Binder() : method.getReturnType() == int.class ? 0
                                : method.getReturnType() == boolean.class ? false : null));
        // Without this, a test that expects no message before its countdown ends would see the
        // last message from an earlier test.
        sms().clearLastSentMultipartTextMessageParams();
    }

    @After
    public void noPlaces() {
        // near is static, so an address set by one test would otherwise reach
        // aFixWithNoAddressStillSendsTheMapLink and break its empty-address case.
        ShadowPlaceGeocoder.near = new ArrayList<>();
    }

    /** A panic button set up as the setup saves it, and the distress number from the settings. */
    private static void configured() {
        BTPPreferences.setUserName("Asha Rao");
        BTPPreferences.setUserMobileNo("9845012345");
        BTPPreferences.setDistressEmergencyMessage("Help me");
        // Ravi goes into slot 2 only. The countdown test expects the last SMS to go to 9845000002,
        // which holds because Ravi is the one contact and is texted after the distress number.
        BTPPreferences.setDistressEmergencyContact("Ravi : 9845000002", 2);
        // 1091 is the destination the police-only test expects when contacts are switched off.
        BTPPreferences.setWomenDistressNumber("1091");
        BTPPreferences.setPanicButtonConfigured(true);
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static void tick(Activity activity, int id, boolean checked) {
        ((CheckBox) activity.findViewById(id)).setChecked(checked);
    }

    /** Taps the button with this label; with a contact field, the one in that field's row. */
    private static void tap(Activity activity, int label, int rowField) {
        // With rowField 0 the whole window is searched. Otherwise only the field's parent is
        // searched, so a Pick or Delete button in another row with the same label is never hit.
        View root = rowField == 0 ? activity.getWindow().getDecorView() : (View) activity.findViewById(rowField).getParent();
        for (View v : root.getTouchables()) {
            // contentEquals compares the label with the button text whatever CharSequence type
            // getText returns; the first matching touchable wins.
            if (v instanceof Button && activity.getString(label).contentEquals(((Button) v).getText())) {
                v.performClick();
                return;
            }
        }
        // When no button carries the label, the test fails with that label as its message.
        throw new AssertionError(activity.getString(label));
    }

    private Intent lastBroadcast(String action) {
        var sent = app.getBroadcastIntents();
        // Only the most recent broadcast is checked. With none sent, get(-1) throws instead of
        // failing the assertion.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        // Returns the intent the shortcut would launch, which the launcher broadcast carries in
        // EXTRA_SHORTCUT_INTENT.
        return last.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    }

    @Test
    public void createFromTheMainScreenSavesAllSendsTheShortcutStartsTheServiceAndGoesHome() throws Exception {
        StandIn.start();
        // Stores a date 365 days ahead (365 × 86400000 ms) as dd-MM-yyyy under pref_app_exp_date,
        // before the main screen is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_app_exp_date",
                new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() + 365L * 86400000L))).commit();
        MainActivityV2 main = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        Screen.settle(1000);
        // The women help line menu item must start the setup screen. Its intent is kept, both to
        // build PanicButton and later to deliver PanicButton's result back to main.
        shadowOf(main).clickMenuItem(R.id.action_women_help_line);
        Intent open = shadowOf(main).getNextStartedActivity();

        PanicButton activity = Robolectric.buildActivity(PanicButton.class, open).setup().get();
        field(activity, R.id.txt_wh_name).setText("Asha");
        field(activity, R.id.txt_wh_phone).setText("9845012345");
        field(activity, R.id.txt_wh_msg).setText("Help me");
        field(activity, R.id.txt_wh_contact2).setText("Ravi : 9845000002");
        tick(activity, R.id.chk_wh_powerBtnPressToSendDistress, true);
        // The jump ends the checkbox animation before the screenshot.
        activity.getWindow().getDecorView().jumpDrawablesToCurrentState(); // the tick's animation, at its end
        Screen.save(activity, "panic-button-setup");
        tap(activity, R.string.create_panic_button, 0);

        assertEquals("Asha 9845012345 Help me", BTPPreferences.getUserName() + " " + BTPPreferences.getUserMobileNo()
                + " " + BTPPreferences.getDistressEmergencyMessage());
        assertEquals("Ravi : 9845000002", BTPPreferences.getDistressEmergencyContact(2));
        // Only the slot-2 field was filled, so slot 1 stays unset instead of holding an empty
        // string.
        assertNull(BTPPreferences.getDistressEmergencyContact(1));
        // Neither inform checkbox is touched in this test, so both must be on by default.
        assertTrue(BTPPreferences.isInformDistressToPolice() && BTPPreferences.isInformDistressToEmergencyContacts());
        assertTrue(BTPPreferences.isPowerButtonPressSendDistress() && BTPPreferences.isPanicButtonConfigured());
        Intent target = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT");
        assertEquals(DistressActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(PanicButtonService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Hands PanicButton's result code back to main as the answer to the open intent. Main must
        // then go to the home screen and finish.
        shadowOf(main).receiveResult(open, shadowOf(activity).getResultCode(), null);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());

        // the stored values come back; unticking the power option and saving again stops the service
        activity = Robolectric.buildActivity(PanicButton.class).setup().get();
        assertEquals("Ravi : 9845000002", field(activity, R.id.txt_wh_contact2).getText().toString());
        tick(activity, R.id.chk_wh_powerBtnPressToSendDistress, false);
        tap(activity, R.string.create_panic_button, 0);
        // Saving with the power-button option unticked stops the service that the first save
        // started.
        assertEquals(PanicButtonService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void checksRefuseEmptyNameBadPhoneNoTargetAndContactsChosenWithNoneGiven() {
        PanicButton activity = Robolectric.buildActivity(PanicButton.class).setup().get();
        String[] refusals = {"Your name cannot be empty", "Your mobile number is not valid",
                "Either Inform Police or Inform Emergency Contacts should be selected",
                "At least one Emergency Contact should be selected"};
        // Each step clears one more refusal. Step 0 has an empty name; step 1 a nine-digit phone,
        // 984501234; step 2 a valid phone with both inform boxes unticked; step 3 ticks contacts
        // but fills no contact field.
        for (int step = 0; step < refusals.length; step++) {
            field(activity, R.id.txt_wh_name).setText(step > 0 ? "Asha" : "");
            // "+91-9845012345" must pass the phone check while the nine-digit "984501234" fails
            // it.
            field(activity, R.id.txt_wh_phone).setText(step > 1 ? "+91-9845012345" : "984501234");
            tick(activity, R.id.chk_wh_sendPolice, false);
            tick(activity, R.id.chk_wh_sendContacts, step > 2);
            tap(activity, R.string.create_panic_button, 0);
            assertEquals(refusals[step], ShadowToast.getTextOfLatestToast());
        }
        // No refusal may save the setup or close the screen.
        assertFalse(activity.isFinishing() || BTPPreferences.isPanicButtonConfigured());
        assertNull(BTPPreferences.getUserName());

        // the police alone need no contacts
        tick(activity, R.id.chk_wh_sendPolice, true);
        tick(activity, R.id.chk_wh_sendContacts, false);
        tap(activity, R.string.create_panic_button, 0);
        assertTrue(activity.isFinishing() && BTPPreferences.isPanicButtonConfigured());
    }

    /** The phone book: contact 7 has one number, 8 has two, 9 none. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE});
            // The activity's phone query must pass the contact id as its first selection argument,
            // or no row matches; a query with no arguments would fail here.
            if (args[0].equals("7")) {
                cursor.addRow(new Object[] {"Meena", "9845000007", Phone.TYPE_MOBILE});
            } else if (args[0].equals("8")) {
                cursor.addRow(new Object[] {"Kiran", "9845000008", Phone.TYPE_MOBILE});
                // Two rows make the activity ask which number to use, instead of filling the field
                // at once.
                cursor.addRow(new Object[] {"Kiran", "08022220008", Phone.TYPE_WORK});
            }
            return cursor;
        }

        /**
         * Returning true lets Robolectric register the provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static String pick(PanicButton activity, int rowField, String contactId) {
        tap(activity, R.string.pick, rowField);
        // The pick must be started for a result, or getNextStartedActivityForResult has nothing to
        // return.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Action and data are joined so that one assertion checks both, e.g. ACTION_PICK followed
        // by the Contacts CONTENT_URI.
        assertEquals(Intent.ACTION_PICK + " " + ContactsContract.Contacts.CONTENT_URI, picker.getAction() + " " + picker.getData());
        // Replies as the contacts app would, with the chosen contact's URI; the id becomes the
        // last path segment.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
        // Returns the row's text right after the result, so a pick that needs a further choice
        // gives an empty string here.
        return field(activity, rowField).getText().toString();
    }

    @Test
    public void pickedContactsFillTheirRowDeleteAndRemoveUndoTheSetup() {
        // Registers PhoneBook under the contacts authority, so the activity's number lookups reach
        // it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        BTPPreferences.setDistressEmergencyContact("Old : 9845000001", 1);
        BTPPreferences.setPanicButtonConfigured(true);
        PanicButton activity = Robolectric.buildActivity(PanicButton.class).setup().get();
        assertEquals("Old : 9845000001", field(activity, R.id.txt_wh_contact1).getText().toString());

        // One number fills the row directly as "name : number".
        assertEquals("Meena : 9845000007", pick(activity, R.id.txt_wh_contact4, "7"));
        assertEquals("", pick(activity, R.id.txt_wh_contact3, "8"));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is Kiran's second row, the work number, shown with its type label.
        assertEquals("Work: 08022220008", shadowOf(choice).getItems()[1].toString());
        shadowOf(choice).clickOnItem(1);
        assertEquals("Kiran : 08022220008", field(activity, R.id.txt_wh_contact3).getText().toString());
        // Contact 9 has no number, so the row stays empty and the activity shows a toast instead.
        assertEquals("", pick(activity, R.id.txt_wh_contact5, "9"));
        assertEquals(activity.getString(R.string.selectedContactphoneNumberMissing), ShadowToast.getTextOfLatestToast());

        // Delete clears the field and the stored slot at once, with no save tap.
        tap(activity, R.string.delete, R.id.txt_wh_contact1);
        assertEquals("", field(activity, R.id.txt_wh_contact1).getText().toString());
        assertNull(BTPPreferences.getDistressEmergencyContact(1));

        tap(activity, R.string.remove_panic_button, 0);
        // Removing sends the uninstall broadcast for the same DistressActivity target, clears the
        // configured flag and stops the service.
        Intent target = lastBroadcast("com.android.launcher.action.UNINSTALL_SHORTCUT");
        assertEquals(DistressActivity.class.getName(), target.getComponent().getClassName());
        assertFalse(BTPPreferences.isPanicButtonConfigured());
        assertEquals(PanicButtonService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    private static void idle(long seconds) {
        // Advances the main looper's clock by this many seconds and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private void screenEvents(int count) {
        for (int i = 0; i < count; i++) {
            // Even i sends screen off and odd i screen on, so each call starts with off.
            context.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            // Running the looper after each broadcast lets the receiver see the events one at a
            // time.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fiveScreenEventsWithinFourSecondsOpenTheDistressScreenWhileTheServiceRuns() throws Exception {
        // Creates and starts the service, which must register a screen on/off receiver; the test
        // later checks that it is gone.
        var service = Robolectric.buildService(PanicButtonService.class).create().startCommand(0, 1);
        // The preferences are set after the service has started, so they must be read at each
        // event, not at start.
        configured();
        screenEvents(4);
        assertNull(app.getNextStartedActivity());
        screenEvents(1);
        Intent distress = app.getNextStartedActivity();
        assertEquals(DistressActivity.class.getName(), distress.getComponent().getClassName());
        // The activity is started from outside an activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((distress.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the 5th event comes late: it only starts the count again
        screenEvents(4);
        // A real 4.1 s sleep, just past the four-second window. idle() is not used here, so the
        // window must be timed by a clock that real sleeping moves.
        Thread.sleep(4100);
        // The first of these five only restarts the count, so the five leave it one short; the
        // single event after them completes it.
        screenEvents(5);
        assertNull(app.getNextStartedActivity());
        screenEvents(1);
        assertEquals(DistressActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // The configured flag is checked at each event, so five events now open nothing.
        BTPPreferences.setPanicButtonConfigured(false);
        screenEvents(5);
        assertNull(app.getNextStartedActivity());

        service.destroy();
        // After destroy, no registered receiver is a ScreenOnOffReceiver.
        assertTrue(app.getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof ScreenOnOffReceiver));
    }

    @Test
    public void theAppReceiverCountsScreenEventsToItsLimit() {
        BTPBroadcastReceiver receiver = new BTPBroadcastReceiver();
        for (int i = 1; i <= 5; i++) {
            // Checked before each call, so calls one to four must show no toast and only the fifth
            // shows one.
            assertNull(ShadowToast.getTextOfLatestToast());
            // Odd i sends screen off and even i screen on, so the five events run off, on, off,
            // on, off.
            receiver.onReceive(context, new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        }
        assertEquals("Yahooooooooo", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the distress screen as the home-screen shortcut does, GPS on or off, network off. */
    private DistressActivity fromShortcut(boolean gps) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS follows the argument while the network provider is always off, so a location can
        // come only from GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // ACTION_MAIN aimed at DistressActivity matches the intent the shortcut launches.
        Intent shortcut = new Intent(context, DistressActivity.class).setAction(Intent.ACTION_MAIN);
        return Robolectric.buildActivity(DistressActivity.class, shortcut).setup().get();
    }

    @Test
    public void countdownSendsTheSmsThenTheAddressWithAMapLinkAndTellsTheServer() throws Exception {
        StandIn.start();
        configured();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "MG Road, Bengaluru 560001");
        // ShadowPlaceGeocoder.near holds the addresses the geocoder shadow returns; @After empties
        // it again.
        ShadowPlaceGeocoder.near = Collections.singletonList(address);

        DistressActivity activity = fromShortcut(true);
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        // After 3 s of looper time the dialog reads "6 Seconds" and nothing is sent; 8 more
        // seconds, 11 in all, run the countdown out.
        idle(3);
        assertEquals("6 Seconds", shadowOf(countdown).getMessage().toString());
        Screen.save(activity, "distress-countdown");
        assertNull(sms().getLastSentMultipartTextMessageParams());

        idle(8);
        // the distress number first, then each contact: the last one sent is Ravi's
        ShadowSmsManager.TextMultipartParams initial = sms().getLastSentMultipartTextMessageParams();
        // trim() keeps spaces around the stored number from failing the match.
        assertEquals("9845000002", initial.getDestinationAddress().trim());
        String text = String.join("", initial.getParts());
        assertTrue(text, text.contains("Name: Asha Rao") && text.contains("Num: 9845012345") && text.contains("Msg: Help me"));

        // The second text waits for a GPS reading; fix() supplies one at 12.9756, 77.6066, and
        // those figures appear in the map link.
        fix();
        String second = String.join("", sms().getLastSentMultipartTextMessageParams().getParts());
        assertTrue(second, second.contains("Address: MG Road, Bengaluru 560001") && second.contains("maps.google.com/?q=12.9756,77.6066"));
        // The screen closes only once the location text has gone.
        assertTrue(activity.isFinishing());

        Screen.settle(1500);
        String record = StandIn.submissions();
        // The server record lists each contact followed by ", ", so the one contact gives "Ravi :
        // 9845000002, ".
        assertTrue(record, record.contains("\"kind\":\"distress message\",\"scheme\":\"https\"") && record.contains("\"name\":\"Asha Rao\"")
                && record.contains("\"lat\":\"12.9756\"") && record.contains("\"emergencyContacts\":\"Ravi : 9845000002, \""));
    }

    private void fix() {
        Location fix = new Location("gps");
        fix.setLatitude(12.9756);
        fix.setLongitude(77.6066);
        // Stamped with the current time, so the reading counts as new.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // idle(0) runs the location callbacks already queued on the main looper, without moving
        // the clock.
        idle(0);
    }

    @Test
    public void aFixWithNoAddressStillSendsTheMapLink() throws Exception {
        StandIn.start();
        configured();
        fromShortcut(true);
        // 11 s runs the countdown out, as in the test above.
        idle(11);
        fix();
        String second = String.join("", sms().getLastSentMultipartTextMessageParams().getParts());
        // near is empty here, so "Address: " has nothing after it, yet the map link is still sent.
        assertTrue(second, second.contains("Address: ") && second.contains("maps.google.com/?q=12.9756,77.6066"));
    }

    @Test
    public void withLocationOffOnlyThePoliceAreToldAndTheServerWithoutAFix() throws Exception {
        StandIn.start();
        configured();
        BTPPreferences.setInformDistressToEmergencyContacts(false);
        BTPPreferences.setUserName("Police Only");
        // GPS off and network off: no reading can arrive, so the screen must still finish and
        // report after the countdown.
        DistressActivity activity = fromShortcut(false);
        idle(11);
        // With contacts switched off, the last and only text goes to the distress number, 1091.
        assertEquals("1091", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(activity.isFinishing());
        Screen.settle(1500);
        assertTrue(StandIn.submissions().contains("\"name\":\"Police Only\""));
    }

    @Test
    public void cancelSendsNothing() {
        configured();
        DistressActivity activity = fromShortcut(true);
        // The negative button is the countdown's cancel. Idling 11 s afterwards shows that no SMS
        // is sent even once the countdown would have ended.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(11);
        assertEquals("Distress Message cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(sms().getLastSentMultipartTextMessageParams());
    }
}
