/*
 * Schedules or cancels a single repeating RTC wake-up alarm that broadcasts an ALARM_RINGING
 * action to BTPBroadcastReceiver. setNextAlaram is the entry point: it reads the alert preferences
 * and checks whether any BTPWidgetProvider widget is placed, then either picks a period and calls
 * setRecurringAlarm or calls cancelReccurringAlarm. Both paths build the same PendingIntent, so a
 * cancel matches the alarm set earlier.
 */
package com.torrora.android.apps.fb.btp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrora.android.apps.fb.btp.widget.BTPWidgetProvider;

import java.util.Calendar;

public class AlaramServiceUtil {

    private static final String TAG = "AlaramServiceUtil";

    /**
     * checkNexAlarmInMS serves as both the delay to the first fire and the repeat period. A
     * three-hour gap to the next peak start therefore also repeats every three hours.
     */
    public static void setRecurringAlarm(Context context, long checkNexAlarmInMS){
        Calendar updateTime = Calendar.getInstance();
        AlarmManager alarms = ( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);
        // The first fire is now plus the given delay, and it repeats at that rate.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis() + checkNexAlarmInMS, checkNexAlarmInMS, getPendingIntent(context));
    }

    /**
     * Cancelling works only because getPendingIntent rebuilds an intent with the same component,
     * action and request code as the one scheduled.
     */
    public static void cancelReccurringAlarm(Context context){
        AlarmManager alarms = ( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(getPendingIntent(context));
    }

    /**
     * Request code 0 and the fixed action keep the intent identical on every call.
     * FLAG_CANCEL_CURRENT drops any earlier PendingIntent before a new one is created.
     */
    private static PendingIntent getPendingIntent(Context context){
        Intent alarmIntent = new Intent(context, BTPBroadcastReceiver.class);
        alarmIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        alarmIntent.setAction("com.torrora.android.apps.fb.btp.ALARM_RINGING");
        return PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Alerts without peak-only use ALERT_CHECK_FREQUENCY. Peak-only uses WIDGET_CHECK_FREQUENCY if
     * a widget exists, else the time to the next peak. With alerts off, a widget keeps
     * WIDGET_CHECK_FREQUENCY and no widget cancels.
     */
    public static void setNextAlaram(Context context){
       if(BTPPreferences.showAlerts()){
           if(is24HrAlertEnabled()){
               setRecurringAlarm(context, Constants.ALERT_CHECK_FREQUENCY);
               Log.d(TAG, "setNextAlaram - 24 hr alert service");
           }else if(BTPPreferences.showOnlyPeakHourAlerts()){
               // With a widget present, its refresh rate drives the alarm instead of the peak-hour
               // schedule.
               if(isWidgetAdded(context)) {
                   setRecurringAlarm(context, Constants.WIDGET_CHECK_FREQUENCY);
                   Log.d(TAG, "setNextAlaram - peak alerts and widget refreshing");
               }else{
                   setRecurringAlarm(context, getTimeToNextPeakHourAlert());
                   Log.d(TAG, "setNextAlaram - Only peak hour alerts");
               }
           }
       }
        else if(!isWidgetAdded(context)){
           Log.d(TAG, "setNextAlaram - No need to start the alaram");
            cancelReccurringAlarm(context);
       }else{
           Log.d(TAG, "setNextAlaram - No alerts only widget refreshing");
           setRecurringAlarm(context, Constants.WIDGET_CHECK_FREQUENCY);
       }
    }

    /**
     * A null or empty id array counts as no widget. One or more placed instances make the result
     * true.
     */
    private static boolean isWidgetAdded(Context context){
        boolean isWidgetAdded = false;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, BTPWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if(allWidgetIds != null && allWidgetIds.length > 0){
            Log.d(TAG, "isWidgetAdded - atleast one or more widget added");
            isWidgetAdded = true;
        }
        return isWidgetAdded;
    }

    private static boolean is24HrAlertEnabled(){
        return BTPPreferences.showAlerts() && !BTPPreferences.showOnlyPeakHourAlerts();
    }

    /**
     * The AM window is tested before the PM window. Inside either window the check runs at
     * ALERT_CHECK_FREQUENCY, and outside both the result is the gap to the next window start.
     */
    private static long getTimeToNextPeakHourAlert(){
        long next = 0;
        if(DateUtil.isCurrTimeBetween(BTPPreferences.getPeakHourAMStartTime(), BTPPreferences.getPeakHourAMEndtTime())){
            Log.d(TAG, "Curr Time is between AM peak hours");
            next = Constants.ALERT_CHECK_FREQUENCY;
        }else if(DateUtil.isCurrTimeBetween(BTPPreferences.getPeakHourPMStartTime(), BTPPreferences.getPeakHourPMEndTime())){
            Log.d(TAG, "Curr Time is between PM peak hours");
            next = Constants.ALERT_CHECK_FREQUENCY;
        }else{
            next = getTimeToNextNearestPeakHourAlert();
        }
        return next;
    }

    private static long getTimeToNextNearestPeakHourAlert(){
        long next = 0;
        try{
            // After PM end the target is the next day's AM start, before AM start today's, otherwise the PM start.
            if(DateUtil.isCurrTimeAfter(BTPPreferences.getPeakHourPMEndTime())){
                next = DateUtil.getNextDayTimeToInMilliSec(BTPPreferences.getPeakHourAMStartTime());
            }else if(!DateUtil.isCurrTimeAfter(BTPPreferences.getPeakHourAMStartTime())){
                next = DateUtil.getTimeToInMilliSec(BTPPreferences.getPeakHourAMStartTime());
            }else{
                next = DateUtil.getTimeToInMilliSec(BTPPreferences.getPeakHourPMStartTime());
            }
        }catch (Exception e){
            e.printStackTrace();
            next = Constants.ALERT_CHECK_FREQUENCY;
        }

        return next;
    }
}
