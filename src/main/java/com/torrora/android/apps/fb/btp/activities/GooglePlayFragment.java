/*
 * A dialog-only activity that chooses its work from the intent action: one action checks Google
 * Play Services and shows the library's error dialog when they are not usable, the other asks the
 * user to open the system location settings. Both dialogs are wrapped in ErrorDialog and shown
 * under the tag "showErrorDialog", which onStart looks up first so a restart does not stack a
 * second dialog. The activity finishes when Play Services are already available, when the Play
 * dialog is dismissed, or when either location-dialog button is pressed.
 */
package com.torrora.android.apps.fb.btp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.dialogs.ErrorDialog;

//Activity that shows the Google Play Services and location service dialogs
public class GooglePlayFragment extends FragmentActivity {

	private static final String TAG = "GooglePlayFragment";

	@Override
	protected void onStart() {
		super.onStart();
		// A dialog still up from an earlier start stays the only one.
		DialogFragment shown = (DialogFragment) getSupportFragmentManager().findFragmentByTag("showErrorDialog");
		if (shown != null && shown.getDialog() != null) {
			return;
		}
		// The intent is expected to carry an action; any action other than these two shows nothing
		// and leaves the activity open.
		if (getIntent().getAction().equals("com.torrora.android.apps.fb.btp.FIX_GOOGLE_PLAY")) {
			if (fixGooglePlayService()) {
				finish();
			}
		} else if (getIntent().getAction().equals("com.torrora.android.apps.fb.btp.ENABLE_LOCATION_SERVICE")) {
			enableGoogleLocationService();
		}
	}

	private void enableGoogleLocationService() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_enable_location_service);
		builder.setMessage(R.string.enable_location_service_msg);
		builder.setPositiveButton(R.string.Ok, new
				DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Opens the system location settings and closes this activity, so returning from
				// settings does not land back on an empty screen.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				finish();
			}
		});

		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int item) {
				finish();
			}
		});

		AlertDialog alert = builder.create();
		if (alert != null) {
			ErrorDialog errorFragment = new ErrorDialog();
			errorFragment.setDialog(alert);
			errorFragment.show(getSupportFragmentManager(), "showErrorDialog");
		}
	}


	private boolean fixGooglePlayService() {
		boolean googlePlayServiceAvailable = false;
		// Returns a status code; only SUCCESS counts as available, and every other code is handed
		// to getErrorDialog.
		int playStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (playStatus == ConnectionResult.SUCCESS) {
			Log.d(TAG, "Google play Service available");
			googlePlayServiceAvailable = true;
		} else {
			// Google Play Services are not available
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playStatus, this, 0);
			// When getErrorDialog returns null nothing is shown and false is returned, so onStart
			// does not finish the activity.
			if (dialog != null) {
				ErrorDialog errorFragment = new ErrorDialog();
				// Finishing on dismiss covers every way the Play dialog closes, including back
				// presses, since the dialog itself has no buttons wired here.
				errorFragment.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						finish();
					}
				});
				errorFragment.setDialog(dialog);
				errorFragment.show(getSupportFragmentManager(), "showErrorDialog");
			}
		}
		return googlePlayServiceAvailable;
	}

}
