package com.torrora.android.apps.fb.btp;

import android.app.Application;
import android.util.Log;

/**
 * The application. Screen views are recorded in the log, as the app ships no analytics package.
 */
public class BTPApplication extends Application {

	private static final String TAG = "BTPApplication";

	public static void sendAppTracker(Application application, String screen) {
		Log.i(TAG, "Screen view: " + screen);
	}
}
