/*
 * Checks every tracked vehicle for new traffic fines and raises a notification when a newer notice
 * appears. onCreate points BTPPreferences at the default shared preferences, asks FineFetcher to
 * fetch fines for each vehicle the DAO returns, then stops the service. Results come back through
 * fineDetailsReceived. For each non-empty list, canShowAlerts compares the first fine's notice
 * number with the last one stored for that vehicle number, and only a higher number leads to a
 * notification and a new stored number.
 */
package com.torrora.android.apps.fb.btp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.fines.FindFinesActivity;
import com.torrora.android.apps.fb.btp.fines.FineFetcher;
import com.torrora.android.apps.fb.btp.fines.FineTrackerActivity;
import com.torrora.android.apps.fb.btp.pojos.FineDetails;
import com.torrora.android.apps.fb.btp.provider.FineTrackerDao;
import com.torrora.android.apps.fb.btp.provider.FineTrackerObj;

import java.util.List;

public class FineCheckService extends Service implements FineFetcher.FineFetcherCallBack {

	private static final String TAG = "FineCheckService";

	public FineCheckService() {
		super();
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate - Entering");
		super.onCreate();
		// An exception from setup or from the fetch loop is printed, and stopSelf still runs
		// afterwards.
		try {
			// This must run before checkAndNotifyFines, because canShowAlerts, showAlerts and
			// sendNotification read and write BTPPreferences.
			BTPPreferences.setSharedPreferences(PreferenceManager
					.getDefaultSharedPreferences(this));
			checkAndNotifyFines();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The service stops right after the fetch requests are issued, so each start performs one
		// check pass.
		stopSelf();
		Log.d(TAG, "onCreate - Exiting");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is meant to be started, not bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	private void checkAndNotifyFines() {
		Log.d(TAG, "checkAndNotifyFines - Exiting");
		FineTrackerDao dao = new FineTrackerDao(this);
		FineFetcher fineFetcher = new FineFetcher(this);
		if (dao != null) {
			List<FineTrackerObj> vehicleList = dao.getAllFineTrackerObjs();
			// A null or empty vehicle list means no fetch requests and so no callbacks.
			if (vehicleList != null && vehicleList.size() > 0) {
				for (FineTrackerObj vehicle : vehicleList) {
					fineFetcher.fetchFineDetails(vehicle);
				}
			}
		}
		Log.d(TAG, "checkAndNotifyFines - Exiting");
	}

	@Override
	public void fineDetailsReceived(List<FineDetails> listFineDetails,
			FineTrackerObj vehicle) {
		// Null or empty results raise nothing, so showAlerts and canShowAlerts can read element 0
		// safely.
		if (listFineDetails != null && listFineDetails.size() > 0) {
			showAlerts(listFineDetails, vehicle);
		}
	}

	@Override
	public void errorOccurred(String errMsg) {

	}

	private void showAlerts(List<FineDetails> fineDetailsList,
			FineTrackerObj vehicle) {
		int amount = 0;
		// The first fine's vehicle number and notice number stand for the whole list, both for the
		// alert check and for the stored marker.
		String vehNo = fineDetailsList.get(0).getVeh_no();
		String noticeNo = fineDetailsList.get(0).getNoticeNo();
		if (canShowAlerts(fineDetailsList, vehicle)) {
			for (FineDetails fine : fineDetailsList) {
				// Amounts are parsed as integers and summed; for example, "100" and "250" give
				// 350. A non-numeric amount throws NumberFormatException.
				amount += Integer.valueOf(fine.getAmount()).intValue();
			}
			String desc = "Vehicle Number " + vehNo + ". \n"
					+ "Total amount due is Rs " + amount + ". \n"
					+ " Tap to view details.";
			// The notice number serves as both the PendingIntent request code and the notification
			// id. A new notice number gives a separate notification, and a repeated id replaces
			// the earlier one.
			sendNotification(this, desc, vehicle, Integer.valueOf(noticeNo));
			Log.d(TAG, "saving last notice number for veh no " + vehNo
					+ " and Notice no " + noticeNo);
			// The marker is saved after the notification is sent, so a later pass whose first
			// notice number is equal or lower stays silent.
			BTPPreferences.setFineAlertLastNoticeNo(vehNo, noticeNo);
		}
	}

	private boolean canShowAlerts(List<FineDetails> fineDetailsList,
			FineTrackerObj vehicle) {
		boolean showAlert = false;
		String vehNo = fineDetailsList.get(0).getVeh_no();
		String noticeNo = fineDetailsList.get(0).getNoticeNo();

		// Markers are kept per vehicle number, and null means this vehicle has never been alerted.
		String lastNoticeNo = BTPPreferences.getFineAlertLastNoticeNo(vehNo);
		if (lastNoticeNo != null) {
			Log.d(TAG, "showAlerts - currNoticeNo = " + noticeNo);
			Log.d(TAG, "showAlerts - lastNoticeNo = " + lastNoticeNo);
			int lastNoticeNoInt = Integer.valueOf(lastNoticeNo).intValue();
			int currNoticeNoInt = Integer.valueOf(noticeNo).intValue();
			// For example, a stored value of "1040" with a current value of "1041" alerts, while a
			// current value of "1040" does not. Both strings must parse as integers.
			if (currNoticeNoInt > lastNoticeNoInt) {
				showAlert = true;
			}

		} else {
			showAlert = true;
		}
		Log.d(TAG, "showAlerts = " + showAlert);
		return showAlert;
	}

	private void sendNotification(Context context, String msg,
			FineTrackerObj vehicle, int noticeNo) {
		Intent notificationIntent = null;
		// With a vehicle, tapping opens FindFinesActivity with the saved registration parts and
		// the fetch action, so it can look up that vehicle's fines. Without one, it opens
		// FineTrackerActivity.
		if (vehicle != null) {
			Bundle extra = new Bundle();
			extra.putString("newReg1",
					vehicle.getNewReg1());
			extra.putString("newReg2",
					vehicle.getNewReg2());
			extra.putString("newReg3",
					vehicle.getNewReg3());
			extra.putString("newReg4",
					vehicle.getNewReg4());
			extra.putString("oldReg1",
					vehicle.getOldReg1());
			extra.putString("oldReg2",
					vehicle.getOldReg2());

			extra.putBoolean("oldNumber",
					vehicle.isOldNum());
			notificationIntent = new Intent(context, FindFinesActivity.class);
			notificationIntent
					.setAction("com.torrora.android.apps.fb.btp.SAVED_REG_NO_FETCH_FINE");
			notificationIntent.putExtras(extra);
		} else {
			notificationIntent = new Intent(context, FineTrackerActivity.class);
		}

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				noticeNo, notificationIntent, 0);
		NotificationManager notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentTitle("Violations Found");
		builder.setSmallIcon(R.drawable.btp_notification);
		builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.btp));

		builder.setContentText(msg);
		builder.setTicker(msg);
		builder.setContentIntent(contentIntent);

		Uri notificationSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_violation_found);
		contentView.setImageViewResource(R.id.image, R.drawable.btp);
		contentView.setTextViewText(R.id.title, "Violations Found");
		contentView.setTextViewText(R.id.text, msg);

		// When alerts are not muted, DEFAULT_ALL adds the default sound, vibration and lights, and
		// the default notification sound is set explicitly. When muted, none of these are set.
		if (!BTPPreferences.muteAlerts()) {

			Log.d(TAG, "With sound");
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setSound(notificationSound);
		} else {
			Log.d(TAG, "No sound");
		}
		Notification notification = builder.build();

		// The custom layout is assigned after build, so it replaces the builder's standard content
		// view; its title and text repeat the builder's.
		notification.contentView = contentView;
		// AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationMgr.notify(noticeNo, notification);

	}
}
