/*
 * Counts screen on and off broadcasts as power button presses and opens DistressActivity on a
 * burst of them, if a panic button is configured. wasScreenOn is static and follows the latest
 * screen state.
 */
package com.torrora.android.apps.fb.btp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.safety.DistressActivity;

public class ScreenOnOffReceiver extends BroadcastReceiver {

	public static boolean wasScreenOn = true;
	int countPowerOff = 0;
	int POWER_BUTTON_PRESS_LIMIT = 5;
	long POWER_BUTTON_PRESS_TIME_DURATION = 4000;
	long firstPowerButtonPressTime;

	@Override
	public void onReceive(Context context, Intent intent) {

		BTPPreferences.setSharedPreferences(PreferenceManager
				.getDefaultSharedPreferences(context));
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			wasScreenOn = false;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			wasScreenOn = true;
		}

		// A burst starts with the first broadcast after a reset, and the window is measured from
		// that first broadcast.
		if (countPowerOff == 0) {
			firstPowerButtonPressTime = System.currentTimeMillis();
		}

		long now = System.currentTimeMillis();
		long diff = now - firstPowerButtonPressTime;

		countPowerOff++;

		// Five broadcasts within 4000 ms of the first one trigger the panic button. A broadcast
		// after 4000 ms only resets the count, so the next broadcast starts a new window.
		if (diff > POWER_BUTTON_PRESS_TIME_DURATION) {
			countPowerOff = 0;
		} else if (countPowerOff >= POWER_BUTTON_PRESS_LIMIT) {

			countPowerOff = 0;

			if (BTPPreferences.isPanicButtonConfigured()) {
				Intent panicButtonIntent = new Intent(context,
						DistressActivity.class);
				panicButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				panicButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				context.startActivity(panicButtonIntent);
			}
		}
	}
}
