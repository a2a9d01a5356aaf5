/*
 * Supplies fixed advisory texts for the widget one per call in rotation, keeping the last position
 * in preferences between calls.
 */
package com.torrora.android.apps.fb.btp.widget;

import com.torrora.android.apps.fb.btp.BTPPreferences;

import java.util.ArrayList;
import java.util.List;

public class BTPWidgetStdMessages {
    static List<String> messages = new ArrayList<String>();

    static {
        messages.add("Respect traffic rules, wear seat belt, do not honk and give way to emergency vehicles. Have a safe journey");
        messages.add("Lane journey is the safest journey");
        messages.add("Cover your head and save your head");
    }

    // Cycles through the messages in order, wrapping around after the last one.
    public static String getNextMessage() {
        int lastMsgShownIndex = BTPPreferences.getLastStdMsgShownIndex();
        // Stored -1 or the last index becomes -1 so the increment gives 0; with three messages,
        // stored 2 yields index 0.
        if (lastMsgShownIndex + 1 >= messages.size() || lastMsgShownIndex == -1) {
            lastMsgShownIndex = -1;
        }

        lastMsgShownIndex = lastMsgShownIndex + 1;

        BTPPreferences.setLastStdMsgShownIndex(lastMsgShownIndex);

        return messages.get(lastMsgShownIndex);
    }


}
