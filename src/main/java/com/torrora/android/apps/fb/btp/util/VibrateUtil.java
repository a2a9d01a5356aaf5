/*
 * Wraps the Vibrator system service. Each public method first checks through canVibrate that the
 * device has a vibrator, then vibrates for 500, 1000 or 2000 ms, or plays a caller-supplied
 * pattern once.
 */
package com.torrora.android.apps.fb.btp.util;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class VibrateUtil {
private Context mContext;

	public VibrateUtil(Context c){
		mContext = c;
	}
	
	private boolean canVibrate(){
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
        	Log.v("Can Vibrate", "YES");
        	return true;
        }else{
        	Log.v("Can Vibrate", "NO");
        	return false;
        }
	}
	
	/*
	 * primitive vibrate function
	 */
	public void vibrateShort(){
		// On a device without a vibrator, this and the other methods do nothing apart from
		// logging.
		if(canVibrate())
			((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
	}
	public void vibrateLong(){
		if(canVibrate())
			((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
	}
	public void vibrateExtraLong(){
		if(canVibrate())
			((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2000);
	}
	
	/****
	 * 
	 * @param pattern long array of vibrate pattern 
	 */
	public void vibrateCustomPattern(long[] pattern){
		// With repeat index -1, the pattern plays once. Its values alternate off and on durations
		// in milliseconds, starting with a wait.
		if(canVibrate())
        ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
	}
}
