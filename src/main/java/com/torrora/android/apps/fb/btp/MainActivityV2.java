/*
 * Main screen activity: it shows a scrolling feed of posts from one public page, fetched with the
 * Facebook SDK, plus a navigation drawer and an options menu that open the other feature screens.
 * onCreate builds the feed from the page object restored by AppCacheManager, and onStart then gets
 * an access token, either stored in BTPPreferences or requested from FBDataFetcher. loadData opens
 * a session and starts the fetches. FBDataFetcher answers through the *Received callbacks, which
 * merge data into the shared page object with FBDataConverter and refresh the adapter. Server-side
 * settings are fetched into BTPPreferences, including the expiry date that onCreate checks before
 * showing an update screen instead of the feed. The page object is written back to the cache on
 * stop unless the user logged off.
 */
package com.torrora.android.apps.fb.btp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.torrora.android.apps.fb.btp.activities.HelplineNumberActivity;
import com.torrora.android.apps.fb.btp.activities.LiveTrafficMaps;
import com.torrora.android.apps.fb.btp.activities.PoliceStationSearchActivity;
import com.torrora.android.apps.fb.btp.activities.ViolationsListActivity;
import com.torrora.android.apps.fb.btp.adapters.FBPageArrayAdapterV2;
import com.torrora.android.apps.fb.btp.adapters.NavDrawerAdapter;
import com.torrora.android.apps.fb.btp.alarms.AlertAlarmService;
import com.torrora.android.apps.fb.btp.alarms.FineCheckAlarmService;
import com.torrora.android.apps.fb.btp.fines.FindFinesActivity;
import com.torrora.android.apps.fb.btp.itemanimator.CustomItemAnimator;
import com.torrora.android.apps.fb.btp.pojos.FBPage;
import com.torrora.android.apps.fb.btp.pojos.IncidentReport;
import com.torrora.android.apps.fb.btp.safety.PanicButton;
import com.torrora.android.apps.fb.btp.services.PanicButtonService;
import com.torrora.android.apps.fb.btp.util.AppCacheManager;
import com.torrora.android.apps.fb.btp.util.DividerItemDecoration;
import com.torrora.android.apps.fb.btp.util.EndlessRecyclerOnScrollListener;
import com.torrora.android.apps.fb.btp.util.ListViewUtil;
import com.torrora.android.apps.fb.btp.widget.CustomMenu;
import com.torrora.android.apps.fb.btp.widget.CustomMenuItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class MainActivityV2 extends ActionBarActivity implements
        FBDataFetcher.FBDataFetcherCallBack, IncidentReporter.IncidentReporterCallBack,
        NavDrawerAdapter.NavDrawerAdapterCallBack, CustomMenu.OnMenuItemSelectedListener,
        FBPageArrayAdapterV2.OnItemClickListener {
	
	/**
	 * Log tag used by every Log.d call in this activity.
	 */
	private static final String TAG = "MainActivityV2";

	/**
	 * The post data behind the feed, taken from FBPage.getInstance(). The adapter, the cache load
	 * and save, and every FBDataConverter call all work on this same object, so a change made by
	 * any of them shows up in the others.
	 */
	private FBPage page = FBPage.getInstance();
	/**
	 * Passed to saveUserDetails so its save button knows which action to resume once the user
	 * details are stored. Each value must differ from OPERATION_REPORRT_INCIDENT.
	 */
	private int OPERATION_AUTO_COMPLAINT = 1;
	/**
	 * Counterpart of OPERATION_AUTO_COMPLAINT. It tells saveUserDetails to call
	 * reportIncidentMenuItemClicked with the stored menu text after a successful save.
	 */
	private int OPERATION_REPORRT_INCIDENT = 2;
	private String fbSerializeFileName = "btptraffupdates.data";
	/**
	 * Set by logOff just before finish(). onStop then skips saveFBObject, so the cache that logOff
	 * has just cleared is not written again.
	 */
	private boolean isLogOffClicked = false;
	
	/**
	 * Adapter for the feed list. It holds the shared page and reports taps and long presses back
	 * through onItemClick and onItemLongClick.
	 */
	private FBPageArrayAdapterV2 mAdapter;
	private RecyclerView mTrafficUpdatesList;
	private RecyclerView mNavDrawerList;

	private DrawerLayout mDrawerLayout;
	private AdView adView;
	private ProgressBar mProgressBar;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Only read by hideMenu, doMenu and onKeyDown, which all check it for null before use.
	 */
	private CustomMenu mMenu;

	private RecyclerView.Adapter drawerAdapter;
	 /**
	  * The action mode started by a long press on a post. clearTrafficUpdateItemSelection finishes
	  * it before any new selection.
	  */
	 private ActionMode mActionMode;
	 private TrafficUpdateActionModeCallback actionModeCallback;

	 private ImageButton mFabButton;

	/**
	 * Set only after the user details are known to be saved. It builds the report and answers
	 * through reportGenerated.
	 */
	private IncidentReporter incidentReporter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The preferences must be in place before appExpired and every other BTPPreferences call
        // below, because all of them read from this store.
        BTPPreferences.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        // When expired, only the update layout is shown and the settings are fetched again. The
        // drawer, list and services are left uninitialised, so mDrawerLayout stays null, and
        // onStart and onResume rely on that.
        if (appExpired()) {
            setContentView(R.layout.update_app);
            try {
                // A fresh fetch may store a new expiry date, which the next launch checks again in
                // appExpired.
                loadAppInitialSettings();
            } catch (Exception ne) {
                Log.d(TAG, "Something went wrong while loading initial settings");
                ne.printStackTrace();
            }
        } else {
            // The first launch time is recorded once. Any later launch finds a positive value and
            // keeps it.
            if (BTPPreferences.getFirstLaunchTime() <= 0) {
                BTPPreferences.setFirstLaunchTime(System.currentTimeMillis());
            }
            setContentView(R.layout.activity_main_v2);

            // The ad loads only when both the global ad flag and the main-page check allow it.
            // Otherwise the ad view is found anyway and hidden so it takes no space.
            if (BTPPreferences.isAdEnabled() && BTPPreferences.canShowMainPageAd()) {
                AdRequest adRequest = AdMobUtil.getAdRequest(false);
                adView = (AdView) this.findViewById(R.id.adView);
                adView.loadAd(adRequest);
            } else {
                adView = (AdView) this.findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
            }

            // Drawer rows are matched later by their visible text, so each title here must equal
            // the string that handleMenuItemSelection(String) compares against. The single space
            // entry is a spacer row that no branch matches, so tapping it only closes the drawer.
            String[] menuTitles = {
                    getResources().getString(R.string.action_find_fines),
                    getResources().getString(R.string.action_search_police_station),
                    getResources().getString(R.string.helpline_numbers),
                    getResources().getString(R.string.violations_list),
                    getResources().getString(R.string.report),
                    getResources().getString(R.string.complaint_auto),
                    getResources().getString(R.string.public_eye),
                    getResources().getString(R.string.panic_button),
                    getResources().getString(R.string.btp_page), " ",
                    getResources().getString(R.string.action_rate_app),
                    getResources().getString(R.string.action_settings),
                    getResources().getString(R.string.action_invite),
                    getResources().getString(R.string.action_log_off)
            };

            // Parallel to menuTitles: icon i belongs to title i, and both arrays hold 14 entries.
            // Adding a row means adding to both at the same index.
            int[] menuIcons = {
                    R.drawable.ic_action_view_as_list,
                    R.drawable.ic_action_police_station,
                    R.drawable.ic_action_call,
                    R.drawable.ic_action_view_as_list,
                    R.drawable.ic_action_report,
                    R.drawable.ic_action_autorickshaw,
                    R.drawable.eye,
                    R.drawable.ic_action_panic,
                    R.drawable.ic_action_fb,
                    R.drawable.blank,
                    R.drawable.ic_action_important,
                    R.drawable.ic_action_settings,
                    R.drawable.ic_action_share,
                    R.drawable.power
            };

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Shows the home affordance that the drawer toggle below draws and handles.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.drawable.btp);
            getSupportActionBar().setTitle(null);

            // Tapping anywhere on the toolbar scrolls the feed back to the newest post at position
            // 0.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scroll list to first item
                    if (mTrafficUpdatesList != null) {
                        mTrafficUpdatesList.smoothScrollToPosition(0);
                    }
                }
            });

            mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_main_v2);

            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close);
            // Makes the toggle icon match the drawer's current open or closed state before the
            // listener is attached.
            actionBarDrawerToggle.syncState();

            mDrawerLayout.setDrawerListener(actionBarDrawerToggle);

            drawerAdapter = new NavDrawerAdapter(menuTitles, menuIcons, this);

            mNavDrawerList = (RecyclerView) findViewById(R.id.drawerList);
            mNavDrawerList.setAdapter(drawerAdapter);
            mNavDrawerList.setLayoutManager(new LinearLayoutManager(this));
            // Row order and content come from the two arrays above. The divider decoration only
            // adds separators between rows.
            mNavDrawerList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST));

            // Gesture detection
            final GestureDetector mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                // Returning true only for a single tap up makes mGestureDetector.onTouchEvent true
                // for taps, so drags and flings through the drawer list are not treated as
                // selections.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            mNavDrawerList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                    // Finds the row under the finger. Touches outside any row fall through with
                    // false, so the RecyclerView keeps its normal scrolling.
                    View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                    if (child != null && mGestureDetector.onTouchEvent(motionEvent)) {
                        TextView txtView = (TextView) child.findViewById(R.id.rowText);
                        TextView txtCollapse = (TextView) child.findViewById(R.id.rowTextCollapse);
                        if (txtView != null && txtView.getText() != null) {
                            // The report row does not navigate. It toggles its own submenu list,
                            // sizing the list to its children before showing it and switching the
                            // collapse marker between "+" and "-".
                            if (txtView.getText().equals(getResources().getString(R.string.report))) {
                                ListView subMenus = (ListView) child.findViewById(R.id.submenus);
                                if (subMenus.getVisibility() == View.GONE) {
                                    ListViewUtil.setListViewHeightBasedOnChildren(subMenus);
                                    subMenus.setVisibility(View.VISIBLE);
                                    txtCollapse.setText("-");
                                } else {
                                    subMenus.setVisibility(View.GONE);
                                    txtCollapse.setText("+");
                                }
                            } else {
                                // Every other row closes the drawer first and then dispatches on
                                // the row's text, so the new screen does not open with the drawer
                                // still showing.
                                mDrawerLayout.closeDrawers();
                                handleMenuItemSelection(txtView.getText().toString());
                            }
                        }
                        // Consuming the tap here stops the RecyclerView from also handling it as
                        // the start of a scroll.
                        return true;
                    }
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            });

            mProgressBar = (ProgressBar) this.findViewById(R.id.emptyListProgressBar);

            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

            mTrafficUpdatesList = (RecyclerView) this.findViewById(R.id.list);
            mTrafficUpdatesList.setLayoutManager(linearLayoutManager);

            mTrafficUpdatesList.setItemAnimator(new CustomItemAnimator());

            // Restores the posts saved by the last onStop into page before the adapter is built,
            // so the list can appear at once from cache.
            loadSavedFBObject();
            // With cached posts the list shows right away. With none, the spinner shows until a
            // page callback arrives, and pageDataReceived or newDataReceived swaps the two.
            if (page != null && page.getFBPagePosts().size() > 0) {
                mTrafficUpdatesList.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            } else {
                mTrafficUpdatesList.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            mAdapter = new FBPageArrayAdapterV2(page, R.layout.row_traffic_updates, this, this);
            mTrafficUpdatesList.setAdapter(mAdapter);
            // Check whether the application has specific settings from server
            try {
                // Runs after the ad check above, so values stored from this response only affect
                // checks made later, such as the next launch.
                loadAppInitialSettings();
            } catch (Exception ne) {
                Log.d(TAG, "Something went wrong while loading initial settings");
                ne.printStackTrace();
            }

            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_accent));
            // Pull-to-refresh asks for posts newer than those already held. The request string
            // comes from page, and the result arrives in newDataReceived, which stops the spinner.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    FBDataFetcher fbDataFetcher = new FBDataFetcher(MainActivityV2.this);
                    fbDataFetcher.refreshPageData(Constants.BTP_PAGE_ID,
                            page.getRefreshPostsReqString(), true);
                }
            });

            // The feed uses this listener both to end any long-press selection on scroll and to
            // page in older posts near the bottom.
            mTrafficUpdatesList.setOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                     // Scrolling can move or reuse the highlighted card's view, so the selection
                     // and its action mode are ended on any scroll.
                     clearTrafficUpdateItemSelection();
                }
                @Override
                public void onLoadMore(int current_page) {
                    // The refresh spinner doubles as the load-more indicator. moreDataReceived or
                    // errorReceived turns it off.
                    mSwipeRefreshLayout.setRefreshing(true);

                    FBDataFetcher fbDataFetcher = new FBDataFetcher(MainActivityV2.this);
                    fbDataFetcher.loadMorePageData(Constants.BTP_PAGE_ID,
                            page.getLoadMoreReqString(), true);
                }
            });

            // Start Panic Button Service if configured
            if (BTPPreferences.isPanicButtonConfigured() && BTPPreferences.isPowerButtonPressSendDistress()) {
                Intent pbService = new Intent(this, PanicButtonService.class);
                startService(pbService);
            }

            // Start Fine Check Service
            FineCheckAlarmService.setRecurringAlarm(this);
        }
	}

    @Override
    protected void onStop() {
    	Log.d(TAG, "onStop - Entering");
        // Skipped after logOff so the cache it cleared is not written back from the in-memory
        // page.
        if(!isLogOffClicked) {
        	saveFBObject();
        }
        super.onStop();
        Log.d(TAG, "onStop - Exiting");
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart - Entering");
        // Created up front, but only used on the branch where no token is stored. That branch
        // answers later through accessTokenReceived.
        FBDataFetcher fbDataFetcher = new FBDataFetcher(this);
        AccessToken accessToken = BTPPreferences.getAccessToken();
        // mDrawerLayout stays null when onCreate took the expired-app branch, which has no list.
        if (mDrawerLayout == null) {
            Log.d(TAG, "App expired, no data loaded");
        } else if (accessToken != null) {
            // A stored token skips the token request and goes straight to opening the session and
            // fetching data.
            loadData(accessToken);
        } else {
            fbDataFetcher.getAccessToken();
        }
        super.onStart();
        // Called after super.onStart so the screen is tracked under the name "MainActivityV2" each
        // time it becomes visible.
        BTPApplication.sendAppTracker(this.getApplication(), "MainActivityV2");
        Log.d(TAG, "onStart - Exiting");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the drawer when the user returns from a screen opened through it. The check
        // covers the expired layout, which has no drawer.
        if(mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

	/**
	 * Shows a no-connection message when no network is active. Otherwise it opens a session with
	 * the given token and, once the session reports opened, starts four loads: new posts, page
	 * details, system broadcasts and the next alert alarm.
	 */
	private void loadData(AccessToken accessToken) {

        final TextView msgTxt = (TextView) this.findViewById(R.id.emptyListTextView);
        ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.emptyListProgressBar);

        // isNetworkConnected only checks that some active network exists, so a network that is
        // present but offline still takes the session path.
        if(!isNetworkConnected()) {
            progressBar.setVisibility(View.INVISIBLE);
            msgTxt.setVisibility(View.VISIBLE);
            msgTxt.setText(R.string.connection_unavialable);
        } else {
            Session.openActiveSessionWithAccessToken(this, accessToken, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState sessionState, Exception e) {
                    // Callbacks for states other than opened are ignored, so a failed open leaves
                    // the spinner showing.
                    if (session.isOpened()) {
                        // update data once logged in
                        BTPPreferences.setFirstLogin(false);
                        FBDataFetcher fbDataFetcher = new FBDataFetcher(MainActivityV2.this);
                        fbDataFetcher.refreshPageData(Constants.BTP_PAGE_ID,
                                page.getRefreshPostsReqString(), true);
                        // The page details answer in pageBasicDetailsReceived, which fills page
                        // fields such as the phone number that callBTP prefers.
                        fbDataFetcher.loadPageBasicDetials(Constants.BTP_PAGE_ID, true);
                        fbDataFetcher.loadSystemBroadcasts(true);
                        AlertAlarmService.setNextAlarm(MainActivityV2.this);
                    }
                }
            });
        }
	}

	@Override
	public void accessTokenReceived(AccessToken accessToken) {
		// The token is used first and stored second. A stored token lets the next onStart skip the
		// token request entirely.
		if (accessToken != null) {
			loadData(accessToken);
			BTPPreferences.setAccessToken(accessToken);
		} else {
            // A null token cannot load anything, so the spinner is hidden and an explanatory
            // message takes its place.
            final TextView msgTxt = (TextView) this.findViewById(R.id.emptyListTextView);
            ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.emptyListProgressBar);
            progressBar.setVisibility(View.INVISIBLE);
			msgTxt.setText(R.string.fb_access_token_null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainv2, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Routes by menu id through the int overload. super still runs so the base class can
	    // handle items, such as home, that no branch here matches.
	    handleMenuItemSelection(item.getItemId());
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one openPanicButtonActivity uses. RESULT_OK from that screen
        // closes this activity and sends the user to the home screen. Every other result is handed
        // to the Facebook session.
        if (requestCode == Constants.REQ_CODE_PANIC_BUTTON) {
            // Any other result from the panic screen is ignored and this activity stays open.
            if (resultCode == Activity.RESULT_OK) {
                // finish the current activity and go to the home screen
                finish();
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        }
        else {
            // Pass the result on to the Facebook session
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }


    @SuppressWarnings("rawtypes")
    @Override
	public void pageDataReceived(com.facebook.model.GraphObject data) {
		// The full page result is merged into the shared page through FBDataConverter. The list is
		// then shown in place of the spinner and any refresh spinner is stopped.
		FBDataConverter.addAllPosts(page, data);
		mAdapter.notifyDataSetChanged();
		mProgressBar.setVisibility(View.GONE);
		mTrafficUpdatesList.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
	}

    @SuppressWarnings("rawtypes")
    @Override
    public void systemBroadCastReceived(com.facebook.model.GraphObject data) {
        // Broadcast posts are merged into the same page object, so notifying the adapter is enough
        // to show them alongside the feed.
        FBDataConverter.addSystemBroadcastPosts(page, data);
		mAdapter.notifyDataSetChanged();
    }

	@Override
	public void errorReceived(FacebookRequestError error, String action) {
		// Every error stops both spinners, so the list never stays in a loading state after a
		// failed request.
		mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        // Only error code 4 on the loadPagePosts action switches to the cached posts from the
        // settings server. Any other error just leaves the current list as it is.
        if (error != null && error.getErrorCode() == 4 && action.equalsIgnoreCase("loadPagePosts")) {
            loadLatestBTPUpdatesFromServerCache();
        }
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void moreDataReceived(com.facebook.model.GraphObject data) {
		// Older posts are appended at the bottom of page, which keeps the user's current scroll
		// position in place.
		mSwipeRefreshLayout.setRefreshing(false);
		FBDataConverter.addPostsToBottom(page, data);
		mAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void newDataReceived(com.facebook.model.GraphObject data) {
		// A null result from a refresh leaves the list unchanged and the swipe spinner running.
		if (data != null) {
			FBDataConverter.addPostsToTop(page, data);
			mAdapter.notifyDataSetChanged();
			mProgressBar.setVisibility(View.GONE);
			mTrafficUpdatesList.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void pageBasicDetailsReceived(com.facebook.model.GraphObject data) {
		// Updates fields like the page phone number in place. Nothing in the visible list changes,
		// so the adapter is not notified.
		if (data != null) {
			FBDataConverter.updateBasicDetails(page, data);
		}
	}

	public void openFindFines() {
		Intent intent = new Intent();
		intent.setClass(this, FindFinesActivity.class);
		startActivity(intent);
	}

	public void openPoliceStationSearch() {
        // Hides the custom menu if it is up, so it is not left showing on top when the user comes
        // back.
        hideMenu();
		Intent intent = new Intent();
		intent.setClass(this, PoliceStationSearchActivity.class);
		startActivity(intent);
	}


	public void callBTP(View view) {
		hideMenu();
        // Prefers the number fetched with the page details and falls back to the one stored in
        // preferences. When both are null, nothing happens.
        String phoneNum = null;
		if(page.getPhoneNumber() != null) {
			phoneNum = page.getPhoneNumber();
		} else {
            phoneNum = BTPPreferences.getBTPPhoneNumber();
        }
        if (phoneNum != null) {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // has to press call. A failure to start it is reported in a toast instead of
                // crashing.
                Intent my_callIntent = new Intent(Intent.ACTION_DIAL);
                my_callIntent.setData(Uri.parse("tel:" + phoneNum));
                startActivity(my_callIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error in your phone call" + e.getMessage(), Toast.LENGTH_LONG).show();

            }
        }
	}

    /**
     * Needs saved user details. If they are missing, it opens the details dialog, which does not
     * block, so the second check runs at once and shows the toast. The dialog's save button then
     * calls this method again, and that call makes the check afresh.
     */
    public void openAutocomplaint(View view) {
        if(!BTPPreferences.isUserDataSaved()) {
            saveUserDetails(OPERATION_AUTO_COMPLAINT, view);
        }
        if(BTPPreferences.isUserDataSaved()) {
            Intent autoCompIntent = new Intent(this, AutoComplaintActivity.class);
            startActivity(autoCompIntent);
        } else {
            Toast.makeText(this, "User Data Required", Toast.LENGTH_LONG).show();
        }
    }

    public void openHelplineActivity() {
        hideMenu();
        Intent intent = new Intent();
        intent.setClass(this, HelplineNumberActivity.class);
        startActivity(intent);
    }

    public void openViolationsListActivity() {
        hideMenu();
        Intent intent = new Intent();
        intent.setClass(this, ViolationsListActivity.class);
        startActivity(intent);
    }

    public void openLiveTrafficMap() {
        hideMenu();
        Intent intent = new Intent();
        intent.setClass(this, LiveTrafficMaps.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isProcessed = false;
        // The menu key is always consumed. It only hides the custom menu if that is showing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {// menu key
            doMenu();
            isProcessed = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && mMenu != null && mMenu.isShowing()) {
            mMenu.hide();
            isProcessed = true;
        }
        if (!isProcessed) {
            isProcessed = super.onKeyDown(keyCode, event);
        }
        return isProcessed;
    }

    public void hideMenu() {
        if (mMenu != null && mMenu.isShowing()) {
            mMenu.hide();
        }
    }


	/**
	 * Fetches settings from the server in the background and copies the recognised keys into
	 * BTPPreferences. The response is a ";"-separated list of key=value pairs, for example
	 * "enableAds=true;mainScreenAdWaitDays=3". Unknown keys, entries without "=", and network
	 * failures are all ignored.
	 */
	private void loadAppInitialSettings() {

        String url = "https://settings-server.example/appsettings"
                +  "?reqType=GET_INITIAL_SETTINGS"
                +  "&appversioncode=34";

        GenericHttpAsyncTask.GenericHttpCallback callback = new GenericHttpAsyncTask.GenericHttpCallback() {

            @Override
            public void onSuccess(String response) {

                if (response != null && response.length() > 0) {
                    String delim = ";";
                    String settings[] = response.split(delim);
                    if (settings != null && settings.length > 0) {
                        for(String setting : settings) {
                            // Only the first two parts after splitting on "=" are used, so "a=b=c"
                            // stores "b" for key "a", and an entry like "a=" has one token and is
                            // skipped.
                            String tokens[] = setting.split("=");
                            if(tokens != null && tokens.length > 1 ) {
                                String key = tokens[0];
                                String value = tokens[1];

                                if(key.equals("enablePublicEye")) {
                                    // Boolean.valueOf gives true only for "true" in any letter
                                    // case. Any other text, such as "yes" or "1", stores false.
                                    BTPPreferences.setPublicEyeEnabled(Boolean.valueOf(value));
                                } else if(key.equals("imgCompRatio")) {
                                    BTPPreferences.setImageCompRatio(Integer.valueOf(value));
                                } else if(key.equals("enableAds")) {
                                    BTPPreferences.setAdEnabled(Boolean.valueOf(value));
                                } else if(key.equals("appExpDate")) {
                                    BTPPreferences.setAppExpDate(value);
                                } else if(key.equals("fbPostLimt")) {
                                    BTPPreferences.setFBPostLimit(value);
                                } else if(key.equals("womenDistressNo")) {
                                    BTPPreferences.setWomenDistressNumber(value);
                                } else if(key.equals("alertPatterns")) {
                                    BTPPreferences.setAlertPatterns(value);
                                }  else if(key.equals("womenDistressNo")) {
                                    BTPPreferences.setWomenDistressNumber(value);
                                }  else if(key.equals("enableMainScreenAds")) {
                                    BTPPreferences.setMainPageAd(Boolean.valueOf(value));
                                }  else if(key.equals("mainScreenAdWaitDays")) {
                                    BTPPreferences.setMainPageAdWaitDays(Integer.valueOf(value));
                                }  else if(key.equals("enableAutoComplaintSMS")) {
                                    BTPPreferences.setAutoComplaintSMSEnabled(Boolean.valueOf(value));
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
                // fail silently
            }
        };

        GenericHttpAsyncTask getter = new GenericHttpAsyncTask(callback);
        try {
            // execute hands the URL to the background task. onSuccess or onFailure run later,
            // after onCreate has returned.
            getter.execute(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }



    }

    /**
     * Fallback used by errorReceived. It fetches recent posts from the settings server as JSON and
     * merges them into page the same way a normal page load does, then shows the list and stops
     * the spinners.
     */
    private void loadLatestBTPUpdatesFromServerCache() {

        Log.d(TAG, "Entering loadLatestBTPUpdatesFromServerCache");

        String url = "https://settings-server.example/fbAccess"
                +  "?reqType=GET_BTP_LATEST_POSTS"
                +  "&appversioncode=34";

        GenericHttpAsyncTask.GenericHttpCallback callback = new GenericHttpAsyncTask.GenericHttpCallback() {

            @Override
            public void onSuccess(String response) {

                // An empty body or the literal text "null" means the server has no cached posts,
                // so the current list is left untouched.
                if (response != null && response.length() > 0 && !response.equalsIgnoreCase("null")) {
                    try {
                        FBDataConverter.addAllPosts(page, new JSONObject(response));
                        mAdapter.notifyDataSetChanged();
                        mProgressBar.setVisibility(View.GONE);
                        mTrafficUpdatesList.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        Log.d(TAG, "BTP Updates from cache server loaded");
                    } catch(Exception ex) {
                        // Parsing or merge failures are only logged, so the list keeps whatever it
                        // showed before.
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                Log.d(TAG, "BTP Updates from cache server could not be loaded due to an error. " + error);
                // fail silently
            }
        };

        GenericHttpAsyncTask getter = new GenericHttpAsyncTask(callback);
        try {
            getter.execute(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Drawer dispatch by visible text, compared against the same string resources used to build
	 * menuTitles. The report row never reaches here, because the drawer's touch listener toggles
	 * its submenu instead.
	 */
	private void handleMenuItemSelection(String menuItem) {
        if (menuItem.equals(getResources().getString(R.string.action_find_fines))) {
            openFindFines();

        } else if (menuItem.equals(getResources().getString(R.string.action_search_police_station))) {
            openPoliceStationSearch();
        } else if (menuItem.equals(getResources().getString(R.string.helpline_numbers))) {
            openHelplineActivity();
        } else if(menuItem.equals(getResources().getString(R.string.violations_list))) {
            openViolationsListActivity();
        } else if(menuItem.equals(getResources().getString(R.string.complaint_auto))) {
            // There is no view to pass from the drawer, so null is passed, and after the details
            // dialog that same null goes through the save callback again.
            openAutocomplaint(null);
        }  else if(menuItem.equals((getResources().getString(R.string.public_eye))) ) {
            openPublicEye();
        } else if(menuItem.equals(getResources().getString(R.string.btp_page))) {
            openFacebookPage();
        } else if(menuItem.equals(getResources().getString(R.string.panic_button))) {
            openPanicButtonActivity();
        } else if(menuItem.equals(getResources().getString(R.string.action_settings))) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
        } else if(menuItem.equals(getResources().getString(R.string.action_rate_app))) {
            openGooglePlayLink();
        } else if(menuItem.equals(getResources().getString(R.string.action_invite))) {
            inviteFriends();
        } else if(menuItem.equals(getResources().getString(R.string.action_log_off))) {
            logOff();
        }
	}

    /**
     * Options-menu dispatch by item id. Live traffic is reached only from this path, while police
     * station search, helpline and violations list are reached only from the drawer.
     */
    private void handleMenuItemSelection(int menuItem) {

        if (menuItem == R.id.action_find_fines) {
            openFindFines();
        } else if (menuItem == R.id.action_public_eye) {
            openPublicEye();
        } else if (menuItem == R.id.action_women_help_line) {
            openPanicButtonActivity();
        } else if (menuItem == R.id.action_btp_page) {
            openFacebookPage();
        } else if (menuItem == R.id.action_settings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
        } else if (menuItem == R.id.action_rate_app) {
            openGooglePlayLink();
        } else if (menuItem == R.id.action_invite_app) {
            inviteFriends();
        } else if (menuItem == R.id.action_log_off) {
            logOff();
        } else if (menuItem == R.id.action_live_traffic) {
            openLiveTrafficMap();
        }

    }

    private void openPublicEye() {
        // Looks for the separate Public Eye app by package name. When it is not installed, the
        // launch intent is null and the user is offered its store page instead.
        Intent intent = getPackageManager().
                getLaunchIntentForPackage("com.btp.PublicEye");
        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Offer to download the app from the market
            String message = getResources().getString(R.string.public_eye_download_message);
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNegativeButton(R.string.Cancel, null)
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Bring up playstore
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=com.btp.PublicEye"));
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    /**
     * Started for a result so that onActivityResult can recognise REQ_CODE_PANIC_BUTTON and leave
     * for the home screen on RESULT_OK.
     */
    private void openPanicButtonActivity() {
        Intent intent = new Intent();
        intent.setClass(MainActivityV2.this, PanicButton.class);
        startActivityForResult(intent, Constants.REQ_CODE_PANIC_BUTTON);
    }

    private void openFacebookPage() {
        hideMenu();
        Intent intent = null;
        // Tries the Facebook app's page link first. If no app can handle it, startActivity throws
        // and the same page opens in a browser through the web address.
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/147207215344994"));
            startActivity(intent);
        } catch(Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/147207215344994")));
        }

    }

	/**
	 * The local starts as null, so the check always passes and the result is always the mobile
	 * number stored in preferences, which may itself be null.
	 */
	private String getMyPhoneNumber() {
		String phoneNum = null;

		if (phoneNum == null || phoneNum.length() == 0) {
			phoneNum = BTPPreferences.getUserMobileNo();
		}
		return phoneNum;
	}

	/**
	 * Shows a non-cancelable dialog that asks for name, mobile and email, pre-filled from
	 * preferences. obj is a View for the auto complaint and the menu text String for incident
	 * reports, and the save button casts it to match the operation.
	 */
	private void saveUserDetails( final int operation, final Object obj) {
		String phoneNum = getMyPhoneNumber();
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.user_reg);
		dialog.setTitle("Require User Details                  ");

		final EditText txtUserName = (EditText) dialog .findViewById(R.id.txt_ur_name);
		final EditText txtUserMobile = (EditText) dialog.findViewById(R.id.txt_ur_phone);
		final EditText txtUserEmail = (EditText) dialog.findViewById(R.id.txt_ur_email);
		final Button save = (Button) dialog.findViewById(R.id.btn_ur_save);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_ur_cancel);

		// read the username from preferences
		txtUserName.setText(BTPPreferences.getUserName());

		// The number is stored again and shown only if it passes isValidPhoneNumber. Otherwise the
		// mobile field starts empty.
		if(isValidPhoneNumber(phoneNum)) {
			BTPPreferences.setUserMobileNo(phoneNum);
			txtUserMobile.setText(getMyPhoneNumber());
		}

		txtUserEmail.setText(BTPPreferences.getUserEmail());

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "User details required", Toast.LENGTH_LONG).show();
			}
		});

		/**
		 * Save Details
		 */
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = txtUserName.getText().toString();
				String phone = txtUserMobile.getText().toString();
				String email = txtUserEmail.getText().toString();

				boolean canContinue = true;

				// The name is optional: an empty name is neither stored nor a reason to stop.
				if(name != null && name.length() > 0) {
					BTPPreferences.setUserName(name);
				}

				// Phone and email are each checked on their own, so both error toasts can appear
				// from one tap and the dialog stays open until both are valid.
				if(isValidPhoneNumber(phone)) {
					BTPPreferences.setUserMobileNo(phone);
				} else {
					canContinue = false;
					Toast.makeText(getApplicationContext(), "Please enter a valid mobile number", Toast.LENGTH_LONG).show();
				}

				if(isValidEmail(email)) {
					BTPPreferences.setUserEmail(email);
				} else {
					canContinue = false;
					Toast.makeText(getApplicationContext(), "Please enter a valid email id", Toast.LENGTH_LONG).show();
				}

				// On success the original action is retried through its entry method, which checks
				// isUserDataSaved again.
				if(canContinue) {
					dialog.dismiss();
					if(operation == OPERATION_AUTO_COMPLAINT)
					{
						openAutocomplaint((View)obj);						
					}
					else if(operation ==OPERATION_REPORRT_INCIDENT)
					{
						reportIncidentMenuItemClicked((String)obj);						
					}
				}

			}
		});
		// Back and outside taps cannot close the dialog, so it ends only through save or cancel.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Accepts exactly 10 digits, optionally preceded by "+91", "+91-" or "0". For example
	 * "9876543210", "+91-9876543210" and "09876543210" pass, while "987654321" (9 digits) and
	 * "+9198765432101" fail.
	 */
	public static final boolean isValidPhoneNumber(String target) {
		if (target == null || target.length() == 0)
			return false;
		else
			return target.matches("^((\\+91-?)|0)?[0-9]{10}$");
	}
	
	private boolean isValidEmail(String email) {
		if(email == null || email.length() == 0) {
			return false;
		} else {
			return email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		}
	}

    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }

    /**
     * Returns true only when the stored expiry date lies at least one whole day in the past. When
     * DateUtil returns null, the app counts as not expired. Within five days before expiry, a
     * reminder toast is shown as a side effect.
     */
    private boolean appExpired() {

        boolean isExpired = true;

        // The stored value is parsed with the day-month-year pattern "dd-MM-yyyy".
        Date expDate = DateUtil.getDate(BTPPreferences.getAppExpDate(), "dd-MM-yyyy");

        if(expDate != null) {
            long expDateInMS = expDate.getTime();
            long currDateInMS = System.currentTimeMillis();
            // milliseconds in a day
            int days = (int) ((currDateInMS - expDateInMS)/86400000L);

            // Integer division truncates toward zero. At 2.5 days past expiry, days = 2 and the
            // app is expired. At 0.5 days past, days = 0 and it is not, and neither is it warned.
            // At 3.2 days before, days = -3 and the toast reads "expire in 3 days".
            if(days > 0) {
                // App is no longer valid so return true
                return isExpired;
            } else if(days < 0 && days > -5){
                // notify if less than 5 days to expire
                Toast.makeText(this, "This version of app will expire in " + (days *-1) + " days. Please update to the latest version", Toast.LENGTH_LONG).show();

            }
        }

        return false;

    }

	/**
	 * Opens this app's own store listing. updateApp and the rate-app menu item both come here.
	 */
	private void openGooglePlayLink() {
		Log.d(TAG, "Entering - openGooglePlayLink");
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torrora.android.apps.fb.btp")));
		Log.d(TAG, "Exiting - openGooglePlayLink");
	}

    private void inviteFriends() {
		Log.d(TAG, "Entering - inviteFriends");

        // Builds a plain-text share intent and lets the system chooser pick the app that sends it.
        String subject = "I started using BTP Android app, check it out!!";
        StringBuffer body = new StringBuffer();
        body.append("An android app for Bangalore road users in collaboration with Bangalore Traffic Police.");
        body.append("\n Download your copy from Google Playstore today. It's totally free ");
        body.append("\n Google Play Store Link - ");
        body.append("https://play.google.com/store/apps/details?id=com.torrora.android.apps.fb.btp");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent,"Invite"));

		Log.d(TAG, "Exiting - inviteFriends");
    }
	
	/**
	 * Button handler on the update_app layout shown when the app has expired.
	 */
	public void updateApp(View view) {
		openGooglePlayLink();
	}

	/**
	 * Forgets the stored token, closes any active session and clears the cache, then finishes. The
	 * flag must be set before finish() so the onStop that follows does not save the page again.
	 */
	public void logOff() {
		BTPPreferences.setAccessToken(null);
		Session activeSession = Session.getActiveSession();
		if(activeSession != null) {
			activeSession.close();
		}
		isLogOffClicked = true;		
		new AppCacheManager(this).clearCache();
		finish();
	}

	@Override
	public void reportIncidentMenuItemClicked(String menuItem) {
		// Assumes the drawer exists, which holds outside the expired layout, where the drawer and
		// its submenu are set up.
		mDrawerLayout.closeDrawers();
		
		// Same pattern as openAutocomplaint: the dialog does not block, so the second check runs
		// at once, and the dialog's save button calls this method again with the same menu text.
		if(!BTPPreferences.isUserDataSaved()) {
			saveUserDetails(OPERATION_REPORRT_INCIDENT, menuItem);
		}
		if(BTPPreferences.isUserDataSaved()) {
			incidentReporter = new IncidentReporter(this, this);
			incidentReporter.handleIncident(menuItem);
		} 
	}

    @Override
    public void reportGenerated(IncidentReport incidentReport) {
        // The intent carries no extras. The report is handed over through GlobalDataHolder just
        // before the activity starts.
        Intent irIntenet = new Intent(this, IncidentReporterActivity.class);
		GlobalDataHolder.setIncidentReport(incidentReport);
        startActivity(irIntenet);
    }

    @Override
    public void MenuItemSelectedEvent(CustomMenuItem selection) {
        // A null selection is ignored. Otherwise the item id goes through the same dispatch as the
        // options menu.
        if(selection != null) {
            handleMenuItemSelection(selection.getId());
        }
    }

    private void doMenu() {
    	if (mMenu != null && mMenu.isShowing()) {
            mMenu.hide();
        }
	}
    
    private void copyToClipBoard(String trafficUpdateMsg) {
		Log.d(TAG, "Entering - copyToClipBoard");
		// Puts the post text on the system clipboard under the label "BTP_Traffic_Update",
		// replacing whatever was there before.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("BTP_Traffic_Update", trafficUpdateMsg);
		clipboard.setPrimaryClip(clip);		
		Log.d(TAG, "Exiting - copyToClipBoard");
	}

	/**
	 * Builds a share intent whose subject carries the post time and whose body wraps the post text
	 * in blank lines, followed by an app credit and store link.
	 */
	private void shareTrafficUpdates(String dateTime, String updateBody) {
		Log.d(TAG, "Entering - shareTrafficUpdates");
		
		String subject = "BTP Traffic Update at " + dateTime;
		StringBuffer body = new StringBuffer();
		body.append("\n").append(" ").append("\n");
		body.append(updateBody);
		body.append("\n").append(" ").append("\n");
		body.append("\n Shared via \"Bangalore Traffic Police Info\" Android App");
		body.append("\n Google Play Store Link - ");
		body.append("https://play.google.com/store/apps/details?id=com.torrora.android.apps.fb.btp");

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		startActivity(Intent.createChooser(intent,"Share"));
		Log.d(TAG, "Exiting - shareTrafficUpdates");
	}

	/**
	 * Action mode for one long-pressed post. It highlights the card and hides the toolbar while
	 * active, offers copy and share, and restores both when the mode ends.
	 */
	private class TrafficUpdateActionModeCallback implements ActionMode.Callback {
		
		/**
		 * The card chosen at construction time, taken from the adapter's current selection. An
		 * instance must therefore be created only after the adapter has recorded the long-pressed
		 * view.
		 */
		View view;
		private Color orgBGColor;
		private Drawable orgDrawable;
		
		public TrafficUpdateActionModeCallback() {
            view = mAdapter.getCurrSelectedView();
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.traffic_update_select_item, menu);
			
			// Saves the card's background so onDestroyActionMode can put it back after the
			// highlight color is applied.
			orgDrawable = view.getBackground();

            ((CardView) view).setCardBackgroundColor(getResources().getColor(R.color.main_list_item_selected_background));
			
			getSupportActionBar().hide();
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu did not change, so it is not redrawn.
            return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Both texts are read from the selected card's own views, so the copied or shared text
            // is exactly what the card shows.
            TextView txtViewMsg = (TextView) view.findViewById(R.id.txt_fpp_message);
            TextView txtViewTime = (TextView) view.findViewById(R.id.txt_fpp_time);

			switch (item.getItemId()) {
			case R.id.action_copy_clipboard:
				copyToClipBoard(txtViewMsg.getText().toString());
				Toast.makeText(MainActivityV2.this, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
				// Finishing the mode runs onDestroyActionMode, which removes the highlight and
				// brings the toolbar back.
				mode.finish();
				break;
                
			case R.id.action_share:
				shareTrafficUpdates(txtViewTime.getText().toString(), txtViewMsg.getText().toString());
				mode.finish();
				break;
			
			default:
				break;
			}			
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
            // Puts back the saved background and then sets the card color to white, so the
            // highlight is gone whatever color the card had before.
            view.setBackground(orgDrawable);

            ((CardView) view).setCardBackgroundColor(getResources().getColor(android.R.color.white));
			getSupportActionBar().show();
		}
		
	}

    /**
     * Ends any running action mode, which also restores the card through onDestroyActionMode, and
     * shows the toolbar even when no mode was running.
     */
    private void clearTrafficUpdateItemSelection() {
       if (mActionMode != null) {
           mActionMode.finish();
       }
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
    }

	// onClick listener for traffic update item
    @Override
    public void onItemClick(View view) {
        clearTrafficUpdateItemSelection();

        ImageView img_fpp = (ImageView) view.findViewById(R.id.img_fpp);
        // Zooms only when the post has a visible image. The cast assumes the image view holds a
        // BitmapDrawable.
        if (img_fpp != null && img_fpp.getDrawable() != null && img_fpp.getVisibility() == View.VISIBLE) {
            Bitmap bitmap = ((BitmapDrawable) img_fpp.getDrawable()).getBitmap();
            if(bitmap != null) {
                zoomImageFromThumb(img_fpp, bitmap);
            }
        }
    }

    // onLongClick listener for traffic update item
    @Override
    public void onItemLongClick(View view) {
        clearTrafficUpdateItemSelection();

        // A fresh callback is made for each long press so it picks up the card the adapter has
        // just marked as selected.
        actionModeCallback = new TrafficUpdateActionModeCallback();
        mActionMode = startActionMode(actionModeCallback);
    }

    @Override
    public void userDataReceived(GraphUser graphUser){
	    // Only the name from the Facebook user is kept, stored as the default for the user-details
	    // dialog.
	    if(graphUser != null) {
	        BTPPreferences.setUserName(graphUser.getName());
        }
    }

    /**
     * Shows the post image full size in the shared expanded_image view and hides the thumbnail by
     * setting its alpha to 0. Tapping the large image reverses both steps.
     */
    private void zoomImageFromThumb(final View thumbView, Bitmap bitmapImage) {
		// Show the large image
		final ImageView expandedImageView = (ImageView) findViewById(R.id.expanded_image);
		expandedImageView.setImageBitmap(bitmapImage);
		
        expandedImageView.setVisibility(View.VISIBLE);
        // thumbView - the small image to zoom from
        thumbView.setAlpha(0.0f);
        
        // Upon clicking the zoomed-in image, hide it and
        // show the thumbnail again.
        expandedImageView.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View view) {
	        		thumbView.setAlpha(1f);
	        		expandedImageView.setVisibility(View.GONE);
	        	}        	
        });
        
    }

    /**
     * Writes the shared page to the app cache. onStop calls this except after logOff.
     */
    private void saveFBObject() {
    	AppCacheManager cacheManager = new AppCacheManager(this);
    	cacheManager.saveFBObject(page);
    }
    
    /**
     * Fills the shared page from the app cache in place. onCreate calls it before building the
     * adapter.
     */
    private void loadSavedFBObject() {
    	AppCacheManager cacheManager = new AppCacheManager(this);
    	cacheManager.loadSavedFBObject(page);
    }

}
