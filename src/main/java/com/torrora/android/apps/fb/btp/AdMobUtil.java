/*
 * Builds the AdMob ad request: a plain request normally, or with debug set, one that registers the
 * emulator and two fixed device ids as test devices.
 */
package com.torrora.android.apps.fb.btp;

import com.google.android.gms.ads.AdRequest;

public class AdMobUtil {

    public static AdRequest getAdRequest(boolean debug){
        return debug ? getTestAdRequest() : new AdRequest.Builder().build();
    }

    private static AdRequest getTestAdRequest() {
        AdRequest request = new AdRequest
                .Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("4E0508CC10E77634A91068AC74C1758D")
                .addTestDevice("038D04B216B73B2E49D7FECE0BE86748")
                .build();
        return request;
    }

}
