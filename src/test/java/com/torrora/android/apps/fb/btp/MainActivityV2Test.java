/*
 * Robolectric tests of MainActivityV2: its cards built from the page feed, swipe refresh, loading
 * older posts at the end of the list, posts saved on stop, the offline and expired screens, the
 * drawer rows, the menu and the long-press actions on a card. Before each test, freshInstall calls
 * StandIn.start and clears the FBPage singleton. start stores a future expiry date, builds the
 * activity, waits 3 s and keeps the controller so tests can step the lifecycle later. tapRow and
 * pictureCard reproduce a user's gestures, and a private listener or callback is invoked directly
 * only where no widget is tapped.
 */
package com.torrora.android.apps.fb.btp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.torrora.android.apps.fb.btp.activities.HelplineNumberActivity;
import com.torrora.android.apps.fb.btp.activities.LiveTrafficMaps;
import com.torrora.android.apps.fb.btp.activities.PoliceStationSearchActivity;
import com.torrora.android.apps.fb.btp.activities.ViolationsListActivity;
import com.torrora.android.apps.fb.btp.fines.FindFinesActivity;
import com.torrora.android.apps.fb.btp.pojos.FBPage;
import com.torrora.android.apps.fb.btp.pojos.FBPagePost;
import com.torrora.android.apps.fb.btp.safety.PanicButton;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(BTPTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityV2Test {

    private static final String PAGE = "147207215344994";
    /**
     * Set by start. Tests that build their activity another way do not use it.
     */
    private ActivityController<MainActivityV2> controller;

    /** Stores an expiry date a year ahead: tests of the jobs begin behind the expiry check. */
    static void notExpired() {
        // 365L keeps the product in long arithmetic: 365 × 86,400,000 = 31,536,000,000, which is
        // larger than the int maximum of 2,147,483,647. commit() writes synchronously, so the date
        // is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_app_exp_date", new java.text.SimpleDateFormat("dd-MM-yyyy")
                        .format(new java.util.Date(System.currentTimeMillis() + 365L * 86400000L)))
                .commit();
    }

    @Before
    public void freshInstall() throws Exception {
        StandIn.start();
        // The page is a process-wide singleton; a fresh install starts without posts.
        FBPage page = FBPage.getInstance();
        page.getFBPagePosts().clear();
        page.setRefreshPostsReqString(null);
        page.setLoadMoreReqString(null);
        page.setPhoneNumber(null);
    }

    private MainActivityV2 start() throws Exception {
        notExpired();
        controller = Robolectric.buildActivity(MainActivityV2.class).setup();
        // This is a fixed wait, not a poll, so every test built on start gets the same 3 s for the
        // first load.
        Screen.settle(3000);
        return controller.get();
    }

    private static List<FBPagePost> posts() {
        return FBPage.getInstance().getFBPagePosts();
    }

    private static RecyclerView list(MainActivityV2 activity) {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    @Test
    public void expiredAppShowsOnlyTheUpdateScreen() throws Exception {
        // notExpired is deliberately not called, so no expiry date is stored and the activity
        // stops at the update screen.
        MainActivityV2 activity = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        Screen.settle(1000);

        String text = Screen.visibleText(activity.getWindow().getDecorView());
        assertTrue(text, text.contains(activity.getString(R.string.update_app)));
        assertNull(activity.findViewById(R.id.drawerList));
        // No posts are fetched behind the update screen.
        assertTrue(posts().isEmpty());

        // The click handler is called directly with a null view. It must not depend on the view it
        // receives.
        activity.updateApp(null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.torrora.android.apps.fb.btp", store.getDataString());
    }

    @Test
    public void cardsShowThePagesPostsNewestFirst() throws Exception {
        MainActivityV2 activity = start();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, list(activity).getVisibility());
        assertEquals(22, list(activity).getAdapter().getItemCount()); // 20 posts and 2 broadcasts
        // Long.MAX_VALUE lets the first post pass the ordering check. Broadcasts are skipped
        // because they sit between posts out of time order.
        long previous = Long.MAX_VALUE;
        boolean alert = false;
        boolean plain = false;
        for (FBPagePost post : posts()) {
            assertTrue(post.getMessage(), post.getCreatedTimeInMiliSecond() > 0);
            if (!post.isSystemBroadCast()) {
                assertTrue(post.getCreatedTimeInMiliSecond() <= previous);
                previous = post.getCreatedTimeInMiliSecond();
                alert |= post.isAlert();
                plain |= !post.isAlert();
            }
        }
        // The feed must contain at least one alert post and at least one plain post.
        assertTrue(alert && plain);

        String text = Screen.visibleText(list(activity));
        assertTrue(text, text.contains(posts().get(0).getMessage()));
        assertTrue(text, text.contains(posts().get(0).getCreatedTime()));
        assertNotNull(((ImageView) pictureCard(activity).findViewById(R.id.img_fpp)).getDrawable());
        int broadcast = 0;
        // Finds the index of the first broadcast. The loop relies on at least one broadcast being
        // present.
        while (!posts().get(broadcast).isSystemBroadCast()) {
            broadcast++;
        }
        // findViewByPosition only returns cards that are laid out, so the list is scrolled to the
        // broadcast and given time to settle first.
        list(activity).scrollToPosition(broadcast);
        Screen.settle(200);
        CardView card = (CardView) list(activity).getLayoutManager().findViewByPosition(broadcast);
        assertEquals(activity.getString(R.string.broadcast_message),
                ((TextView) card.findViewById(R.id.lbl_fpp_time)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.brodcast_msg_back_color_pale_yellow),
                card.getCardBackgroundColor().getDefaultColor());

        // A null view is passed as with updateApp. The intent must use ACTION_DIAL, which only
        // opens the dialer and does not place the call.
        activity.callBTP(null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:080 2294 3131", dial.getDataString());
    }

    @Test
    public void initialSettingsFromTheServerAreStored() throws Exception {
        start();
        assertTrue(BTPPreferences.getAlertPatterns().contains("Waterlogging"));
        assertTrue(BTPPreferences.isPublicEyeEnabled());
        assertEquals(60, BTPPreferences.getImageCompRatio());
        assertEquals("1091", BTPPreferences.getWomenDistressNumber());
        assertTrue(BTPPreferences.isAutoComplaintSMSEnabled());
    }

    @Test
    public void swipeDownShowsAPostPublishedAfterTheStart() throws Exception {
        MainActivityV2 activity = start();
        String news = "Signal failure at Silk Board junction, police managing traffic manually.";
        // The post is published after the first load, so only a refresh can bring it into the
        // list.
        publish(BTPPreferences.getAccessToken().getToken(), news);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        Screen.settle(1500);

        assertEquals(news, posts().get(0).getMessage());
        // The spinner must stop once the refresh is done.
        assertFalse(swipe.isRefreshing());
        assertTrue(Screen.visibleText(list(activity)).contains(news));
    }

    @Test
    public void scrollingToTheEndLoadsOlderPosts() throws Exception {
        MainActivityV2 activity = start();
        int shown = list(activity).getAdapter().getItemCount();
        // 100,000 px scrolls far past any possible end, so the end-of-list load is sure to fire.
        list(activity).scrollBy(0, 100000);
        Screen.settle(1500);
        assertTrue(list(activity).getAdapter().getItemCount() > shown);
    }

    @Test
    public void postsSavedOnStopShowAtTheNextStartBeforeAnyReply() throws Exception {
        start();
        String newest = posts().get(0).getMessage();
        // Stopping the activity is what saves its posts to a file.
        controller.pause().stop();
        // freshInstall empties the singleton again, so any posts the next activity shows must come
        // from the saved file.
        freshInstall();

        notExpired();
        // Only create runs, with no settle afterwards, so the posts are shown before any network
        // reply could have arrived.
        MainActivityV2 next = Robolectric.buildActivity(MainActivityV2.class).create().get();
        assertEquals(View.VISIBLE, list(next).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.emptyListProgressBar).getVisibility());
        assertEquals(newest, posts().get(0).getMessage());
    }

    @Test
    public void offlineShowsConnectionUnavailable() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivityV2 activity = start();
        TextView message = (TextView) activity.findViewById(R.id.emptyListTextView);
        assertEquals(activity.getString(R.string.connection_unavialable), message.getText().toString());
        assertTrue(posts().isEmpty());
    }

    @Test
    public void graphErrorFourOnTheFirstLoadShowsTheServersCopy() throws Exception {
        // StandIn is restarted with a graph limit of 0. The finally block restores the default
        // StandIn even if an assertion fails, so later tests are not affected.
        StandIn.restart("--graph-limit", "0");
        try {
            MainActivityV2 activity = start();
            // 20 rows here, against the 22 a normal start shows.
            assertEquals(20, list(activity).getAdapter().getItemCount());
            assertEquals(View.VISIBLE, list(activity).getVisibility());
        } finally {
            StandIn.restart();
        }
    }

    @Test
    public void drawerRowsAndMenuOpenTheirScreens() throws Exception {
        MainActivityV2 activity = start();
        BTPPreferences.setUserName("Asha");
        BTPPreferences.setUserMobileNo("9845012345");
        BTPPreferences.setUserEmail("asha@example.com");
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawerList);
        // The drawer has 14 rows, positions 0 to 13.
        assertEquals(14, drawer.getAdapter().getItemCount());

        // The array index is the row position, and null marks a row that does not start an
        // activity in this app. Those rows are tapped separately below, except row 9. Rows 12 and
        // 13 lie beyond the array's 12 entries.
        Class<?>[] screens = {FindFinesActivity.class, PoliceStationSearchActivity.class,
                HelplineNumberActivity.class, ViolationsListActivity.class, null, AutoComplaintActivity.class,
                null, PanicButton.class, null, null, null, SettingsActivity.class};
        for (int row = 0; row < screens.length; row++) {
            if (screens[row] != null) {
                tapRow(drawer, row);
                // getNextStartedActivity consumes the recorded intent, so each row's check sees
                // only the activity that row started.
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertNotNull("row " + row, started);
                assertEquals(screens[row].getName(), started.getComponent().getClassName());
            }
        }
        tapRow(drawer, 8);
        assertEquals("fb://page/" + PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        tapRow(drawer, 10);
        assertEquals("market://details?id=com.torrora.android.apps.fb.btp",
                shadowOf(activity).getNextStartedActivity().getDataString());
        tapRow(drawer, 12);
        // Row 12 wraps its intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        tapRow(drawer, 6);
        // Row 6 shows a download message in an alert instead of opening a screen.
        assertEquals(activity.getString(R.string.public_eye_download_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Toolbar menu item, clicked through the shadow without opening the menu.
        shadowOf(activity).clickMenuItem(R.id.action_live_traffic);
        assertEquals(LiveTrafficMaps.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportRowUnfoldsIncidentTypesAndAsksForValidUserDetails() throws Exception {
        MainActivityV2 activity = start();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawerList);
        tapRow(drawer, 4);
        View report = drawer.getChildAt(4);
        ListView types = (ListView) report.findViewById(R.id.submenus);
        assertEquals(View.VISIBLE, types.getVisibility());
        // "-" marks the row as expanded.
        assertEquals("-", ((TextView) report.findViewById(R.id.rowTextCollapse)).getText().toString());

        // Picks the first incident type, which should ask for the user's details.
        types.performItemClick(types, 0, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        ((EditText) details.findViewById(R.id.txt_ur_name)).setText("Asha");
        ((EditText) details.findViewById(R.id.txt_ur_phone)).setText("98450");
        ((EditText) details.findViewById(R.id.txt_ur_email)).setText("asha@example");
        ((Button) details.findViewById(R.id.btn_ur_save)).performClick();
        // A five-digit phone number and an email without a dot are both present here, but the
        // toast shown is the email one, and nothing is saved.
        assertTrue(details.isShowing());
        assertFalse(BTPPreferences.isUserDataSaved());
        assertEquals("Please enter a valid email id", ShadowToast.getTextOfLatestToast());

        ((EditText) details.findViewById(R.id.txt_ur_phone)).setText("+91-9845012345");
        ((EditText) details.findViewById(R.id.txt_ur_email)).setText("asha@example.com");
        ((Button) details.findViewById(R.id.btn_ur_save)).performClick();
        assertFalse(details.isShowing());
        assertTrue(BTPPreferences.isUserDataSaved());
    }

    @Test
    public void logOffClearsTokenSessionAndCache() throws Exception {
        MainActivityV2 activity = start();
        // A full stop and restart cycle writes the post cache file, which the test needs to exist
        // before logging off.
        controller.pause().stop().restart().start().resume();
        File cache = new File(activity.getFilesDir(), "btptraffupdates.data");
        assertTrue(cache.exists());

        // Row 13 is Log Off, the last drawer row.
        tapRow((RecyclerView) activity.findViewById(R.id.drawerList), 13);
        assertNull(BTPPreferences.getAccessToken());
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(cache.exists());
        assertTrue(activity.isFinishing());
        // Stopping after logging off must not write the cache file again.
        controller.pause().stop();
        assertFalse(cache.exists());
    }

    @Test
    public void cardActionsCopyShareAndZoom() throws Exception {
        MainActivityV2 activity = start();
        View card = list(activity).getChildAt(0);
        String message = posts().get(0).getMessage();

        // A long press starts an action mode. The callback and the mode are read from private
        // fields, and onActionItemClicked is called directly because no action-bar item is tapped.
        card.performLongClick();
        Object callback = ReflectionHelpers.getField(activity, "actionModeCallback");
        android.view.ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
        assertNotNull(mode);
        ((android.view.ActionMode.Callback) callback).onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_copy_clipboard));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The copy action is expected to end the first mode, so a second long press is needed to
        // get a fresh mode for sharing.
        card.performLongClick();
        mode = ReflectionHelpers.getField(activity, "mActionMode");
        ((android.view.ActionMode.Callback) ReflectionHelpers.getField(activity, "actionModeCallback"))
                .onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_share));
        // The started intent is a chooser, and the share intent travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(message));

        // Tapping a card with a picture shows the expanded image, and tapping that image hides it
        // again.
        pictureCard(activity).performClick();
        ImageView zoomed = (ImageView) activity.findViewById(R.id.expanded_image);
        assertEquals(View.VISIBLE, zoomed.getVisibility());
        zoomed.performClick();
        assertEquals(View.GONE, zoomed.getVisibility());
    }

    /**
     * The card of the newest post with a picture, once the picture has come. A post's picture URL
     * arrives after its card was first shown, so the card is scrolled away and back, as a user does.
     */
    private static View pictureCard(MainActivityV2 activity) throws Exception {
        RecyclerView list = list(activity);
        // Up to 50 rounds. Each round scrolls away from and back to the first post with an image
        // URL, settling for about 600 ms, and then returns the card once its image has a drawable.
        // Otherwise it breaks out and waits another 100 ms before the next round.
        for (int tries = 0; tries < 50; tries++) {
            for (int i = 0; i < posts().size(); i++) {
                if (posts().get(i).getImgUrl() != null) {
                    // Scrolling to the far end and back forces the card to be bound again, so an
                    // image URL that arrived later reaches the card.
                    list.scrollToPosition(posts().size() - 1);
                    Screen.settle(100);
                    list.scrollToPosition(i);
                    Screen.settle(500);
                    View card = list.getLayoutManager().findViewByPosition(i);
                    if (((ImageView) card.findViewById(R.id.img_fpp)).getDrawable() != null) {
                        return card;
                    }
                    break;
                }
            }
            Screen.settle(100);
        }
        throw new AssertionError("no card shows a picture");
    }

    /** A tap on a drawer row, as the finger gives it: down and up, apart from any earlier tap. */
    private static void tapRow(RecyclerView drawer, int position) throws Exception {
        drawer.scrollToPosition(position);
        // Idling the main looper for 500 ms moves the clock past the previous tap, so two taps in
        // a row are not merged into one gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View row = drawer.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        // The touch lands at most 20 px below the row's top. A tall row, such as the report row
        // with its sub-list unfolded, is then hit on its header.
        float y = row.getTop() + Math.min(row.getHeight() / 2f, 20);
        long now = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down by 50 ms at the same point, which makes a plain tap.
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screen.settle(100);
    }

    /** Publishes a post on the page, as the traffic police would on Facebook. */
    private static void publish(String token, String message) throws Exception {
        // Same form POST as the main-screen test. setDoOutput makes HttpURLConnection send it as a
        // POST.
        HttpURLConnection post = (HttpURLConnection) new URL("https://graph.facebook.com/" + PAGE + "/feed").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("access_token=" + token + "&message=" + URLEncoder.encode(message, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Any reply other than 200 fails the calling test at this point, before the app is asked
        // to refresh.
        assertEquals(200, post.getResponseCode());
    }
}
