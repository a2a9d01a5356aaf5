/*
 * Shows a list of traffic violations loaded from JSON. onCreate starts a download of the list,
 * then builds the ArrayList from the file that an earlier successful download stored, or from a
 * bundled raw resource if that file cannot be read or parsed. It then hands the list to
 * ViolationsArrayAdapter. A downloaded list is parsed as a check and written to the file only when
 * parsing succeeds, so each launch shows what a previous download saved.
 */
package com.torrora.android.apps.fb.btp.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrora.android.apps.fb.btp.AdMobUtil;
import com.torrora.android.apps.fb.btp.BTPApplication;
import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.GenericHttpAsyncTask;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.adapters.ViolationsArrayAdapter;
import com.torrora.android.apps.fb.btp.pojos.Violation;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ViolationsListActivity extends ActionBarActivity {
	
	private static final String TAG = "ViolationsListActivity";
	/**
	 * Private file written by storeListIntoLocalFile and read by buildViolationListObjs.
	 */
	private static String STORAGE_FILE_NAME = "violation_list.json";
	private ArrayList<Violation> violations;
	private AdView adView = null;
	private Toolbar toolbar;
	private InterstitialAd interstitial = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_violations_list);

		// With ads off the banner is hidden and no interstitial is created, so interstitial stays
		// null.
		if (BTPPreferences.isAdEnabled()){
            AdRequest adRequest = AdMobUtil.getAdRequest(false);
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adRequest);

            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getResources().getString(R.string.adMob_ad_unit_id));
            interstitial.loadAd(adRequest);
        }else{
            adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});


		// The callback only writes the local file; the list shown below comes from
		// buildViolationListObjs and is not rebuilt when the download finishes.
		getViolationListFromServer();

		buildViolationListObjs();

		ListView list = (ListView) findViewById(R.id.list);
		// violations is assigned by buildViolationListObjs on every path that returns normally,
		// from either the stored file or the bundled resource.
		ViolationsArrayAdapter adapter = new ViolationsArrayAdapter(this,
				violations);
		list.setAdapter(adapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		BTPApplication.sendAppTracker(getApplication(), TAG);
	}
	
	// ==========================================
	// Violations list download code
	// ==========================================
	private void getViolationListFromServer() {
		String serverUrl = "http://trafficserver.example/violationslist?reqType=GET_VIOLATIONS_LIST&appversioncode=34";
		
		GenericHttpAsyncTask.GenericHttpCallback callback = new GenericHttpAsyncTask.GenericHttpCallback() {
			
			@Override
			public void onSuccess(String result) {
				// Null or empty bodies are skipped, so a blank reply never overwrites a stored
				// list.
				if (result != null && result.length() > 0) {
					storeListIntoLocalFile(result);
				}

				android.util.Log.d(TAG, "Violations List refreshed from server");

			}
			
			@Override
			public void onFailure(String err) {
				 android.util.Log.d(TAG, "Violations list could not be loaded due to an error. " +  err);				
			}
		};

		GenericHttpAsyncTask getter = new GenericHttpAsyncTask(callback);

		try {
			getter.execute(new URL[] { new URL(serverUrl) });
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void storeListIntoLocalFile(String result) {
		Gson gson = new Gson();
		FileOutputStream fos = null;
		try {
			Type listType = new TypeToken<List<Violation>>() {
			}.getType();
			// Parsing first ensures only valid JSON gets stored
			gson.fromJson(result, listType);
			
			// Reached only after the parse succeeded; a parse error skips the write and keeps the
			// older file. MODE_PRIVATE replaces the file's whole content.
			fos = openFileOutput(STORAGE_FILE_NAME, Context.MODE_PRIVATE);
			fos.write(result.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {						
					e.printStackTrace();
				}
			}
		}

	}

	private void buildViolationListObjs() {
		Gson gson = new Gson();
		FileInputStream fis = null;
		try {
			// A missing file on first launch or a bad parse falls through to the bundled
			// violations_list resource.
			fis = openFileInput(STORAGE_FILE_NAME);
			InputStreamReader isr = new InputStreamReader(fis);
			Type listType = new TypeToken<List<Violation>>() {
			}.getType();
			violations = gson.fromJson(isr, listType);
		} catch (Exception e) {
			// Fall back to the bundled list
			InputStreamReader isr = new InputStreamReader(getResources()
					.openRawResource(R.raw.violations_list));
			Type listType = new TypeToken<List<Violation>>() {
			}.getType();
			// This parse has no guard, so a failure here leaves onCreate with an exception after
			// the finally block runs.
			violations = gson.fromJson(isr, listType);
			try {
				isr.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} finally {
			// fis is null when openFileInput threw, so only a file that was actually opened is
			// closed.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
