/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts the FINE_CHECK_ALARM_RINGING
 * action to BTPBroadcastReceiver. It fires first after FINE_INITIAL_CHECK ms and then every
 * FINE_CHECK_FREQUENCY ms. Its action differs from the alert alarm's, so the two PendingIntents
 * stay distinct even though they share the receiver and request code 0, and each can be cancelled
 * without touching the other.
 */
package com.torrora.android.apps.fb.btp.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torrora.android.apps.fb.btp.BTPBroadcastReceiver;
import com.torrora.android.apps.fb.btp.Constants;

import java.util.Calendar;

public class FineCheckAlarmService {

	private static final String TAG = "FineCheckAlarmService";

	public static void setRecurringAlarm(Context context) {
		Calendar updateTime = Calendar.getInstance();
		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		alarms.setRepeating(AlarmManager.RTC_WAKEUP, updateTime
				.getTimeInMillis() + Constants.FINE_INITIAL_CHECK,
				Constants.FINE_CHECK_FREQUENCY, getPendingIntent(context));

	}

	public static void cancelReccurringAlarm(Context context) {
		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// This matches the scheduled alarm because getPendingIntent rebuilds an identical intent.
		alarms.cancel(getPendingIntent(context));
	}

	private static PendingIntent getPendingIntent(Context context) {

		Intent intent = new Intent(context, BTPBroadcastReceiver.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.torrora.android.apps.fb.btp.FINE_CHECK_ALARM_RINGING");
		return PendingIntent.getBroadcast(context,
				0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

}
