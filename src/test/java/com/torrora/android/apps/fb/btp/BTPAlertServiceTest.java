/*
 * Checks the traffic-alert path end to end. A post is published through the server, the
 * ALARM_RINGING alarm is fired, and the BTPAlertService it starts is built with its looper idled.
 * The posted notification and the home-screen widget are then inspected. The alert tests call
 * openAppOnce first so a session exists; alarms are found among the scheduled ones by their intent
 * action. Other tests cover the peak-hour window, the mute and off settings, boot handling, and
 * how far ahead the next alarm is set.
 */
package com.torrora.android.apps.fb.btp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.alarms.AlertAlarmService;
import com.torrora.android.apps.fb.btp.services.PanicButtonService;
import com.torrora.android.apps.fb.btp.widget.BTPWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Job 8: alert alarm → BTPBroadcastReceiver → BTPAlertService (notification, widget); boot completed. */
@RunWith(BTPTestRunner.class)
public class BTPAlertServiceTest {

    /**
     * JUnit builds a new instance per test, so these handles are fetched afresh for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void freshAlertPostGivesOneTrafficUpdateAndTheWidgetShowsIt() throws Exception {
        openAppOnce();
        // Peak-hour limiting is off here; the peak test leaves it on and gets no notification
        // outside the window.
        prefs.edit().putBoolean("pref_peakHourAlerts", false).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // A widget must exist for the service to have one to update; its view is read back by this
        // id.
        int widget = shadowOf(widgets).createWidget(BTPWidgetProvider.class, R.layout.appwidget);
        publish("Traffic jam at Silk Board junction");

        ringAlertAlarm();
        // The notification is looked up by its fixed traffic-update ID.
        Notification n = shadowOf(notifications).getNotification(Constants.ID_NOTIFY_TRAFFIC_UPDATE);
        assertEquals("Traffic Update", n.extras.getString(Notification.EXTRA_TITLE));
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Traffic jam at Silk Board junction\n"));
        assertFalse(text, text.contains("Bellary Road")); // matches, but 45 minutes old
        // Sound is present because mute is off; the peak test shows it null once mute is on.
        assertNotNull(n.sound);

        View view = shadowOf(widgets).getViewFor(widget);
        TextView content = (TextView) view.findViewById(R.id.txt_widget_content);
        assertEquals("Traffic jam at Silk Board junction", content.getText().toString());
        // A fresh alert is drawn in the yellow widget colour.
        assertEquals(app.getResources().getColor(R.color.widget_text_yellow), content.getCurrentTextColor());
        assertTrue(((TextView) view.findViewById(R.id.txt_widget_time)).getText().toString().startsWith("Time: "));
        // Tapping the widget text starts MainActivity.
        content.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the next check: a post that matches no pattern, and the one already shown, give nothing
        notifications.cancelAll();
        // This post matches no alert pattern, and the earlier one was already notified, so the
        // second ring posts nothing.
        publish("Vehicle breakdown on Bellary Road, move slowly");
        ringAlertAlarm();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void peakHourRuleMuteAndAlertsOff() throws Exception {
        openAppOnce();
        // With every bound at 00:00 neither window contains any time, so the post is held back.
        prefs.edit().putString("peakHour_AM_start_time", "00:00").putString("peakHour_AM_end_time", "00:00")
                .putString("peakHour_PM_start_time", "00:00").putString("peakHour_PM_end_time", "00:00").commit();
        publish("Traffic slow at Hebbal flyover");
        ringAlertAlarm();
        assertEquals(0, shadowOf(notifications).size()); // outside peak hours

        // Stretching the morning end to 23:59 puts nearly any time inside, and mute clears both
        // the sound and the defaults.
        prefs.edit().putString("peakHour_AM_end_time", "23:59").putBoolean("pref_muteAlertSound", true).commit();
        ringAlertAlarm();
        Notification n = shadowOf(notifications).getNotification(Constants.ID_NOTIFY_TRAFFIC_UPDATE);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Traffic slow at Hebbal flyover"));
        assertNull(n.sound);
        assertEquals(0, n.defaults);

        notifications.cancelAll();
        // With alerts off the ring posts nothing, and the service cancels the alert alarm itself.
        prefs.edit().putBoolean("pref_turnOffBTPAlerts", true).commit();
        publish("Traffic diverted at Mekhri circle");
        ringAlertAlarm();
        assertEquals(0, shadowOf(notifications).size());
        assertNull("no widget: the alarm is cancelled", alertAlarm());
    }

    @Test
    public void bootCompletedSetsBothAlarmsAndStartsThePanicService() throws Exception {
        // Both distress flags are on, which the test expects to make boot start
        // PanicButtonService.
        prefs.edit().putBoolean("pref_distress_panic_button_configured", true)
                .putBoolean("pref_distress_power_button_press_to_send", true).commit();
        // setPackage makes the broadcast explicit to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Screen.settle(100);

        assertNotNull(alertAlarm());
        // Two alarms in total: the alert alarm and one other.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(PanicButtonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void peakOnlyAlarmWaitsForTheMorningWindowAndAWidgetRepeatsAtItsRate() {
        TimeZone zone = TimeZone.getDefault();
        // Milliseconds since UTC midnight.
        long now = System.currentTimeMillis() % (24 * 3600 * 1000L);
        // the phone's clock reads 05:00, two hours before the morning window (07:00-11:00)
        TimeZone.setDefault(new SimpleTimeZone((int) (5 * 3600 * 1000L - now), "05:00"));
        // The default zone is JVM-wide, so finally restores it for later tests.
        try {
            // setNextAlarm reads BTPPreferences, and no activity has set it up in this test.
            BTPPreferences.setSharedPreferences(prefs);
            AlertAlarmService.setNextAlarm(app);
            ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            // From 05:00 the morning window opens in 120 minutes; rounding absorbs the
            // milliseconds spent since now was taken.
            assertEquals(2 * 60, Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 60000.0));

            // With alerts off but a widget present, an alarm repeating at the widget rate is still
            // expected.
            prefs.edit().putBoolean("pref_turnOffBTPAlerts", true).commit();
            shadowOf(AppWidgetManager.getInstance(app)).createWidget(BTPWidgetProvider.class, R.layout.appwidget);
            AlertAlarmService.setNextAlarm(app);
            assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.interval == Constants.WIDGET_CHECK_FREQUENCY));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The user opens the app once: it gets the token from the server and opens (and caches) the session. */
    private void openAppOnce() throws Exception {
        StandIn.start();
        MainActivityV2Test.notExpired();
        Robolectric.buildActivity(MainActivityV2.class).setup();
        Screen.settle(2500);
    }

    /**
     * Finds the alert alarm by its saved intent action, or returns null when none is scheduled.
     */
    private PendingIntent alertAlarm() {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("com.torrora.android.apps.fb.btp.ALARM_RINGING".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    /** The alert alarm goes off; the receiver starts BTPAlertService, which runs on its worker thread. */
    private void ringAlertAlarm() throws Exception {
        // Robolectric only records the service start made by the receiver, so the service is built
        // here from that intent.
        alertAlarm().send();
        Screen.settle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BTPAlertService.class.getName(), started.getComponent().getClassName());
        BTPAlertService service = Robolectric.buildService(BTPAlertService.class, started).create().startCommand(0, 1).get();
        // The queued command runs only when the service's own looper, read from field
        // mServiceLooper, is idled.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        Screen.settle(300);
    }

    /** A tester publishes fresh traffic news on the page, as the README shows. */
    private static void publish(String message) throws Exception {
        // The token comes back as access_token=<value>, and the prefix is stripped before use.
        String token;
        try (InputStream in = new URL("http://api.example/fbAccess?reqType=GET_FB_ACCESS_TOKEN").openStream()) {
            token = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().replace("access_token=", "");
        }
        // The form body carries the token and the URL-encoded message, and a 200 reply is required
        // before the test goes on.
        HttpURLConnection post = (HttpURLConnection) new URL("https://graph.facebook.com/147207215344994/feed").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("access_token=" + token + "&message=" + URLEncoder.encode(message, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }
}
