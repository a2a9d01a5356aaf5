/*
 * Schedules the single repeating wake-up alarm that broadcasts the ALARM_RINGING action to
 * BTPBroadcastReceiver. Its period depends on the alert preferences and on whether a
 * BTPWidgetProvider widget is on the home screen. setNextAlarm is the entry point: it reads
 * BTPPreferences, checks for a widget, and then either calls setRecurringAlarm with the chosen
 * interval or cancels the alarm. Scheduling and cancelling both go through getPendingIntent, so
 * they refer to the same broadcast. In peak-hour-only mode without a widget, the interval is
 * worked out from the AM and PM peak windows through DateUtil.
 */
package com.torrora.android.apps.fb.btp.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrora.android.apps.fb.btp.BTPBroadcastReceiver;
import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.Constants;
import com.torrora.android.apps.fb.btp.DateUtil;
import com.torrora.android.apps.fb.btp.widget.BTPWidgetProvider;

import java.util.Calendar;

public class AlertAlarmService {

	private static final String TAG = "AlarmServiceUtil";

	/**
	 * RTC_WAKEUP uses wall-clock time, so the first trigger is computed from the current Calendar
	 * time, and the device is woken when the alarm fires.
	 */
	public static void setRecurringAlarm(Context context, long checkFrequency) {
		Calendar updateTime = Calendar.getInstance();
		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The first alarm fires checkFrequency ms from now and repeats at that rate.
		alarms.setRepeating(AlarmManager.RTC_WAKEUP, updateTime
				.getTimeInMillis() + checkFrequency,
				checkFrequency, getPendingIntent(context));

	}

	public static void cancelReccurringAlarm(Context context) {
		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Cancelling works because getPendingIntent rebuilds an intent with the same receiver,
		// action and request code 0 as the one used when scheduling.
		alarms.cancel(getPendingIntent(context));
	}

	/**
	 * Shared by set and cancel; FLAG_CANCEL_CURRENT discards any existing PendingIntent for this
	 * intent before a new one is created.
	 */
	private static PendingIntent getPendingIntent(Context context) {

		Intent intent = new Intent(context, BTPBroadcastReceiver.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.torrora.android.apps.fb.btp.ALARM_RINGING");
		return PendingIntent.getBroadcast(context,
				0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * With alerts on and peak-only off, the alert interval is used. Peak-only with a widget uses
	 * the widget interval, and peak-only without a widget waits for the next peak window. With
	 * alerts off, the alarm runs only to refresh a widget and is cancelled when there is none.
	 */
	public static void setNextAlarm(Context context) {
		if (BTPPreferences.showAlerts()) {

			if (is24HrAlertEnabled()) {
				setRecurringAlarm(context, Constants.ALERT_CHECK_FREQUENCY);
				Log.d(TAG, "setNextAlarm - 24 hr alert service");
			} else if (BTPPreferences.showOnlyPeakHourAlerts()) {
				if (isWidgetAdded(context)) {
					setRecurringAlarm(context, Constants.WIDGET_CHECK_FREQUENCY);
					Log.d(TAG,
							"setNextAlarm - peak alerts and widget refreshing");
				} else {
					setRecurringAlarm(context, getTimeToNextPeakHourAlert());
					Log.d(TAG, "setNextAlarm - Only peak hour alerts");
				}
			}
		} else {
			if (!isWidgetAdded(context)) {
				Log.d(TAG, "setNextAlarm - No need to start the alarm");
				cancelReccurringAlarm(context);
			} else {
				Log.d(TAG, "setNextAlarm - No alerts only widget refreshing");
				setRecurringAlarm(context, Constants.WIDGET_CHECK_FREQUENCY);
			}
		}
	}

	/**
	 * True when the widget manager reports at least one BTPWidgetProvider instance; a null or
	 * empty id array counts as none.
	 */
	private static boolean isWidgetAdded(Context context) {
		boolean isWidgetAdded = false;
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		ComponentName thisWidget = new ComponentName(context,
				BTPWidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			Log.d(TAG,
					"isWidgetAdded - atleast one or more widget added");
			isWidgetAdded = true;
		}
		return isWidgetAdded;
	}

	private static boolean is24HrAlertEnabled() {
		if (BTPPreferences.showAlerts()
				&& !BTPPreferences.showOnlyPeakHourAlerts()) {
			return true;
		}
		return false;
	}

	/**
	 * Inside the AM or PM peak window this returns the alert interval; outside both, it returns
	 * the delay until the next window starts. Because setRecurringAlarm repeats at the value it is
	 * given, that delay also becomes the repeat period.
	 */
	private static long getTimeToNextPeakHourAlert() {

		long millisToTrigger = Constants.ALERT_CHECK_FREQUENCY;

		if (DateUtil.isCurrTimeBetween(BTPPreferences.getPeakHourAMStartTime(),
				BTPPreferences.getPeakHourAMEndtTime())) {
			Log.d(TAG, "Curr Time is between AM peak hours");
			millisToTrigger = Constants.ALERT_CHECK_FREQUENCY;
		} else if (DateUtil.isCurrTimeBetween(
				BTPPreferences.getPeakHourPMStartTime(),
				BTPPreferences.getPeakHourPMEndTime())) {
			Log.d(TAG, "Curr Time is between PM peak hours");
			millisToTrigger = Constants.ALERT_CHECK_FREQUENCY;
		} else {
			millisToTrigger = getTimeToNextNearestPeakHourAlert();
		}
		return millisToTrigger;
	}

	private static long getTimeToNextNearestPeakHourAlert() {
		// This default is what is returned if any DateUtil or preference call in the try block
		// throws.
		long millisToTrigger = Constants.ALERT_CHECK_FREQUENCY;
		try {
			// After the PM end it waits for tomorrow's AM start, before the AM start for today's,
			// and in between it targets today's PM start.
			if (DateUtil.isCurrTimeAfter(BTPPreferences.getPeakHourPMEndTime())) {
				millisToTrigger = DateUtil
						.getNextDayTimeToInMilliSec(BTPPreferences
								.getPeakHourAMStartTime());
			} else if (!DateUtil.isCurrTimeAfter(BTPPreferences.getPeakHourAMStartTime())) {
				millisToTrigger = DateUtil.getTimeToInMilliSec(BTPPreferences
						.getPeakHourAMStartTime());
			} else {
				millisToTrigger = DateUtil.getTimeToInMilliSec(BTPPreferences
						.getPeakHourPMStartTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return millisToTrigger;
	}
}
