/*
 * Shows a Google map with the traffic layer and the device's own-location layer turned on, and
 * keeps its camera across stops and resumes. onResume builds the map on first use through
 * initilizeMap, which also checks Play services and asks LocationHandler for a current fix. After
 * that, onResume either restores the camera saved in onStop or centers on a location. A fix from
 * LocationHandler arrives in onLocationReceived and recenters the map, with the last known fix and
 * then a fixed default point as fallbacks. onCreate also sends a one-off HTTP request whose answer
 * is only logged.
 */
package com.torrora.android.apps.fb.btp.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.torrora.android.apps.fb.btp.AdMobUtil;
import com.torrora.android.apps.fb.btp.BTPApplication;
import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.BTPUtil;
import com.torrora.android.apps.fb.btp.GenericHttpAsyncTask;
import com.torrora.android.apps.fb.btp.LocationHandler;
import com.torrora.android.apps.fb.btp.R;

import java.net.MalformedURLException;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LiveTrafficMaps extends ActionBarActivity implements
		LocationHandler.LocationReceiver {
	private static final String TAG = "LiveTrafficMaps";
	
	private GoogleMap googleMap;
	
	/**
	 * Camera saved in onStop; when it is set, onResume restores it instead of recentering, so
	 * returning to the screen keeps the user's pan and zoom.
	 */
	CameraPosition oldCameraPosition;
	
	LocationHandler locationHandler;
	private Toolbar toolbar;
	/**
	 * Zoom used by centerMapOnMyLocation for its final camera; it starts at 15 and is overwritten
	 * with the map's zoom on every onStop while a map exists.
	 */
	float zoom = 15f;
	private AdView adView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		android.util.Log.d(TAG, "Exiting - onCreate");

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_live_traffic_map);
		
		// The ad view is looked up in both branches; with ads off it is set to GONE so it takes no
		// layout space.
		if (BTPPreferences.isAdEnabled()){
            AdRequest adRequest = AdMobUtil.getAdRequest(false);
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adRequest);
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

		// Sent on every creation, including recreation after a configuration change; the callbacks
		// only log the outcome.
		pingServer();

		android.util.Log.d(TAG, "Exiting - onCreate");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		BTPApplication.sendAppTracker(getApplication(), "LiveTrafficMaps");
	}
	
	private void initilizeMap() {
		android.util.Log.d(TAG, "Entering - initilizeMap");
		// This may start GooglePlayFragment and call finish(), but finish() does not return from
		// this method, so the map lookup below still runs.
		checkGooglePlayServicesAvailability();

		if (googleMap == null) {
			googleMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			
			// With no map, a toast is shown and the activity finishes; otherwise the own-location
			// dot and the traffic layer are turned on.
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps for your device",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {	
				googleMap.setMyLocationEnabled(true);				
				googleMap.setTrafficEnabled(true);
			}			

			
		}

		// The handler is created once and reused; each call of this method asks it again for a
		// current location, which comes back through onLocationReceived.
		if (locationHandler == null) {
			locationHandler = new LocationHandler(this);
		}
		locationHandler.receiveCurrentLocation(this);

		android.util.Log.d(TAG, "Exiting - initilizeMap");
	}
	
	@Override
	protected void onResume() {
		android.util.Log.d(TAG, "Entering - onResume");
		super.onResume();
		
		// initilizeMap runs only while no map is held, so the layers and the location request are
		// set up once per activity instance.
		if (googleMap == null){
			initilizeMap();
		}
		
		// oldCameraPosition is set only in onStop, so the first resume recenters on a location and
		// later resumes restore the saved camera.
		if (oldCameraPosition != null){
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(oldCameraPosition));
		}else{
			centerMapOnMyLocation(null);
		}
		android.util.Log.d(TAG, "Exiting - onResume");
	}
	
	@Override
	protected void onStop(){
		android.util.Log.d(TAG, "Entering - onStop");
		if (googleMap != null) {
			// Read before super.onStop() while the map is still held; onResume moves the camera
			// back to this position.
			oldCameraPosition = googleMap.getCameraPosition();
			zoom = googleMap.getCameraPosition().zoom;
		}
		super.onStop();
		android.util.Log.d(TAG, "Exiting - onStop");
	}

	/**
	 * Centers map on the given location, falling back to the last known
	 * location and then to the default location.
	 */
	private void centerMapOnMyLocation(Location location) {
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();// using criteria object

		// getBestProvider with false may name a provider that is not enabled, and
		// getLastKnownLocation can then return null, which falls through to the default point.
		if (location == null) {
			location = locationManager.getLastKnownLocation(locationManager
					.getBestProvider(criteria, false));
		}

		// Attempt to use default location.
		if (location == null) {
			location = getDefaultLocation();
		}

		// getDefaultLocation never returns null, so only a missing map skips the camera move.
		if (location != null && googleMap != null) {
			// The first animation targets zoom 13; the second, built below, targets the same point
			// with the zoom field (15 on first use) and a 40 degree tilt.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()),
					13));

			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(location.getLatitude(), location
							.getLongitude())) // Sets the center of the map to
												// location user
					.zoom(zoom) // Sets the zoom
					.tilt(40) // Sets the tilt of the camera to 40 degrees
					.build(); // Creates a CameraPosition from the builder
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}
		
	}

	private Location getDefaultLocation() {
		// Location of Bangalore, India
		double lat = 12.9667;
		double lon = 77.5667;

		// The provider string only labels this Location object; no provider is queried.
		Location loc = new Location("gsm");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}

	/**
	 * Checks Google Play Serives availability.
	 * If not available, starts GooglePlayFragment and finishes this activity.
	 */
	public void checkGooglePlayServicesAvailability() {
		android.util.Log.d(TAG, "Entering - checkGooglePlayServicesAvailability");

		// When BTPUtil reports Play services as not connected, control passes to
		// GooglePlayFragment with a custom action, and this screen closes.
		if (!BTPUtil.googlePlayservicesConnected(this)) {
			Intent googlePlayFragmentIntent = new Intent(this,
					GooglePlayFragment.class);
			googlePlayFragmentIntent
					.setAction("com.torrora.android.apps.fb.btp.FIX_GOOGLE_PLAY");
			startActivity(googlePlayFragmentIntent);
			finish();
		}

		android.util.Log.d(TAG,
				"Exiting - checkGooglePlayServicesAvailability");
	}

	/**
	 * Returns a dialog button listener that opens the Play Store page of the Google Maps app and
	 * then closes this activity; the button index is ignored.
	 */
	public DialogInterface.OnClickListener getGoogleMapsListener() {
		android.util.Log.d(TAG, "Entering - getGoogleMapsListener");

		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.google.android.apps.maps"));

				startActivity(intent);
				finish();
				android.util.Log.d(TAG, "Exiting - getGoogleMapsListener");

			}
		};
	}

	@Override
	public void onLocationReceived(Location currLocation) {

		// A null fix is dropped here rather than passed on, which would make centerMapOnMyLocation
		// fall back to the last known or default point.
		if (currLocation != null) {
			centerMapOnMyLocation(currLocation);
		}

	}

	@Override
	public void locationServiceDisabled() {
	}
	
	private void pingServer(){
		// reqType and appversioncode go as query parameters; only success or failure is used, and
		// only for logging.
		String serverUrl = "http://trafficserver.example/livetraffic?reqType=SHOW_LIVE_TRAFFIC&appversioncode=34";

		GenericHttpAsyncTask.GenericHttpCallback callback = new GenericHttpAsyncTask.GenericHttpCallback() {
			@Override
			public void onSuccess(String result) {
				android.util.Log.d(TAG, "Live Traffic request sent");
			}

			@Override
			public void onFailure(String err) {
				android.util.Log.d(TAG, "Live Traffic request failed. " + err);
			}
		};

		GenericHttpAsyncTask getter = new GenericHttpAsyncTask(callback);
		try {			
			// The URL is a constant, so the catch is reached only if it is edited into an invalid
			// form.
			getter.execute(new URL[] { new URL(serverUrl) });
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}
}
