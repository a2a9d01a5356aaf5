/*
 * Dialog that runs the default back handling and then stops the given LocationHandler's location
 * updates when the user presses back.
 */
package com.torrora.android.apps.fb.btp.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.torrora.android.apps.fb.btp.LocationHandler;

public class LocationFetcherDialog extends Dialog {

	private LocationHandler locHandler;

	public LocationFetcherDialog(Context context, LocationHandler locHandler) {
		super(context);
		this.locHandler = locHandler;
	}

	public LocationFetcherDialog(Context context, LocationHandler locHandler,
			int theme) {
		super(context, theme);
		this.locHandler = locHandler;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// locHandler must be non-null, or pressing back throws.
		locHandler.cancelLocationUpdates();
	}

}
