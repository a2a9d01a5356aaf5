/*
 * Checks the helpline list against the StandIn server. Each row's icon follows its number type,
 * and clicking a row shows a toast and opens the dialer with its number. The add-contact icon
 * opens a contact insert filled with the row's name and number. A second launch must show the
 * server's updated copy of the list, while the first launch is checked against the raw list.
 */
package com.torrora.android.apps.fb.btp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.torrora.android.apps.fb.btp.BTPTestRunner;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.Screen;
import com.torrora.android.apps.fb.btp.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(BTPTestRunner.class)
public class HelplineNumberActivityTest {

    /**
     * Builds a fresh row view through the adapter instead of reading a laid-out child, so rows
     * beyond the screen can be checked too. It returns the drawable resource id that Robolectric
     * recorded for the row's photo.
     */
    private static int icon(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.img_hln_photo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listWithIconsDialsAndAddsToContactsThenShowsTheServerCopy() throws Exception {
        // The server must be listening before the activity starts so its fetch can reach it; start
        // returns at once if a server is already up.
        StandIn.start();
        HelplineNumberActivity activity = Robolectric.buildActivity(HelplineNumberActivity.class).setup().get();
        // One second of settling lets the background fetch finish before the rows are read.
        Screen.settle(1000);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // raw list: Emergency, LandLine, Mobile, TollFree and an unknown type
        assertEquals(R.drawable.emergency_icon, icon(list, 0));
        assertEquals(R.drawable.phone_landline, icon(list, 5));
        assertEquals(R.drawable.phone_mobile, icon(list, 6));
        assertEquals(R.drawable.phone_toll_free, icon(list, 7));
        assertEquals(R.drawable.phone_default, icon(list, 9));

        // Row 0 holds the emergency entry; clicking it must start ACTION_DIAL with tel:100, which
        // dials rather than calls.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Calling Police Control Room....", ShadowToast.getTextOfLatestToast());
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:100", dial.getDataString());

        // Clicks the add-contact icon inside row 1's view; the resulting insert must carry row 1's
        // name and number.
        list.getChildAt(1).findViewById(R.id.img_hln_add_contact).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
        assertEquals("Traffic Police Helpline", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("103", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // The second activity is read without settling, so the server's copy must already be in
        // place from the first run.
        activity = Robolectric.buildActivity(HelplineNumberActivity.class).setup().get();
        String text = Screen.visibleText(activity.getWindow().getDecorView());
        // visibleText puts each shown TextView's text on its own line, so a row's name and number
        // appear as consecutive lines.
        assertTrue(text, text.contains("Police Control Room\n112\n"));
        list = (ListView) activity.findViewById(R.id.list);
        assertEquals("Towing Enquiry (updated list)",
                ((com.torrora.android.apps.fb.btp.pojos.HelplineNumber) list.getAdapter().getItem(8)).getName());
    }
}
