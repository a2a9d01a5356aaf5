/*
 * Activity that, when launched with the enable-location-service action, asks the user to turn on
 * location. OK opens the system location settings and Cancel does nothing more; both finish the
 * activity. The AlertDialog is wrapped in an ErrorDialog fragment and shown through the support
 * fragment manager.
 */
package com.torrora.android.apps.fb.btp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.torrora.android.apps.fb.btp.dialogs.ErrorDialog;

public class GooglePlayFragment extends FragmentActivity {

	private static final String TAG = "GooglePlayFragment";

	@Override
	protected void onStart() {
		super.onStart();
		if (getIntent().getAction().equals(
				"com.torrora.android.apps.fb.btp.ENABLE_LOCATION_SERVICE")) {
			enableGoogleLocationService();
		}
	}

	private void enableGoogleLocationService() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.title_enable_location_service);
		builder.setMessage(R.string.enable_location_service_msg);

		builder.setPositiveButton(R.string.Ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						// Finishing here removes this activity from the back stack, so returning
						// from settings does not land on it.
						finish();
					}
				});

		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
						finish();
					}
				});

		AlertDialog alert = builder.create();
		if (alert != null) {
			ErrorDialog errorFragment = new ErrorDialog();
			errorFragment.setDialog(alert);
			errorFragment.show(getSupportFragmentManager(),
					"showErrorDialog");
		}
	}

}
