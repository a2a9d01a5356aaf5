/*
 * Shows a FineTrackerLoaderFragment as the whole content view.
 */
package com.torrora.android.apps.fb.btp.fines;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Lists the saved vehicle numbers in a FineTrackerLoaderFragment.
 */
public class FineTrackerActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the saved state, so adding one here as
		// well would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FineTrackerLoaderFragment()).commit();
		}
	}
}
