/*
 * Robolectric tests that drive MainActivity through its post list, its menu grid and overflow
 * menu, its report and shortcut buttons, and its offline and expired screens. Before each test,
 * freshProcess calls StandIn.start and empties the FBPage singleton, so posts from an earlier test
 * do not carry over. Most tests call MainActivityV2Test.notExpired before start, so the activity
 * gets past its expiry check, and start then waits for the list to fill. Touches and key presses
 * are dispatched by hand, and a pop-up is found as the newest window view. The refresh test
 * publishes a post and records its token in publishedWith, which dropPublishedPost uses once after
 * the whole class.
 */
package com.torrora.android.apps.fb.btp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;
import com.torrora.android.apps.fb.btp.activities.LiveTrafficMaps;
import com.torrora.android.apps.fb.btp.dialogs.LocationFetcherDialog;
import com.torrora.android.apps.fb.btp.fines.FindFinesActivity;
import com.torrora.android.apps.fb.btp.pojos.FBPage;
import com.torrora.android.apps.fb.btp.pojos.FBPagePost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** The old main screen the widget opens (job 4). */
@RunWith(BTPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    /**
     * Token the refresh test published with. It stays null unless that test reached the publish
     * step, so the after-class restart runs only when a post may have been added.
     */
    private static String publishedWith;

    @Before
    public void freshProcess() throws Exception {
        StandIn.start();
        FBPage page = FBPage.getInstance(); // a new app process starts with an empty page
        // FBPage outlives each test in the same JVM, so its request strings and phone number are
        // reset along with its posts, not only the post list.
        page.getFBPagePosts().clear();
        page.setRefreshPostsReqString(null);
        page.setLoadMoreReqString(null);
        page.setPhoneNumber(null);
    }

    /** The post published by the refresh test is dropped: later tests see the stand-in's own posts. */
    @AfterClass
    public static void dropPublishedPost() throws Exception {
        if (publishedWith != null) {
            StandIn.restart("--token", publishedWith);
        }
    }

    private static MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume before the list is polled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 100 times with 100 ms settles, about 10 s at most, and stops as soon as the
        // adapter has any row. If the list never fills, the loop simply ends and the caller's own
        // assertions fail.
        for (int i = 0; i < 100 && activity.getListAdapter().isEmpty(); i++) {
            Screen.settle(100);
        }
        // One further settle after the first rows appear, so work that is still pending can finish
        // before the test reads the screen.
        Screen.settle(300);
        return activity;
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, x is fixed at 100 and meta state is 0.
        // Only the vertical position varies between calls. The event is recycled once it has been
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void key(MainActivity activity, int code) throws Exception {
        // A down followed by an up makes one whole press, the same as a hardware key. The settle
        // afterwards gives the activity room to act before the caller inspects the windows.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Screen.settle(0);
    }

    /** The pop-up grid's window, or null when only the activity's window is shown. */
    private static View grid() {
        // getWindowViews lists the root view of each added window with the newest last. A pop-up
        // is recognised only by its root view's class name.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View last = windows.get(windows.size() - 1);
        return last.getClass().getName().contains("PopupWindow") ? last : null;
    }

    @Test
    public void listFillsFromStandInRefreshesOnPullAndLoadsMoreAtTheEnd() throws Exception {
        // Publishing, pulling to refresh and paging are checked in one activity, so every step
        // builds on the list state the step before it left.
        MainActivityV2Test.notExpired();
        MainActivity activity = start();
        ListView list = activity.getListView();
        assertTrue(Screen.visibleText(list).contains("Traffic is heavy on Outer Ring Road"));
        Screen.save(activity, "main-list");

        // The token is recorded before the POST is made, so the after-class cleanup still runs if
        // the publish or any later assertion fails.
        publishedWith = BTPPreferences.getAccessToken().getToken();
        HttpURLConnection feed = (HttpURLConnection) new URL("https://graph.facebook.com/147207215344994/feed")
                .openConnection();
        // setDoOutput makes HttpURLConnection send the form body as a POST to the page feed.
        feed.setDoOutput(true);
        try (OutputStream out = feed.getOutputStream()) {
            out.write(("access_token=" + publishedWith + "&message="
                    + URLEncoder.encode("Tree fall at Cubbon Road, use Queens Road", "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, feed.getResponseCode());

        // The drag starts at y=100 and moves in 30 px steps: 110, 140, … 380, ten moves in all,
        // since 410 is past 400. The up comes at 400, so the list is pulled about 300 px before
        // release.
        touch(list, MotionEvent.ACTION_DOWN, 100);
        for (int y = 110; y <= 400; y += 30) {
            touch(list, MotionEvent.ACTION_MOVE, y);
        }
        // The header must already read "Release to refresh" before the finger lifts. Otherwise the
        // up would not start a refresh.
        assertTrue(Screen.visibleText(list).contains("Release to refresh"));
        touch(list, MotionEvent.ACTION_UP, 400);
        Screen.settle(1500);
        // Newest posts come first, so the post just published has to be at index 0 after the
        // refresh.
        assertEquals("Tree fall at Cubbon Road, use Queens Road", FBPage.getInstance().getFBPagePosts().get(0).getMessage());
        String shown = Screen.visibleText(list);
        // Passing the shown text as the failure message makes a failure print what the list
        // actually displayed.
        assertTrue(shown, shown.contains("Tree fall at Cubbon Road") && !shown.contains("Loading..."));

        int before = activity.getListAdapter().getCount();
        // Selecting the last row reaches the end of the list, which should load exactly one more
        // page of 10 posts, ending with an older post.
        list.setSelection(list.getCount() - 1);
        Screen.settle(1500);
        assertEquals(before + 10, activity.getListAdapter().getCount());
        List<FBPagePost> posts = FBPage.getInstance().getFBPagePosts();
        assertTrue(posts.get(posts.size() - 1).getMessage().startsWith("Peak hour restrictions for heavy vehicles"));
    }

    @Test
    public void menuKeyShowsTheGridWhoseItemsOpenTheirScreensAndBackHidesIt() throws Exception {
        MainActivityV2Test.notExpired();
        MainActivity activity = start();
        key(activity, KeyEvent.KEYCODE_MENU);
        View grid = grid();
        String captions = Screen.visibleText(grid);
        // Only the first three captions and the last one are fixed. Items between them may vary.
        assertTrue(captions, captions.startsWith("Find Fines\nPublic Eye\nPanic Button\n") && captions.endsWith("Log Off\n"));

        View root = activity.getWindow().getDecorView();
        // The activity window is drawn first, then the grid is drawn shifted to the bottom on the
        // same bitmap, and the result is written as a PNG under target. No assertion depends on
        // the picture.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        canvas.translate(0, root.getHeight() - grid.getHeight()); // the grid sits at the bottom
        grid.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/main-grid-menu.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ArrayList<View> cells = new ArrayList<>();
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches cells by their content description rather
        // than only by their text.
        grid.findViewsWithText(cells, "Find Fines", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        cells.get(0).performClick();
        assertEquals(FindFinesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Choosing an item both starts its screen and dismisses the grid.
        assertNull(grid());

        key(activity, KeyEvent.KEYCODE_MENU);
        // The menu key reopens the grid. The first Back only closes it, and only the second Back
        // finishes the activity.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertNull(grid());
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutMenuKeyTheOverflowShowsMenuMainWhoseLogOffEndsTheSession() throws Exception {
        // Set before the activity is built, so that without a permanent menu key the options menu
        // opens as an overflow list instead of the grid.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        MainActivityV2Test.notExpired();
        MainActivity activity = start();
        assertTrue(Session.getActiveSession().isOpened());
        activity.openOptionsMenu();
        Screen.settle(100);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The overflow list opens in its own window, which is the newest one.
        View overflow = windows.get(windows.size() - 1);
        assertTrue(Screen.visibleText(overflow).startsWith("Find Fines\nPublic Eye\nPanic Button\nBTP Facebook Page\n"));

        ArrayList<View> rows = new ArrayList<>();
        overflow.findViewsWithText(rows, "Log Off", View.FIND_VIEWS_WITH_TEXT);
        View items = rows.get(0);
        // Walks up the parents of the matched "Log Off" text until it reaches the enclosing
        // ListView. performItemClick then sends that row through the list's item-click listener,
        // as a tap would.
        while (!(items instanceof ListView)) {
            items = (View) items.getParent();
        }
        int position = ((ListView) items).getPositionForView(rows.get(0));
        ((ListView) items).performItemClick(rows.get(0), position, position);
        Screen.settle(0);
        // Log Off must clear the stored access token, close the Facebook session and finish the
        // activity, all in one step.
        assertNull(BTPPreferences.getAccessToken());
        assertTrue(Session.getActiveSession().isClosed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsAskForDetailsOpenTheirMenusTheMapAndTheDialer() throws Exception {
        MainActivityV2Test.notExpired();
        MainActivity activity = start();

        activity.findViewById(R.id.img_report).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        ((EditText) details.findViewById(R.id.txt_ur_phone)).setText("9876543210");
        ((EditText) details.findViewById(R.id.txt_ur_email)).setText("asha@example");
        // An email without a dot after the @ is rejected with a toast, and the dialog stays open
        // so the user can correct it.
        details.findViewById(R.id.btn_ur_save).performClick();
        assertEquals("Please enter a valid email id", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isShowing());
        ((EditText) details.findViewById(R.id.txt_ur_email)).setText("asha@example.com");
        details.findViewById(R.id.btn_ur_save).performClick();
        // A valid email saves the details, closes the dialog and opens the list of incident types
        // in a new dialog.
        assertFalse(details.isShowing());
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Traffic Jam", types.getListView().getAdapter().getItem(1).toString());
        // Choosing "Traffic Jam" at index 1 leads to a location search instead of an immediate
        // report.
        shadowOf(types.getListView()).performItemClick(1);
        Screen.settle(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LocationFetcherDialog); // the location is sought
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.img_auto_complaint).performClick();
        // In the auto-complaint choice, item 1 opens AutoComplaintActivity directly.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals(AutoComplaintActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.img_auto_complaint).performClick();
        // Item 0 followed by the positive button opens a store page instead of a screen inside
        // this app.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle(0);
        assertEquals("market://details?id=com.pec.happy_auto", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.img_live_traffic).performClick();
        assertEquals(LiveTrafficMaps.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((ViewGroup) activity.findViewById(R.id.img_live_traffic).getParent()).getChildAt(3).performClick();
        assertEquals("tel:080 2294 3131", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineShowsTheConnectionMessageAndAnExpiredAppOnlyTheUpdateScreen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline before the activity is built.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivityV2Test.notExpired();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        // There is no list to poll here, so the test settles for a fixed 1500 ms and then looks
        // for the connection message.
        Screen.settle(1500);
        assertTrue(Screen.visibleText(offline.getWindow().getDecorView())
                .contains(offline.getString(R.string.connection_unavialable)));

        // With the stored expiry date removed, the next activity is expected to show only the
        // update screen.
        PreferenceManager.getDefaultSharedPreferences(offline).edit().remove("pref_app_exp_date").commit();
        MainActivity expired = Robolectric.buildActivity(MainActivity.class).setup().get();
        key(expired, KeyEvent.KEYCODE_MENU); // no grid menu behind the update screen
        assertNull(grid());
        assertTrue(Screen.visibleText(expired.getWindow().getDecorView()).contains(expired.getString(R.string.update_app)));
        // The report button is absent from the update screen, so findViewById returns null.
        assertNull(expired.findViewById(R.id.img_report));
        ArrayList<View> update = new ArrayList<>();
        expired.getWindow().getDecorView().findViewsWithText(update, expired.getString(R.string.update_app),
                View.FIND_VIEWS_WITH_TEXT);
        // The update button opens this app's own store page.
        update.get(0).performClick();
        assertEquals("market://details?id=com.torrora.android.apps.fb.btp",
                shadowOf(expired).getNextStartedActivity().getDataString());
    }
}
