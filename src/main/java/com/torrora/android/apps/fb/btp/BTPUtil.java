/*
 * Reports whether Google Play services is usable on this device, returning true only when the
 * availability check gives ConnectionResult.SUCCESS.
 */
package com.torrora.android.apps.fb.btp;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class BTPUtil
{
   public static boolean googlePlayservicesConnected(Context context)
   {
      boolean connected = false;
      int resultCode = GooglePlayServicesUtil
            .isGooglePlayServicesAvailable(context);

      if (resultCode == ConnectionResult.SUCCESS)
      {
         connected = true;
      }
      return connected;
   }
}
