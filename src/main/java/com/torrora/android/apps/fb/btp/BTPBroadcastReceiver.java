/*
 * Dispatches the app's broadcasts. The alert alarm starts BTPAlertService and schedules the next
 * alarm, and the fine check alarm starts FineCheckService. Boot re-registers both alarms and may
 * start PanicButtonService, and screen on/off events are counted to detect rapid power button
 * presses.
 */
package com.torrora.android.apps.fb.btp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.torrora.android.apps.fb.btp.alarms.AlertAlarmService;
import com.torrora.android.apps.fb.btp.alarms.FineCheckAlarmService;
import com.torrora.android.apps.fb.btp.services.FineCheckService;
import com.torrora.android.apps.fb.btp.services.PanicButtonService;

public class BTPBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "BTPBroadcastReceiver";
	
	/**
	 * countPowerOff and firstPowerButtonPressTime carry the press count and the window start
	 * between onReceive calls on this receiver instance.
	 */
	int countPowerOff = 0;
	int POWER_BUTTON_PRESS_LIMIT = 5;
	long firstPowerButtonPressTime;
	long POWER_BUTTON_PRESS_TIME_DURATION = 5000;//5 seconds
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Preferences must be set before the boot branch reads the panic button settings.
		BTPPreferences.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        if (intent.getAction().equals("com.torrora.android.apps.fb.btp.ALARM_RINGING")) {
            Intent alertService = new Intent(context, BTPAlertService.class);
            context.startService(alertService);
            
            // The next alert alarm is scheduled from each ring, which keeps the alerts repeating.
            AlertAlarmService.setNextAlarm(context);
        } else if (intent.getAction().equals("com.torrora.android.apps.fb.btp.FINE_CHECK_ALARM_RINGING")) {
      	    Intent fineCheckService = new Intent(context, FineCheckService.class);
     	    context.startService(fineCheckService);  
       	    
         } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
               // Android clears registered alarms on reboot, so both are set again here.
               AlertAlarmService.setNextAlarm(context);
               FineCheckAlarmService.setRecurringAlarm(context);
               
               //Start the panic button service if required
               if (BTPPreferences.isPanicButtonConfigured() && BTPPreferences.isPowerButtonPressSendDistress()) {
                   // The service starts only when a panic button is configured and power button
                   // presses are set to send a distress signal.
                   Intent pbService = new Intent(context, PanicButtonService.class);
                   context.startService(pbService); 
               }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        	//screen on/off events stand in for power button presses
        	if (countPowerOff == 0) { //First time
        		firstPowerButtonPressTime = System.currentTimeMillis();
        	} 
        	
        	// Events at 0, 1, 2, 3 and 4 s reach a count of 5 within 4000 ms, which shows the
        	// toast and resets the count. If the gap from the first event exceeds 5000 ms, the
        	// count drops to 0 instead, and the next event starts a new window.
        	long now = System.currentTimeMillis();
        	long diff = now - firstPowerButtonPressTime;
        	countPowerOff++;
        	if (diff > POWER_BUTTON_PRESS_TIME_DURATION) {
        		countPowerOff = 0;
        	} else {
        		//limit reached within the time window
        		if (countPowerOff >= POWER_BUTTON_PRESS_LIMIT) {
        			Toast.makeText(context, "Yahooooooooo", Toast.LENGTH_LONG).show();
        			countPowerOff = 0;
        		}
        	}        	
        }
    }

}
