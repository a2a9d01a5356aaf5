package com.torrora.android.apps.fb.btp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(BTPTestRunner.class)
public class MainActivityV2Test {

    /** Stores an expiry date a year ahead: tests of the jobs begin behind the expiry check. */
    static void notExpired() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_app_exp_date", new java.text.SimpleDateFormat("dd-MM-yyyy")
                        .format(new java.util.Date(System.currentTimeMillis() + 365L * 86400000L)))
                .commit();
    }

    @Test
    public void expiredAppShowsOnlyTheUpdateScreen() throws Exception {
        MainActivityV2 activity = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        Screen.settle(300);

        String text = Screen.visibleText(activity.getWindow().getDecorView());
        assertTrue(text, text.contains(activity.getString(R.string.update_app)));
        assertNull(activity.findViewById(R.id.drawerList));

        activity.updateApp(null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.torrora.android.apps.fb.btp", store.getDataString());
    }

    @Test
    public void behindTheCheckShowsToolbarDrawerAndList() throws Exception {
        notExpired();
        MainActivityV2 activity = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        Screen.settle(300);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertNotNull(activity.findViewById(R.id.list));

        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawerList);
        assertEquals(14, drawer.getAdapter().getItemCount());
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 4000);
        TextView first = (TextView) drawer.getChildAt(0).findViewById(R.id.rowText);
        assertEquals(activity.getString(R.string.action_find_fines), first.getText().toString());
    }
}
