/*
 * Home-screen widget provider whose update callback only writes a debug log entry and pushes no
 * views to the given widget ids.
 */
package com.torrora.android.apps.fb.btp.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;

public class BTPWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "BTPWidgetProvider";
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d(TAG, "Entering onUpdate");
    }


}
