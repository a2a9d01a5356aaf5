/*
 * Light-panel-themed dialog that, on a back press, runs the default back handling and then cancels
 * the LocationHandler's location updates.
 */
package com.torrora.android.apps.fb.btp.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.torrora.android.apps.fb.btp.LocationHandler;

public class ManualLocationFetcherDialog extends Dialog {

	private LocationHandler locHandler;

	public ManualLocationFetcherDialog(Context context,
			LocationHandler locHandler) {
		super(context, android.R.style.Theme_Light_Panel);
		this.locHandler = locHandler;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This needs the non-null handler passed to the constructor.
		locHandler.cancelLocationUpdates();
	}
}
