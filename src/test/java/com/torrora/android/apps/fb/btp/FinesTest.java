/*
 * Exercises the fine lookup screens against the server's fines data. typed() opens
 * FindFinesActivity and fills either the four new-number fields or, with the old-number box
 * ticked, the two old ones. tap() clicks buttons by their label text, and the count label and list
 * are then checked. A lookup saves the number once through FineTrackerDao and schedules the
 * FINE_CHECK alarm. fineCheck() fires that alarm and builds the FineCheckService the receiver
 * starts, so notifications can be compared across repeated runs.
 */
package com.torrora.android.apps.fb.btp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.fines.FindFinesActivity;
import com.torrora.android.apps.fb.btp.fines.FineTrackerActivity;
import com.torrora.android.apps.fb.btp.provider.FineTrackerDao;
import com.torrora.android.apps.fb.btp.services.FineCheckService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Jobs 5-7: find fines, saved numbers, the background fine check, against the stand-in's fines.json. */
@RunWith(BTPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FinesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every test needs the server, since each lookup calls it.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        MainActivityV2Test.notExpired();
    }

    /** Opens Find Fines and types the new (4 parts) or old (2 parts, box ticked) number. */
    private static FindFinesActivity typed(String... parts) {
        FindFinesActivity a = Robolectric.buildActivity(FindFinesActivity.class).setup().get();
        // Two parts select the old-number form and any other count the new one; three parts would
        // fill only three new fields.
        boolean old = parts.length == 2;
        int[] ids = old ? new int[]{R.id.txt_ff_old_num1, R.id.txt_ff_old_num2}
                : new int[]{R.id.txt_ff_no_1, R.id.txt_ff_no_2, R.id.txt_ff_no_3, R.id.txt_ff_no_4};
        // Ticking first switches the form to the old-number fields the loop fills.
        if (old) {
            a.findViewById(R.id.chk_ff_old_num).performClick();
        }
        for (int i = 0; i < parts.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(parts[i]);
        }
        // Done after filling, so the shadow reports the field that ends up focused.
        focused(a);
        return a;
    }

    /** Android's getCurrentFocus is the window's focused field; Robolectric's answers only what is set. */
    private static void focused(Activity a) {
        shadowOf(a).setCurrentFocus(a.getWindow().getCurrentFocus());
    }

    /**
     * Clicks only Buttons whose text equals the label, so a non-button view with the same text is
     * never clicked.
     */
    private static void tap(Activity a, int label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button) {
                v.performClick();
            }
        }
    }

    private static String total(Activity a) {
        return ((TextView) a.findViewById(R.id.txt_ff_count)).getText().toString();
    }

    @Test
    public void lookupListsFinesWithRedTotalAndStoresTheNumberOnce() throws Exception {
        FindFinesActivity a = typed("KA", "01", "AB", "1234");
        tap(a, R.string.action_find_fines);
        Screen.settle(1500);

        // Three fines totalling 2000 make the label red.
        assertEquals("Total of 3 violation(s) of worth Rs 2000", total(a));
        assertEquals(a.getResources().getColor(R.color.violation_red), ((TextView) a.findViewById(R.id.txt_ff_count)).getCurrentTextColor());
        String text = Screen.visibleText(a.getWindow().getDecorView());
        // Each fine shows its reason, amount, number, time and notice number, one per line.
        assertTrue(text, text.contains("Riding without helmet\nFine (Rs):\n500\nKA01AB1234\n21-11-2025 09:05\nNotice no:\n40260042"));
        assertEquals(3, ((ListView) a.findViewById(R.id.list)).getCount());
        Screen.save(a, "fines-lookup");

        // A second lookup of the same number must not add a second saved row.
        tap(a, R.string.action_find_fines);
        Screen.settle(1500);
        assertEquals(1, new FineTrackerDao(a).getAllFineTrackerObjs().size());
        // The lookup schedules the fine-check alarm, recognised by its intent action.
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        assertEquals("com.torrora.android.apps.fb.btp.FINE_CHECK_ALARM_RINGING",
                shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void numberWithoutFinesEmptyPartAndNoNetwork() throws Exception {
        // The server has no fines for this number.
        FindFinesActivity a = typed("KA", "01", "ZZ", "9999");
        tap(a, R.string.action_find_fines);
        Screen.settle(1500);
        assertEquals("No violations found", total(a));
        assertEquals(0, ((ListView) a.findViewById(R.id.list)).getCount());
        Screen.save(a, "fines-none");

        ((EditText) a.findViewById(R.id.txt_ff_no_4)).setText("");
        tap(a, R.string.action_find_fines);
        assertEquals("Vehicle No is invalid", ShadowToast.getTextOfLatestToast());
        assertEquals("No violations found", total(a));

        // With no active network the count label shows the connection message instead.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) a.findViewById(R.id.txt_ff_no_4)).setText("9999");
        tap(a, R.string.action_find_fines);
        assertEquals(a.getString(R.string.connection_unavialable), total(a));
    }

    @Test
    public void savedNumbersNewestFirstDeleteAndTapFetchesFines() throws Exception {
        // Two parts take the old-number path.
        FindFinesActivity a = typed("MYE", "4321");
        // Saving asks for remarks in a dialog and confirms with a toast once the positive button
        // is pressed.
        tap(a, R.string.save);
        AlertDialog remarks = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(remarks).getView()).setText("old scooter");
        remarks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle(0);
        assertEquals("Vehicle number saved successfully", ShadowToast.getTextOfLatestToast());
        // The short sleep gives the next saved number a later timestamp, so the newest-first order
        // is stable.
        Thread.sleep(10);
        // A lookup also saves the number, which makes two saved rows.
        FindFinesActivity b = typed("KA", "05", "MN", "4321");
        tap(b, R.string.action_find_fines);
        Screen.settle(1000);

        // The Saved button only records an intent; the tracker screen is built from it.
        tap(b, R.string.saved);
        Intent show = shadowOf(b).getNextStartedActivity();
        FineTrackerActivity t = Robolectric.buildActivity(FineTrackerActivity.class, show).setup().get();
        Screen.settle(1000);
        String text = Screen.visibleText(t.getWindow().getDecorView());
        // Newest first: the looked-up number with its date, then the old number with its remarks.
        assertTrue(text, text.matches("(?s)KA-05-MN-4321\n\\d\\d-\\w{3}-\\d{4} .*\nMYE-4321\n.*\nold scooter\n.*"));
        Screen.save(t, "fines-saved");

        ListView list = (ListView) t.findViewById(android.R.id.list);
        // Deleting the top row removes it from both the list and the database.
        list.getChildAt(0).findViewById(R.id.img_ftl_delete).performClick();
        Screen.settle(1000);
        assertEquals(1, list.getCount());
        assertEquals(1, new FineTrackerDao(t).getAllFineTrackerObjs().size());

        // Tapping the remaining row opens Find Fines for it. Focus is copied after create() and
        // before start() and resume(), the same point at which typed() copies it.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ActivityController<FindFinesActivity> fines =
                Robolectric.buildActivity(FindFinesActivity.class, shadowOf(t).getNextStartedActivity()).create();
        focused(fines.get());
        fines.start().resume().visible();
        Screen.settle(1500);
        // The old number has one fine of 500.
        assertEquals("Total of 1 violation(s) of worth Rs 500", total(fines.get()));
    }

    /** Fires the fine-check alarm as Android would and runs the service the receiver starts. */
    private void fineCheck() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // fireAlarm delivers the alarm's intent to the receiver, which is expected to start
        // FineCheckService.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        Screen.settle(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FineCheckService.class.getName(), started.getComponent().getClassName());
        // Only create() is called, then the settle gives the check time to reach the server.
        Robolectric.buildService(FineCheckService.class, started).create();
        Screen.settle(1500);
    }

    @Test
    public void fineCheckNotifiesOnceForANewNoticeAndTapOpensTheFines() throws Exception {
        FindFinesActivity a = typed("KA", "01", "AB", "1234");
        tap(a, R.string.action_find_fines);
        Screen.settle(1000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        fineCheck();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification ID equals the notice number shown in the lookup list.
        Notification n = shadowOf(nm).getNotification(40260042);
        assertEquals("Violations Found", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.tickerText.toString(), n.tickerText.toString().contains("KA01AB1234. \nTotal amount due is Rs 2000."));

        // A second check with no new notice posts nothing, so the last notified notice is
        // remembered.
        nm.cancelAll();
        fineCheck();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // Storing a different notice number under pref_fine_alert_<number> makes the current
        // notice count as new, so the third check notifies again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_fine_alert_KA01AB1234", "40235510").commit();
        fineCheck();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // The notification's content intent opens Find Fines for the number with all three fines.
        ActivityController<FindFinesActivity> fines =
                Robolectric.buildActivity(FindFinesActivity.class, shadowOf(n.contentIntent).getSavedIntent()).create();
        focused(fines.get());
        fines.start().resume().visible();
        Screen.settle(1500);
        assertEquals("Total of 3 violation(s) of worth Rs 2000", total(fines.get()));
    }
}
