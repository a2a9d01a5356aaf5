/*
 * Checks the Facebook page for new traffic posts each time the service is started, then raises a
 * notification for alert posts and refreshes the home-screen widgets. onHandleIntent loads
 * preferences, reopens the cached Facebook session and asks FBDataFetcher to refresh the page. The
 * fetcher reports back through the callback methods, and only pageDataReceived and newDataReceived
 * act on the data. Both merge posts into the shared FBPage singleton, then run showAlerts,
 * updateWidgets and a cache save, in that order. BTPPreferences holds the alert switches, the peak
 * hour windows and the last alerted post time, which stops a post from being announced twice.
 */
package com.torrora.android.apps.fb.btp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.torrora.android.apps.fb.btp.pojos.FBPage;
import com.torrora.android.apps.fb.btp.pojos.FBPagePost;
import com.torrora.android.apps.fb.btp.util.AppCacheManager;
import com.torrora.android.apps.fb.btp.widget.BTPWidgetProvider;
import com.torrora.android.apps.fb.btp.widget.BTPWidgetStdMessages;

import java.util.List;

public class BTPAlertService extends IntentService implements
		FBDataFetcher.FBDataFetcherCallBack {

	final private static String TAG = "BTPAlertService";

	public BTPAlertService() {
		super("BTPAlertService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Checking for any alerts");
		// BTPPreferences reads from a static SharedPreferences, so it must be set here before any
		// callback or helper below consults it.
		BTPPreferences.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));

		// First try to open a session from cache.
		Session.openActiveSessionFromCache(getApplicationContext());
		// The service passes itself as the callback, so fetched data returns through
		// pageDataReceived or newDataReceived and failures through errorReceived.
		FBDataFetcher fbDataFetcher = new FBDataFetcher(this);
		fbDataFetcher.refreshPageData(Constants.BTP_PAGE_ID, FBPage
				.getInstance().getRefreshPostsReqString(), false);
	}

	@Override
	public void accessTokenReceived(AccessToken accessToken) {

	}

	@Override
	public void userDataReceived(GraphUser user) {

	}

	@Override
	public void pageBasicDetailsReceived(GraphObject pageDetails) {

	}

	@Override
	public void pageDataReceived(GraphObject data) {
		FBDataConverter.addAllPosts(FBPage.getInstance(), data);
		// Alerts run before the cache save, so posts that showAlerts marks as shown are already
		// flagged when the page is saved.
		showAlerts();
		updateWidgets();
		
		AppCacheManager cacheManager = new AppCacheManager(this);
	    cacheManager.saveFBObject(FBPage.getInstance());		
	}

	@Override
	public void newDataReceived(GraphObject data) {
		// Apart from merging with addPostsToTop instead of addAllPosts, this path matches
		// pageDataReceived.
		FBDataConverter.addPostsToTop(FBPage.getInstance(), data);
		showAlerts();
		updateWidgets();
		
		AppCacheManager cacheManager = new AppCacheManager(this);
	    cacheManager.saveFBObject(FBPage.getInstance());
	}

	@Override
	public void moreDataReceived(GraphObject data) {
		// ignore not handling
	}

	@Override
	public void systemBroadCastReceived(GraphObject data) {
		// ignore not handling
	}

	@Override
	public void errorReceived(FacebookRequestError errorMessage, String type) {
		// Errors are only logged, so the alerts, widgets and cache stay as they were until a later
		// run fetches data.
		Log.d(TAG, "Error getting data from FB: "
				+ errorMessage.getErrorCode() + ":"
				+ errorMessage.getErrorMessage());
	}

	/*
	 * Parses through posts and shows recent unseen messages as alert
	 */
	private void showAlerts() {
		if (canShowAlerts()) {
			List<FBPagePost> newPosts = FBPage.getInstance().getNewPostsSince(
					Constants.ALERT_EXPIRE_TIME);
			StringBuffer sbf = new StringBuffer();
			boolean hasAlert = false;
			long newAlertTime = 0;
			for (FBPagePost post : newPosts) {
				// A post qualifies only if it is flagged as an alert, not yet shown, and newer
				// than the stored last alert time. For example, with a stored time of 150 ms,
				// posts created at 100 and 200 ms yield only the 200 ms post.
				if (post.isAlert() && (!post.isAlertShown())
						&& (post.getCreatedTimeInMiliSecond() > BTPPreferences
								.getLastPostAlertTime())) { // check if already
															// alerted
					sbf.append(post.getMessage() + "\n");
					post.setAlertShown(true);
					// newAlertTime keeps the newest qualifying creation time whatever the list
					// order, so the stored mark moves to the latest alerted post.
					if (post.getCreatedTimeInMiliSecond() > newAlertTime) {
						newAlertTime = post.getCreatedTimeInMiliSecond();
					}
					hasAlert = true;
				}
			}
			// Several qualifying posts become one notification, with their messages joined one per
			// line. The stored time changes only when a notification was actually sent.
			if (hasAlert) {
				sendNotification(this, sbf.toString());
				BTPPreferences.setLastPostAlertTime(newAlertTime);
			}

		}
	}

	/*
	 * Check if alerts can be shown based on user preferences
	 */

	private boolean canShowAlerts() {
		// Returns true only when alerts are enabled and either peak-hour filtering is off or the
		// current time falls in the AM or PM window. The AM window is tested first.
		if (BTPPreferences.showAlerts()) {
			if (BTPPreferences.showOnlyPeakHourAlerts()) {
				if (DateUtil.isCurrTimeBetween(
						BTPPreferences.getPeakHourAMStartTime(),
						BTPPreferences.getPeakHourAMEndtTime())) {
					Log.d(TAG, "Curr Time is between AM peak hours");
					return true;
				} else if (DateUtil.isCurrTimeBetween(
								BTPPreferences.getPeakHourPMStartTime(),
								BTPPreferences.getPeakHourPMEndTime())) {
					Log.d(TAG, "Curr Time is between PM peak hours");
					return true;
				} else { // outside peak hours
					Log.d(TAG, "Curr Time is outside peak hours");
				}
			} else { // show 24 hours alerts
				Log.d(TAG, "Show 24 hours alerts set");
				return true;
			}
		} else {
			Log.d(TAG, "Show all alerts disabled");
		}
		return false;
	}

	private void updateWidgets() {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		ComponentName thisWidget = new ComponentName(getApplicationContext(), BTPWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		// With no widgets placed, nothing is updated and no posts are read.
		if ((allWidgetIds != null) && (allWidgetIds.length != 0)) {

			final int N = allWidgetIds.length;
			boolean isFBPost = false;
			// The standard message is the fallback text, shown with an empty time. It is replaced
			// by the first post returned for the expiry window when there is one.
			String widgetText = BTPWidgetStdMessages.getNextMessage();
			String widgetTime = "";
			List<FBPagePost> newPosts = FBPage.getInstance().getNewPostsSince(
					Constants.ALERT_EXPIRE_TIME);
			if ((newPosts != null) && (newPosts.size() > 0)) {
				widgetTime = "Time: "
						+ newPosts.get(0).getCreatedTime();
				widgetText = newPosts.get(0).getMessage();
				isFBPost = true;
			}

			// Perform this loop procedure for each App Widget that belongs to
			// this provider
			for (int i = 0; i < N; i++) {
				int appWidgetId = allWidgetIds[i];

				// Get the layout for the App Widget and fill in its text
				RemoteViews views = new RemoteViews(getApplicationContext()
						.getPackageName(), R.layout.appwidget);
				views.setTextViewText(R.id.txt_widget_content,
						String.valueOf(widgetText));
				views.setTextViewText(R.id.txt_widget_time,
						String.valueOf(widgetTime));
				// Yellow marks text taken from a page post, and white marks a standard message.
				if (isFBPost) {
					views.setTextColor(R.id.txt_widget_content, getResources()
							.getColor(R.color.widget_text_yellow));
				} else {
					views.setTextColor(R.id.txt_widget_content, getResources()
							.getColor(android.R.color.white));
				}

				// Create an Intent to launch MainActivity
				Intent intent = new Intent(getApplicationContext(),
						MainActivity.class);
				// Every widget uses request code 0 and an equal intent, so all of them get the
				// same PendingIntent, which opens MainActivity.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, intent, 0);

				// Attach an on-click listener to the content text
				views.setOnClickPendingIntent(R.id.txt_widget_content,
						pendingIntent);

				// Tell the AppWidgetManager to perform an update on the current
				// app widget
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	private void sendNotification(Context context, String msg) {

		// Tapping the notification opens MainActivityV2, whereas the widget opens MainActivity.
		// NO_HISTORY keeps that activity off the back stack once the user leaves it.
		Intent notificationIntent = new Intent(context, MainActivityV2.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		NotificationManager notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(
				context);
		notifyBuilder.setContentTitle("Traffic Update");
		notifyBuilder.setSmallIcon(R.drawable.btp_notification);
		notifyBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
				R.drawable.btp));
		notifyBuilder.setContentText(msg);
		notifyBuilder.setTicker(msg);

		// Set the intent that will fire when the user taps the
		// notification.
		notifyBuilder.setContentIntent(contentIntent);
		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// When muted, neither the defaults nor the sound are set, so the notification appears
		// without the default sound, vibration or lights.
		if (BTPPreferences.muteAlerts()) {
			Log.d(TAG, "No sound");
		} else {
			Log.d(TAG, "With sound");
			notifyBuilder.setDefaults(Notification.DEFAULT_ALL);
			notifyBuilder.setSound(soundUri);
		}

		Notification notification = notifyBuilder.build();
		// Auto cancels after user clicks on notification
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id makes each new alert replace the previous notification instead of
		// stacking.
		notificationMgr.notify(Constants.ID_NOTIFY_TRAFFIC_UPDATE, notification);
	}

}
