/*
 * Lists traffic police stations with a text filter and can pick the nearest one from the device
 * location. onCreate starts a download of the station list, then builds the list from the JSON
 * file saved by an earlier download. When that file is missing or unreadable, a bundled raw
 * resource is used instead. A downloaded list is parsed as a check and written to that file for
 * later launches. autoLocatePoliceStation requests a location behind a progress dialog;
 * onLocationReceived closes the dialog and types the nearest station's email into the filter box,
 * which narrows the list through the TextWatcher.
 */
package com.torrora.android.apps.fb.btp.activities;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrora.android.apps.fb.btp.AdMobUtil;
import com.torrora.android.apps.fb.btp.BTPApplication;
import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.GenericHttpAsyncTask;
import com.torrora.android.apps.fb.btp.LocationHandler;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.adapters.PoliceStationSearchArrayAdapter;
import com.torrora.android.apps.fb.btp.dialogs.LocationFetcherDialog;
import com.torrora.android.apps.fb.btp.pojos.PoliceStation;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PoliceStationSearchActivity extends ActionBarActivity 
	implements LocationHandler.LocationReceiver {
	private static final String TAG = "PSSearchActivity";
	private AdView adView = null;
	private InterstitialAd interstitial = null;
	/**
	 * Name of the private app file shared by the download writer and the list reader.
	 */
	private static String STORAGE_FILE_NAME = "psList.json";

	private TextView filterTxt;
	/**
	 * Filled in onCreate by buildPSListObjs and handed to the adapter; a later download does not
	 * change this list.
	 */
	private ArrayList<PoliceStation> policeStations;

	private PoliceStationSearchArrayAdapter policeStationSearchArrayAdapter;
	private LocationHandler locHandler;
	private LocationFetcherDialog progressDialog;
	private ListView listView;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_police_station_search);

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

        // The callback only writes the local file; the adapter gets whatever buildPSListObjs reads
        // from that file or the bundled resource, and it is not refreshed when the download
        // completes.
        getAllPoliceStationsFromServer();
		buildPSListObjs();
		this.policeStationSearchArrayAdapter = new PoliceStationSearchArrayAdapter(this, policeStations);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(policeStationSearchArrayAdapter);
		filterTxt = (TextView) findViewById(R.id.txt_sps_filter);
		
		filterTxt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change reruns the adapter's filter with the whole current text, including
				// text set by onLocationReceived.
				policeStationSearchArrayAdapter.getFilter().filter(s.toString());   
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

        hideSoftKeyboard();
		// Created last in onCreate; autoLocatePoliceStation and its dialog depend on it being set.
		locHandler = new LocationHandler(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		BTPApplication.sendAppTracker(getApplication(), TAG);
	}
	
	public void autoLocatePoliceStation(View view){
		if (locHandler.isLocationServiceEnabled()){
			// Lollipop and later get the Material light dialog theme; older versions use the
			// two-argument constructor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				progressDialog =
					new LocationFetcherDialog(this, locHandler,
							android.R.style.Theme_Material_Light_Dialog);
			}else{
				progressDialog =
						new LocationFetcherDialog(this, locHandler);
			}
			
			// requestWindowFeature must come before setContentView, because the platform rejects
			// window features once content has been added.
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_incident_report);
			
			// The location request goes out before the dialog shows; the dialog is closed in
			// onLocationReceived or in locationServiceDisabled.
			locHandler.receiveCurrentLocation(this);
			progressDialog.show();
		}else{
			Toast.makeText(this, "Location is not enabled. Enable Location in Settings", Toast.LENGTH_LONG)
				.show();
		}

	}

	@Override
	public void onLocationReceived(Location currLocation) {
		
		if (progressDialog != null){
			progressDialog.cancel();
		}
		
		// The adapter chooses the station nearest to the fix; a null result means it could not
		// choose one.
		PoliceStation nearestPS = policeStationSearchArrayAdapter
				.getNearestPoliceStationObj(currLocation);

		if (nearestPS != null){
			// Setting the text fires the TextWatcher, so the list is filtered by this email
			// string.
			filterTxt.setText(nearestPS.getEmail());
		}else{
			Toast.makeText(this, "Unable to determine nearest police station", Toast.LENGTH_LONG).show();
		}
				
	}

	@Override
	public void locationServiceDisabled() {
		// Only closes the dialog; no message is shown in this case.
		if (progressDialog != null){
			progressDialog.cancel();
		}
	}

	// ==========================================
	// Police Station list download code
	// ==========================================
	private void getAllPoliceStationsFromServer() {
		String serverUrl = "http://trafficserver.example/pssearch?reqType=GET_POLICE_STATION_LIST&appversioncode=34";

		GenericHttpAsyncTask.GenericHttpCallback callback = new GenericHttpAsyncTask.GenericHttpCallback() {
			@Override
			public void onSuccess(String result) {
				// A null or empty body leaves the stored file as it is, though the refreshed
				// message is still logged.
				if (result != null && result.length() > 0) {
					storeListIntoLocalFile(result);
				}

				android.util.Log.d(TAG, "Police Station List refreshed from server");
			}
			
			@Override
			public void onFailure(String err) {
				android.util.Log.d(TAG, "Police Station List could not be loaded due to an error. " +  err);
			}
		};
				
				
		GenericHttpAsyncTask getter = new GenericHttpAsyncTask(callback);		

		try {
			getter.execute(new URL[] { new URL(serverUrl)});
		} catch (MalformedURLException e) {			
			e.printStackTrace();
		}
	}

	private void storeListIntoLocalFile(String result) {
		Gson gson = new Gson();
		FileOutputStream fos = null;
		try {
			// The parse result is discarded; a parse error jumps to the catch before the file is
			// opened, so the previous file is kept.
			Type listType = new TypeToken<List<PoliceStation>>() {}.getType();			
			// Parsing first ensures only valid JSON gets stored
			gson.fromJson(result, listType);

			// MODE_PRIVATE replaces any earlier content of the file; getBytes uses the platform
			// default charset.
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

	private void buildPSListObjs() {
		Gson gson = new Gson();
		FileInputStream fis = null;
		try {
			// On first launch no file exists, and the resulting FileNotFoundException sends
			// control to the bundled-list fallback; a JSON error does the same.
			fis = openFileInput(STORAGE_FILE_NAME);
			InputStreamReader isr = new InputStreamReader(fis);

			Type listType = new TypeToken<List<PoliceStation>>() {}.getType();
			policeStations = gson.fromJson(isr, listType);
		} catch (Exception e) {
			// Fall back to the bundled list
			InputStreamReader isr = new InputStreamReader(getResources()
					.openRawResource(R.raw.blr_traffic_police_stations));
			Type listType = new TypeToken<List<PoliceStation>>() {
			}.getType();
			// This parse has no guard of its own, so an error in the bundled resource propagates
			// out of onCreate after the finally block runs.
			policeStations = gson.fromJson(isr, listType);
			try {
				isr.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} finally {
			// Runs on both paths; fis stays null when openFileInput failed, so only an opened file
			// is closed.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
		}

	}


    public void hideSoftKeyboard(){
        // ALWAYS_HIDDEN keeps the keyboard closed when the window gains focus, so the filter field
        // does not pop it up when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
    }
}
