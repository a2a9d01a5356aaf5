/*
 * Drives the app's main screen: a pull-to-refresh, load-more list of posts from one Facebook page,
 * with buttons and menus that open the app's other features. In onCreate, shared preferences are
 * bound first, because the expiry check and the access token both read them; then either an update
 * screen or the feed is shown. The feed starts with an access token, stored or fetched through
 * FBDataFetcher, opens a Facebook session in loadData, and fires several fetches whose results
 * come back through the FBDataFetcher callbacks below, each of which merges posts into the shared
 * FBPage and refreshes the adapter. Menu selections from the options menu and from the CustomMenu
 * both go through handleMenuItemSelection.
 */
package com.torrora.android.apps.fb.btp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.torrora.android.apps.fb.btp.activities.LiveTrafficMaps;
import com.torrora.android.apps.fb.btp.alarms.AlertAlarmService;
import com.torrora.android.apps.fb.btp.fines.FindFinesActivity;
import com.torrora.android.apps.fb.btp.pojos.FBPage;
import com.torrora.android.apps.fb.btp.pojos.IncidentReport;
import com.torrora.android.apps.fb.btp.safety.PanicButton;
import com.torrora.android.apps.fb.btp.widget.CustomMenu;
import com.torrora.android.apps.fb.btp.widget.CustomMenuItem;
import com.torrora.android.apps.fb.btp.widget.PullAndLoadListView;
import com.torrora.android.apps.fb.btp.widget.PullToRefreshListView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the callback target for three collaborators: FBDataFetcher for feed data and tokens,
 * IncidentReporter for built incident reports, and CustomMenu for selections in the custom menu
 * grid.
 */
public class MainActivity extends ListActivity implements FBDataFetcher.FBDataFetcherCallBack, IncidentReporter.IncidentReporterCallBack, CustomMenu.OnMenuItemSelectedListener {

    private static final String TAG = "MainActivity";
    private static final String FB_BTP_PAGE_ID = "147207215344994";
    /**
     * Singleton page model shared with the list adapter and FBDataConverter; callbacks mutate it
     * in place and then call notifyDataSetChanged so the adapter redraws from the same object.
     */
    private FBPage page = FBPage.getInstance();
    /**
     * Replaced with a new reporter on each incident pick from the context menu.
     */
    private IncidentReporter incidentReporter;

    /**
     * Created only on the non-expired path of onCreate and only after loadData, so hideMenu and
     * doMenu check it for null before use.
     */
    private CustomMenu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before appExpired and BTPPreferences.getAccessToken, which read through these
        // preferences.
        BTPPreferences.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        // An expired app gets only the update layout; the feed, menus and listeners below are
        // never set up in that case.
        if (appExpired()) {
            setContentView(R.layout.update_app);
            try {
                // Still fetched when expired, so a new appExpDate sent by the server is stored in
                // preferences and checked again on the next launch.
                loadAppInitialSettings();
            } catch (Exception e) {
                Log.d(TAG, "Something went wrong while loading initial settings");
                e.printStackTrace();
            }
        } else {
            setContentView(R.layout.activity_main);
            hideIconsBasedOnOSVersion();
            setListAdapter(new FBPageArrayAdapter(this, page));
            registerForContextMenu(findViewById(R.id.img_report));
            registerForContextMenu(findViewById(R.id.img_auto_complaint));
            // The spinner is the list's empty view until data or an error message arrives;
            // loadData and accessTokenReceived later swap in the text view.
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.emptyListProgressBar);
            progressBar.setIndeterminate(true);
            ((PullAndLoadListView) getListView()).setEmptyView(progressBar);
            FBDataFetcher fbDataFetcher = new FBDataFetcher(this);
            AccessToken accessToken = BTPPreferences.getAccessToken();
            // A stored token skips the login step; without one, getAccessToken is expected to
            // answer through accessTokenReceived, which then calls loadData itself.
            if (accessToken != null) {
                loadData(accessToken);
            } else {
                fbDataFetcher.getAccessToken();
            }

            try {
                loadAppInitialSettings();
            } catch (Exception e) {
                Log.d(TAG, "Something went wrong while loading initial settings");
                e.printStackTrace();
            }
            // Shows four items per row in portrait and eight in landscape, and hides itself once
            // an item is picked.
            mMenu = new CustomMenu(this, this, getLayoutInflater());
            mMenu.setHideOnSelect(true);
            mMenu.setItemsPerLineInPortraitOrientation(4);
            mMenu.setItemsPerLineInLandscapeOrientation(8);
            loadMainMenuItems();
        }
    }

    /**
     * Before Honeycomb the live traffic button is made INVISIBLE, which keeps its space in the
     * layout instead of collapsing it as GONE would.
     */
    private void hideIconsBasedOnOSVersion() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            Button btnLiveTraffic = (Button) this.findViewById(R.id.img_live_traffic);
            if (btnLiveTraffic != null) {
                btnLiveTraffic.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Returns the mobile number held in preferences, which may be null when none has been saved.
     */
    private String getMyPhoneNumber() {
        String phoneNum = null;
        if (phoneNum == null || phoneNum.length() == 0) {
            phoneNum = BTPPreferences.getUserMobileNo();
        }
        return phoneNum;
    }

    /**
     * Reached after FBDataFetcher.getAccessToken finishes. A non-null token starts loading and is
     * saved for later launches; a null token stops the spinner and puts an error message in its
     * place.
     */
    @Override
    public void accessTokenReceived(AccessToken accessToken) {
        if (accessToken != null) {
            loadData(accessToken);
            BTPPreferences.setAccessToken(accessToken);
        } else {
            final TextView msgTxt = (TextView) this.findViewById(R.id.emptyListTextView);
            final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.emptyListProgressBar);
            progressBar.setVisibility(View.INVISIBLE);
            msgTxt.setText(R.string.fb_access_token_null);
            ((PullAndLoadListView) getListView()).setEmptyView(msgTxt);
        }
    }

    /**
     * Nothing is requested while offline: the spinner is hidden and a no-connection message
     * becomes the empty view. Online, it opens a session with the token and registers the
     * pull-to-refresh and load-more listeners, so those gestures do nothing while offline.
     */
    private void loadData(AccessToken accessToken) {
        final TextView msgTxt = (TextView) this.findViewById(R.id.emptyListTextView);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.emptyListProgressBar);
        if (!isNetworkConnected()) {
            progressBar.setVisibility(View.INVISIBLE);
            msgTxt.setText(R.string.connection_unavialable);
            ((PullAndLoadListView) getListView()).setEmptyView(msgTxt);
        } else {
            Session.openActiveSessionWithAccessToken(this, accessToken, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Once the session opens, the first-login flag is cleared and three fetches
                    // start: posts, page details and system broadcasts, which answer through
                    // pageDataReceived, pageBasicDetailsReceived and systemBroadCastReceived. The
                    // next alert alarm is also scheduled here.
                    if (session.isOpened()) {
                        BTPPreferences.setFirstLogin(false);
                        FBDataFetcher fbDataFetcher = new FBDataFetcher(MainActivity.this);
                        // The request string comes from the page model, so a refresh asks for
                        // posts relative to what the page already holds.
                        fbDataFetcher.refreshPageData(FB_BTP_PAGE_ID, page.getRefreshPostsReqString(), true);
                        fbDataFetcher.loadPageBasicDetials(FB_BTP_PAGE_ID, true);
                        fbDataFetcher.loadSystemBroadcasts(true);
                        AlertAlarmService.setNextAlarm(MainActivity.this);
                    } else {
                        // A session that fails to open leaves the list with a message asking the
                        // user to reopen the app.
                        progressBar.setVisibility(View.INVISIBLE);
                        msgTxt.setText(R.string.fb_reopen_app);
                        ((PullAndLoadListView) getListView()).setEmptyView(msgTxt);
                    }
                }
            });

            ((PullAndLoadListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    FBDataFetcher fbDataFetcher = new FBDataFetcher(MainActivity.this);
                    fbDataFetcher.refreshPageData(FB_BTP_PAGE_ID, page.getRefreshPostsReqString(), true);
                }
            });

            ((PullAndLoadListView) getListView()).setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    FBDataFetcher fbDataFetcher = new FBDataFetcher(MainActivity.this);
                    fbDataFetcher.loadMorePageData(FB_BTP_PAGE_ID, page.getLoadMoreReqString(), true);
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ViewConfiguration config = ViewConfiguration.get(this);
        if (!config.hasPermanentMenuKey()) {
            getMenuInflater().inflate(R.menu.main, menu);
            if (menu != null && !BTPPreferences.isPublicEyeEnabled()) {
                menu.removeItem(R.id.action_public_eye);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is called whenever an item in your options menu is selected.
        // The menu item ID that was selected.
        handleMenuItemSelection(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the options menu and the CustomMenu, which use the same resource ids, so both
     * menus reach the same action for an item. Unknown ids are ignored.
     */
    private void handleMenuItemSelection(final int menuItemId) {
        if (menuItemId == R.id.action_find_fines) {
            Intent intent = new Intent();
            intent.setClass(this, FindFinesActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.action_public_eye) {
            openPublicEye();
        } else if (menuItemId == R.id.action_women_help_line) {
            openWomenHelpLine();
        } else if (menuItemId == R.id.action_btp_page) {
            openFacebookPage();
        } else if (menuItemId == R.id.action_settings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
        } else if (menuItemId == R.id.action_rate_app) {
            openGooglePlayLink();
        } else if (menuItemId == R.id.action_invite_app) {
            inviteFriends();
        } else if (menuItemId == R.id.action_log_off) {
            logOff();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.img_report) {
            getMenuInflater().inflate(R.menu.report_submenu, menu);
        } else if (v.getId() == R.id.img_auto_complaint) {
            getMenuInflater().inflate(R.menu.auto_submenu, menu);
        }
    }

    /**
     * Items are matched by their visible title against string resources, ignoring case, not by id.
     * Any title other than the two auto options is treated as an incident type and passed to a new
     * IncidentReporter, which reports back through reportGenerated.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String title = item.getTitle().toString();
        if (title != null) {
            if (title.equalsIgnoreCase(this.getResources().getString(R.string.rate_auto))) {
                openHappyAuto();
            } else if (title.equalsIgnoreCase(this.getResources().getString(R.string.complaint_auto))) {
                Intent autoCompIntent = new Intent(this, AutoComplaintActivity.class);
                startActivity(autoCompIntent);
            } else {
                incidentReporter = new IncidentReporter(this, this);
                incidentReporter.handleIncident(item.getTitle().toString());
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Launches the external app with this package when it is installed; otherwise a dialog offers
     * to open its store listing, and Cancel just closes the dialog.
     */
    private void openHappyAuto() {
        Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.pec.happy_auto");
        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Not installed: offer to open the store listing
            String message = this.getResources().getString(R.string.happy_auto_download_message);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setNegativeButton(R.string.Cancel, null).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=com.pec.happy_auto"));
                    startActivity(intent);
                }
            }).show();
        }
    }

    /**
     * Same launch-or-offer-store flow as openHappyAuto, for the app whose item is shown only when
     * server settings enable it.
     */
    private void openPublicEye() {
        Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.btp.PublicEye");
        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Not installed: offer to open the store listing
            String message = this.getResources().getString(R.string.public_eye_download_message);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setNegativeButton(R.string.Cancel, null).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=com.btp.PublicEye"));
                    startActivity(intent);
                }
            }).show();
        }
    }

    private void openWomenHelpLine() {
        Intent intent = new Intent();
        intent.setClass(this, PanicButton.class);
        startActivity(intent);
    }

    private void openFacebookPage() {
        hideMenu();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + FB_BTP_PAGE_ID));
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + FB_BTP_PAGE_ID)));
        }
    }

    /**
     * Forwards results to the active Facebook session, which the Facebook SDK needs to finish
     * login flows started from this activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Initial load: replaces the page's posts with the fetched set via addAllPosts and scrolls
     * back to the first row.
     */
    @Override
    public void pageDataReceived(GraphObject posts) {
        FBDataConverter.addAllPosts(page, posts);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        getListView().smoothScrollToPosition(0);
    }

    /**
     * Broadcast posts are merged into the same page model as normal posts, so they show in the
     * same list.
     */
    @Override
    public void systemBroadCastReceived(GraphObject systemBroadCasts) {
        FBDataConverter.addSystemBroadcastPosts(page, systemBroadCasts);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        getListView().smoothScrollToPosition(0);
    }

    @Override
    public void errorReceived(FacebookRequestError error, String action) {
    }

    /**
     * Appends older posts below the existing ones, then clears the load-more footer so another
     * load can start.
     */
    @Override
    public void moreDataReceived(GraphObject posts) {
        FBDataConverter.addPostsToBottom(page, posts);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        ((PullAndLoadListView) getListView()).onLoadMoreComplete();
    }

    /**
     * Completes a pull-to-refresh. onRefreshComplete runs even when posts is null, so the refresh
     * header is reset whether or not anything new arrived.
     */
    @Override
    public void newDataReceived(GraphObject posts) {
        if (posts != null) {
            FBDataConverter.addPostsToTop(page, posts);
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
        ((PullAndLoadListView) getListView()).onRefreshComplete();
        getListView().smoothScrollToPosition(0);
    }

    /**
     * Updates page details, such as the phone number callBTP prefers, only when the response is
     * non-null.
     */
    @Override
    public void pageBasicDetailsReceived(GraphObject pageDetails) {
        if (pageDetails != null) {
            FBDataConverter.updateBasicDetails(page, pageDetails);
        }
    }

    /**
     * Builds the settings request and runs it on GenericHttpAsyncTask; the response is handled in
     * the callback, not in this method, so callers see no result or error from it directly.
     */
    private void loadAppInitialSettings() {
        StringBuilder appSettingsUrl = new StringBuilder();
        appSettingsUrl.append("https://settings.example/appsettings");
        appSettingsUrl.append("?");
        appSettingsUrl.append("reqType=");
        appSettingsUrl.append("GET_INITIAL_SETTINGS");
        appSettingsUrl.append("&");
        appSettingsUrl.append("appversioncode=");
        appSettingsUrl.append("34");
        GenericHttpAsyncTask.GenericHttpCallback callBack = new GenericHttpAsyncTask.GenericHttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The response is a ';' separated list of key=value settings
                if (result != null && result.length() > 0) {
                    String delim = ";";
                    // For example "enableAds=true;imgCompRatio=60" splits into two settings,
                    // storing ad enablement as true and an image compression ratio of 60.
                    String[] settings = result.split(delim);
                    if (settings != null && settings.length > 0) {
                        for (String setting : settings) {
                            // A setting without '=' gives one token and is skipped; for "key=a=b"
                            // only "a" is kept as the value. Unknown keys are ignored.
                            String[] tokens = setting.split("=");
                            if (tokens != null && tokens.length > 1) {
                                String key = tokens[0];
                                String value = tokens[1];
                                if (key.equals("enablePublicEye")) {
                                    // Boolean.valueOf gives true only for "true" in any case; any
                                    // other text stores false.
                                    BTPPreferences.setPublicEyeEnabled(Boolean.valueOf(value));
                                } else if (key.equals("imgCompRatio")) {
                                    // Integer.valueOf throws NumberFormatException when the value
                                    // is not a whole number.
                                    BTPPreferences.setImageCompRatio(Integer.valueOf(value));
                                } else if (key.equals("enableAds")) {
                                    BTPPreferences.setAdEnabled(Boolean.valueOf(value));
                                } else if (key.equals("appExpDate")) {
                                    BTPPreferences.setAppExpDate(value);
                                } else if (key.equals("fbPostLimt")) {
                                    BTPPreferences.setFBPostLimit(value);
                                } else if (key.equals("womenDistressNo")) {
                                    BTPPreferences.setWomenDistressNumber(value);
                                } else if (key.equals("alertPatterns")) {
                                    BTPPreferences.setAlertPatterns(value);
                                }
                            }
                        }
                    }
                }
                Log.d(TAG, "App Initial Settings loaded");
            }

            @Override
            public void onFailure(String error) {
                Log.d(TAG, "App Initial Settings could not be loaded due to an error. " + error);
            }
        };

        GenericHttpAsyncTask getter = new GenericHttpAsyncTask(callBack);
        try {
            getter.execute(new URL[] { new URL(appSettingsUrl.toString()) });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Prefers the phone number from the Facebook page details and falls back to the stored number.
     * ACTION_DIAL only opens the dialer with the number filled in, so no call is placed without
     * the user. With no number at all, nothing happens.
     */
    public void callBTP(View view) {
        hideMenu();
        String phoneNum;
        if (page.getPhoneNumber() != null) {
            phoneNum = page.getPhoneNumber();
        } else {
            phoneNum = BTPPreferences.getBTPPhoneNumber();
        }
        if (phoneNum != null) {
            try {
                Intent my_callIntent = new Intent(Intent.ACTION_DIAL);
                my_callIntent.setData(Uri.parse("tel:" + phoneNum));
                startActivity(my_callIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error in your phone call" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reporting needs saved user details. Without them, a dialog asks for name, mobile and email,
     * and only when both mobile and email are valid does it close and open the report submenu on
     * the tapped view. The name is optional.
     */
    public void reportIncident(final View view) {
        hideMenu();
        if (!BTPPreferences.isUserDataSaved()) {
            String phoneNum = getMyPhoneNumber();
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.user_reg);
            dialog.setTitle("Require User Details");
            final EditText txtUserName = (EditText) dialog.findViewById(R.id.txt_ur_name);
            final EditText txtUserMobile = (EditText) dialog.findViewById(R.id.txt_ur_phone);
            final EditText txtUserEmail = (EditText) dialog.findViewById(R.id.txt_ur_email);
            txtUserName.setText(BTPPreferences.getUserName());
            // The stored number is prefilled only when it passes the format check, and it is
            // written back to preferences before being read again for the field.
            if (isValidPhoneNumber(phoneNum)) {
                BTPPreferences.setUserMobileNo(phoneNum);
                txtUserMobile.setText(getMyPhoneNumber());
            }
            txtUserEmail.setText(BTPPreferences.getUserEmail());
            Button save = (Button) dialog.findViewById(R.id.btn_ur_save);
            Button btnCancel = (Button) dialog.findViewById(R.id.btn_ur_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Cancelling closes the dialog and does not open the report submenu.
                    Toast.makeText(getApplicationContext(), "User details requried to send traffic report", Toast.LENGTH_LONG).show();
                }
            });
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = txtUserName.getText().toString();
                    String phone = txtUserMobile.getText().toString();
                    String email = txtUserEmail.getText().toString();
                    boolean canContinue = true;
                    if (name != null && name.length() > 0) {
                        BTPPreferences.setUserName(name);
                    }
                    // Each valid field is saved right away, even when another field fails and the
                    // dialog stays open.
                    if (isValidPhoneNumber(phone)) {
                        BTPPreferences.setUserMobileNo(phone);
                    } else {
                        canContinue = false;
                        Toast.makeText(getApplicationContext(), "Please enter a valid mobile number", Toast.LENGTH_LONG).show();
                    }
                    if (isValidEmail(email)) {
                        BTPPreferences.setUserEmail(email);
                    } else {
                        canContinue = false;
                        Toast.makeText(getApplicationContext(), "Please enter a valid email id", Toast.LENGTH_LONG).show();
                    }
                    if (canContinue) {
                        dialog.dismiss();
                        openContextMenu(view);
                    }
                }
            });
            dialog.show();
        } else {
            openContextMenu(view);
        }

    }

    /**
     * Accepts ten digits, optionally led by "+91", "+91-" or "0". For example "9876543210",
     * "+91-9876543210" and "09876543210" pass, while "98765" and "+919876" fail. Null or empty
     * input returns false.
     */
    public static final boolean isValidPhoneNumber(String target) {
        if (target == null || target.length() == 0) {
            return false;
        } else {
            return target.matches("^((\\+91-?)|0)?[0-9]{10}$");
        }
    }

    private boolean isValidEmail(String target) {
        if (target == null || target.length() == 0) {
            return false;
        } else {
            return target.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        }
    }

    /**
     * Opens the auto submenu registered in onCreate for the tapped button.
     */
    public void openAutocomplaint(View view) {
        hideMenu();
        openContextMenu(view);
    }

    public void openLiveTrafficMap(View view) {
        hideMenu();
        Intent intent = new Intent();
        intent.setClass(this, LiveTrafficMaps.class);
        startActivity(intent);
    }

    /**
     * Only the user's name is taken from the Graph user; a null user changes nothing.
     */
    @Override
    public void userDataReceived(GraphUser user) {
        if (user != null) {
            BTPPreferences.setUserName(user.getName());
        }
    }

    /**
     * Counts as connected whenever an active network exists; that network is not checked further.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        }
        return true;
    }

    /**
     * The stored date is read as dd-MM-yyyy, so "01-06-2020" means the start of that day, and any
     * moment after it counts as expired. When no date is stored or it fails to parse, the app is
     * treated as not expired.
     */
    private boolean appExpired() {
        Date expDate = DateUtil.getDate(BTPPreferences.getAppExpDate(), "dd-MM-yyyy");
        if (expDate != null) {
            long expDateInMS = expDate.getTime();
            long currDateInMS = System.currentTimeMillis();
            if ((currDateInMS - expDateInMS) > 0) { return true; }
        }
        return false;
    }

    private void openGooglePlayLink() {
        Log.d(TAG, "Entering - openGooglePlayLink");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torrora.android.apps.fb.btp")));
        Log.d(TAG, "Exiting - openGooglePlayLink");
    }

    /**
     * Hands a plain-text invitation to a chooser so the user picks the sharing app.
     */
    private void inviteFriends() {
        Log.d(TAG, "Entering - inviteFriends");
        String subject = "I started using BTP Android app, check it out!!";
        StringBuffer body = new StringBuffer();
        body.append("An android app for Bangalore road users in collaboration with Bangalore Traffic Police.");
        body.append("\n Download your copy from Google Playstore today. It's totally free ");
        body.append("\n Google Play Store Link - ");
        body.append("https://play.google.com/store/apps/details?id=com.torrora.android.apps.fb.btp");
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent, "Invite"));
        Log.d(TAG, "Exiting - inviteFriends");
    }

    /**
     * Wired from the update layout shown to expired apps; it opens the app's store listing.
     */
    public void updateApp(final View view) {
        openGooglePlayLink();
    }

    /**
     * Clearing the stored token makes the next launch request a new one through getAccessToken.
     * The open session is closed and the activity finishes.
     */
    public void logOff() {
        BTPPreferences.setAccessToken(null);
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            activeSession.close();
        }
        finish();
    }

    @Override
    public void reportGenerated(IncidentReport report) {
        Intent irIntenet = new Intent(this, IncidentReporterActivity.class);
        GlobalDataHolder.setIncidentReport(report);
        startActivity(irIntenet);
    }

    @Override
    public void MenuItemSelectedEvent(CustomMenuItem cmi) {
        if (cmi != null) {
            handleMenuItemSelection(cmi.getId());
        }
    }

    /**
     * Builds the CustomMenu grid with the same ids as the options menu, so handleMenuItemSelection
     * serves both. The public eye item is added only when settings enable it.
     */
    private void loadMainMenuItems() {
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

        CustomMenuItem cmi = new CustomMenuItem();
        cmi.setCaption(this.getResources().getString(R.string.action_find_fines));
        cmi.setImageResourceId(R.drawable.ic_action_view_as_list);
        cmi.setId(R.id.action_find_fines);
        menuItems.add(cmi);

        if (BTPPreferences.isPublicEyeEnabled()) {
            CustomMenuItem cmi1 = new CustomMenuItem();
            cmi1.setCaption(this.getResources().getString(R.string.public_eye));
            cmi1.setImageResourceId(R.drawable.eye);
            cmi1.setId(R.id.action_public_eye);
            menuItems.add(cmi1);
        }

        CustomMenuItem cmi1 = new CustomMenuItem();
        cmi1.setCaption(this.getResources().getString(R.string.panic_button));
        cmi1.setImageResourceId(R.drawable.women_helpline);
        cmi1.setId(R.id.action_women_help_line);
        menuItems.add(cmi1);

        CustomMenuItem cmi2 = new CustomMenuItem();
        cmi2.setCaption(this.getResources().getString(R.string.btp_page));
        cmi2.setImageResourceId(R.drawable.ic_action_fb);
        cmi2.setId(R.id.action_btp_page);
        menuItems.add(cmi2);

        CustomMenuItem cmi3 = new CustomMenuItem();
        cmi3.setCaption(this.getResources().getString(R.string.action_settings));
        cmi3.setImageResourceId(R.drawable.ic_action_settings);
        cmi3.setId(R.id.action_settings);
        menuItems.add(cmi3);

        CustomMenuItem cmi4 = new CustomMenuItem();
        cmi4.setCaption(this.getResources().getString(R.string.action_rate_app));
        cmi4.setImageResourceId(R.drawable.ic_action_important);
        cmi4.setId(R.id.action_rate_app);
        menuItems.add(cmi4);

        CustomMenuItem cmi5 = new CustomMenuItem();
        cmi5.setCaption(this.getResources().getString(R.string.action_invite));
        cmi5.setImageResourceId(R.drawable.ic_action_share);
        cmi5.setId(R.id.action_invite_app);
        menuItems.add(cmi5);

        CustomMenuItem cmi6 = new CustomMenuItem();
        cmi6.setCaption(this.getResources().getString(R.string.action_log_off));
        cmi6.setImageResourceId(R.drawable.power);
        cmi6.setId(R.id.action_log_off);
        menuItems.add(cmi6);
        // Items are set only while the menu is hidden; an error while setting them is shown in an
        // alert instead of ending the activity.
        if (!mMenu.isShowing()) {
            try {
                mMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Something went wroong!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    /**
     * Toggles the custom menu, anchored to the list view.
     */
    private void doMenu() {
        if (mMenu != null) {
            if (mMenu.isShowing()) {
                mMenu.hide();
            } else {
                mMenu.show(getListView());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean response = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            doMenu();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenu != null && mMenu.isShowing()) {
                mMenu.hide();
            } else {
                response = super.onKeyDown(keyCode, event);
            }
        } else {
            response = super.onKeyDown(keyCode, event);
        }
        return response;
    }

    /**
     * Called before most button actions, so an open custom menu does not stay over the next screen
     * or dialog.
     */
    public void hideMenu() {
        if (mMenu != null && mMenu.isShowing())
            mMenu.hide();
    }
}
