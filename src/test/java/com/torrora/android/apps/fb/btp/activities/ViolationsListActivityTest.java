/*
 * Checks that ViolationsListActivity still lists an entry when its cached file holds text that is
 * not JSON. After StandIn.start() and a one-second settle, a second launch of the same activity
 * must show a different entry, the updated one.
 */
package com.torrora.android.apps.fb.btp.activities;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torrora.android.apps.fb.btp.BTPTestRunner;
import com.torrora.android.apps.fb.btp.Screen;
import com.torrora.android.apps.fb.btp.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

@RunWith(BTPTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ViolationsListActivityTest {

    @Test
    public void unreadableCacheFallsBackToRawAndTheServerReplyReplacesIt() throws Exception {
        StandIn.start();
        // Puts "not json" into the private file violation_list.json before the first launch, so
        // the activity finds a cache it cannot parse.
        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("violation_list.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        ViolationsListActivity activity = Robolectric.buildActivity(ViolationsListActivity.class).setup().get();
        String text = Screen.visibleText(activity.getWindow().getDecorView());
        assertTrue(text, text.contains("Riding without helmet\nSection:\n129 r/w 177 MV Act\nFine (Rs):\n500\n"));
        // The second launch must show the "(updated list)" entry, so whatever ran during this
        // settle has replaced what the first launch showed.
        Screen.settle(1000);

        activity = Robolectric.buildActivity(ViolationsListActivity.class).setup().get();
        text = Screen.visibleText(activity.getWindow().getDecorView());
        assertTrue(text, text.contains("Auto refusing to ply (updated list)\nSection:\n66(1) r/w 192A IMV Act\nFine (Rs):\n500\n"));
    }
}
