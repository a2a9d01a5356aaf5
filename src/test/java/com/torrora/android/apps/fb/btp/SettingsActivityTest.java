/*
 * Drives the settings screen in Robolectric. A committed user name must show as its preference's
 * summary. A morning peak start time chosen in the TimePreference dialog must be stored in the
 * default shared preferences as two-digit hour and minute, shown as that preference's summary, and
 * leave exactly one scheduled alarm. The test finds the preference's list row, clicks it, and then
 * finds the TimePicker by searching the dialog window's view tree.
 */
package com.torrora.android.apps.fb.btp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: the settings screen, its TimePreference dialog, summaries and the alarm set again. */
@RunWith(BTPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsActivityTest {

    @Test
    public void peakTimeChosenInTheDialogIsStoredAsHourMinuteAndShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The name is committed before the activity is built, so the summary read at creation
        // already has it.
        prefs.edit().putString("pref_user_name", "Asha Rao").commit();
        BTPPreferences.setSharedPreferences(prefs); // as the main screen, which opens the settings, does
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settling 100 ms runs the main looper's posted work before any summary is read.
        Screen.settle(100);
        assertEquals("Asha Rao", activity.findPreference("pref_user_name").getSummary());

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        int row = 0;
        // Compares the adapter item to the preference object itself, by identity, stepping one
        // list position at a time.
        while (list.getItemAtPosition(row) != activity.findPreference("peakHour_AM_start_time")) {
            row++;
        }
        // ListView children cover only the visible rows, so the child index is the position minus
        // the first visible one; with no scrolling, position 3 is child 3.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = picker(dialog.getWindow().getDecorView());
        // Before anything is chosen, the picker must open at hour 7.
        assertEquals(7, (int) picker.getCurrentHour());
        picker.setCurrentHour(8);
        picker.setCurrentMinute(5);
        // The positive button commits the choice, and the settle that follows lets the stored
        // value, the summary and the alarm catch up.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(100);

        // Hour 8 and minute 5 are each padded to two digits, which gives "08:05".
        assertEquals("08:05", prefs.getString("peakHour_AM_start_time", null));
        assertEquals("08:05", activity.findPreference("peakHour_AM_start_time").getSummary());
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // Writes target/settings.png, which relies on the class's NATIVE graphics mode.
        Screen.save(activity, "settings");
    }

    /**
     * Depth-first search that returns the first TimePicker found, or null if there is none; the
     * loop condition checks for ViewGroup on each pass, so leaf views fall straight through to
     * null.
     */
    private static TimePicker picker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
