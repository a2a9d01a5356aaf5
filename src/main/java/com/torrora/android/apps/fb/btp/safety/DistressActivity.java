/*
 * Shows a ten-second cancellable countdown each time the activity resumes, then texts a distress
 * message to the police number and/or emergency contacts, depending on preferences. It then asks
 * LocationHandler for the current location. When onLocationReceived delivers a location, it
 * reverse-geocodes it, sends a second SMS with the address and a map link to the same recipients,
 * posts the report to a server and finishes. If location services are off, locationServiceDisabled
 * posts the report using the last known location instead. Pausing cancels the countdown, and
 * window flags let the screen appear over the lock screen.
 */
package com.torrora.android.apps.fb.btp.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.torrora.android.apps.fb.btp.BTPApplication;
import com.torrora.android.apps.fb.btp.BTPPreferences;
import com.torrora.android.apps.fb.btp.DateUtil;
import com.torrora.android.apps.fb.btp.GenericHttpAsyncTask;
import com.torrora.android.apps.fb.btp.LocationHandler;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.util.HTTPUtil;
import com.torrora.android.apps.fb.btp.util.VibrateUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DistressActivity extends Activity implements LocationHandler.LocationReceiver {
	
	/**
	 * Used both as the log tag and as the screen name sent to the app tracker.
	 */
	private String TAG = "DistressActivity";
	
	/**
	 * Calls back into this activity through the LocationReceiver methods.
	 */
	LocationHandler locHandler;

	CountDownTimer timer;

	AlertDialog timerDialog;
	VibrateUtil vibrateUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_distress);

		// BTPPreferences is read statically later, so it is set before any getter runs.
		BTPPreferences.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		locHandler = new LocationHandler(DistressActivity.this);
		vibrateUtil = new VibrateUtil(this);
		// Turns the screen on and keeps it on above the keyguard, so the countdown is visible on a
		// locked phone.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BTPApplication.sendAppTracker(this.getApplication(), TAG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume builds a new dialog and timer, so coming back after a pause restarts the
		// full ten seconds.
		showTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling keeps onFinish from firing, so nothing is sent after the user leaves; the
		// null checks cover a pause before showTimer has run.
		if (timer != null)
			timer.cancel();
		if (timerDialog != null)
			timerDialog.dismiss();
	}

	private void showTimer() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (timer != null) {
							timer.cancel();
							Toast.makeText(DistressActivity.this,
									"Distress Message cancelled", Toast.LENGTH_LONG)
									.show();
							// Finishing closes the screen before any message has been sent.
							finish();
						}
					}
				});
		timerDialog = builder.create();
		// With the dialog not cancellable, back or an outside touch cannot close it; only the
		// Cancel button stops the send.
		timerDialog.setCancelable(false);
		timerDialog.setTitle("Sending distress message in ... ");
		timerDialog.setMessage("10 Seconds");
		timerDialog.show();

		// Runs 10000 ms with a tick every 1000 ms; integer division shows 9400 ms left as "9
		// Seconds".
		timer = new CountDownTimer(10000, 1000) {

			public void onTick(long millisUntilFinished) {
				timerDialog.setMessage((millisUntilFinished / 1000)
						+ " Seconds");
			}

			public void onFinish() {
				timerDialog.dismiss();
				sendDistressMessage();
			}
		};
		timer.start();
		
		long[] pattern = {0, 100, 200, 100, 200, 100};
		// Vibrates once when the countdown starts.
		vibrateUtil.vibrateCustomPattern(pattern);
	}

	private void sendDistressMessage() {
		Toast.makeText(DistressActivity.this, "Sending Distress Message....",
				Toast.LENGTH_LONG).show();

		// This first SMS goes out at once without a location; the address follows in a later
		// message.
		if (BTPPreferences.isInformDistressToPolice()) {
			sendInitialSMS(BTPPreferences.getWomenDistressNumber());
		}

		if (BTPPreferences.isInformDistressToEmergencyContacts()) {
			List<String> emergencyContacts = BTPPreferences
					.getDistressEmergencyContactsAsList();
			for (String contact : emergencyContacts) {
				sendInitialSMS(contact);
				vibrateUtil.vibrateShort();
			}
		}

		// The location result arrives later through onLocationReceived or locationServiceDisabled,
		// and both of these finish the activity.
		if (locHandler != null)
			locHandler.receiveCurrentLocation(this);

		Toast.makeText(DistressActivity.this,
				"Distress Message sent",
				Toast.LENGTH_LONG).show();
	}

	private void sendAddressMessage(String address, Location currLocation) {
		Toast.makeText(DistressActivity.this,
				"Address received, sending Distress Message with address....",
				Toast.LENGTH_LONG).show();
		// Uses the same preferences and recipients as sendDistressMessage.
		if (BTPPreferences.isInformDistressToPolice()) {
			sendAddressSMS(BTPPreferences.getWomenDistressNumber(), address, currLocation);
		}

		if (BTPPreferences.isInformDistressToEmergencyContacts()) {
			List<String> emergencyContacts = BTPPreferences
					.getDistressEmergencyContactsAsList();
			for (String contact : emergencyContacts) {
				sendAddressSMS(contact, address, currLocation);
				vibrateUtil.vibrateShort();
			}
		}
		Toast.makeText(DistressActivity.this,
				"Distress Message sent",
				Toast.LENGTH_LONG).show();
	}
	
	private void sendInitialSMS(String phoneNum) {
		Log.d(TAG, "Entering - sendInitialSMS - " + phoneNum);
		SmsManager smsManager = SmsManager.getDefault();
		StringBuffer smsBody = new StringBuffer();
		smsBody.append("BTP App: 34");
		smsBody.append(" \n");
		smsBody.append("Name: " + BTPPreferences.getUserName());
		smsBody.append(" \n");
		smsBody.append("Num: " + BTPPreferences.getUserMobileNo());
		smsBody.append(" \n");
		smsBody.append("Msg: " + BTPPreferences.getDistressEmergencyMessage());
		smsBody.append(" \n");
		smsBody.append("You might receive another message with my current address");
		
		// divideMessage splits the text into SMS-sized parts that are sent as one multipart
		// message; with null intents there is no sent or delivered callback.
		ArrayList<String> parts = smsManager.divideMessage(smsBody.toString()); 
		smsManager.sendMultipartTextMessage(phoneNum, null, parts, null, null);
		Log.d(TAG, "Exiting - sendInitialSMS - ");
	}
	
	private void sendAddressSMS(String phoneNum, String address, Location currLocation) {
		Log.d(TAG, "Entering - sendAddressSMS - " + phoneNum);
		SmsManager smsManager = SmsManager.getDefault();
		StringBuffer smsBody = new StringBuffer();
		smsBody.append("BTP App: 34");
		smsBody.append(" \n");
		smsBody.append("Name: " + BTPPreferences.getUserName());
		smsBody.append(" \n");
		smsBody.append("Num: " + BTPPreferences.getUserMobileNo());
		smsBody.append(" \n");
		smsBody.append("Address: ");
		smsBody.append(address);
		smsBody.append(" \n");
		// The map line is left out when there is no location.
		if(currLocation != null){
			smsBody.append(getMapLink(currLocation));
		}
		
		ArrayList<String> parts = smsManager.divideMessage(smsBody.toString()); 
		smsManager.sendMultipartTextMessage(phoneNum, null, parts, null, null);
		Log.d(TAG, "Exiting - sendAddressSMS - ");
	}
	
	private String getMapLink(Location loc){
		// Latitude 12.5 and longitude 77.25 give "...?q=12.5,77.25"; a null location gives null.
		return loc!=null ? "maps.google.com/?q="+ loc.getLatitude() + "," + loc.getLongitude() : null;
	}
	
	private String getFullAddress(Location currLocation){
		Log.d(TAG, "Entering - getFullAddress");
		Geocoder geocoder = new Geocoder(this);
		StringBuffer fullAddress = new StringBuffer();
		try {
			// Asks for one result and joins up to five of its address lines, each followed by a
			// space, stopping at the first null; no result or an IOException leaves an empty
			// string.
			List<Address> addresses = geocoder.getFromLocation(currLocation.getLatitude(), currLocation.getLongitude(), 1);
			if(addresses != null && addresses.size() > 0){
				Address address = addresses.get(0);
				for (int i = 0; i < 5; i ++){
					String addLine = address.getAddressLine(i);
					if(addLine==null)
						break;
					fullAddress.append(addLine);
					fullAddress.append(" ");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Exiting - getFullAddress " + fullAddress.toString());
		return fullAddress.toString();
	}

	@Override
	public void onLocationReceived(Location currLocation) {
		if(currLocation != null) {
			String address = getFullAddress(currLocation);
			// getFullAddress returns "" rather than null, so the address SMS is sent even when
			// geocoding found nothing.
			if(address != null){
				//SEND ADDRESS MESSAGE (WITH THE MAP LINK) TO RECIPIENTS			
				sendAddressMessage(address, currLocation);
				vibrateUtil.vibrateExtraLong();
			}
			// Server submission happens for every non-null location, whether or not an address was
			// found.
			submitToServer(currLocation, address);
		}
		// A null location reaches finish with no second SMS and no server report.
		finish();
	}

	@Override
	public void locationServiceDisabled() {
		// Without a location or an address, submitToServer tries the last known location instead.
		submitToServer(null, null);
		finish();
	}
	
	private void submitToServer(Location loc, String address){
		
		if(loc == null){
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Criteria object specifies the right choice of provider 
			Criteria crit = new Criteria();
			// With empty Criteria and enabledOnly false, the chosen provider may be disabled; its
			// last fix may be old or null, and a null fix drops the lat, lon and lkltime
			// parameters.
			loc = locationManager.getLastKnownLocation(locationManager.getBestProvider(crit, false));
		}
		
		StringBuffer urlData = new StringBuffer();
		// Each parameter is appended to urlData, which is later joined after the fixed query
		// string.
		HTTPUtil.addRequestParam(urlData, "name",
				BTPPreferences.getUserName(), true);
		HTTPUtil.addRequestParam(urlData, "phone",
				BTPPreferences.getUserMobileNo(), true);
		HTTPUtil.addRequestParam(urlData, "message",
				BTPPreferences.getDistressEmergencyMessage(), true);
		HTTPUtil.addRequestParam(urlData, "address",
				address, true);
		if(loc != null){
			HTTPUtil.addRequestParam(urlData, "lat",
					String.valueOf(loc.getLatitude()), true);
			HTTPUtil.addRequestParam(urlData, "lon",
					String.valueOf(loc.getLongitude()), true);
			HTTPUtil.addRequestParam(urlData, "lkltime",
					DateUtil.getDate(loc.getTime()), true);
		}
		HTTPUtil.addRequestParam(urlData, "emergencyContacts",
				BTPPreferences.getDistressEmergencyContactsWithName(), true);
		String urlString = "https://distress-server.example/distressmessage?reqType=SUBMIT_DISTRESS_MESSAGE&appversioncode=34" + urlData.toString();
		// The outcome is only logged; the user sees nothing, and the activity is already
		// finishing.
		GenericHttpAsyncTask.GenericHttpCallback callback = new GenericHttpAsyncTask.GenericHttpCallback() {
			
			@Override
			public void onSuccess(String message) {
				Log.d(TAG,"Distress Message Logged to server");
			}
			
			@Override
			public void onFailure(String message) {
				Log.d(TAG, "Distress Message logging to server failed - " + message);
			}
		};
		GenericHttpAsyncTask getter = new GenericHttpAsyncTask(callback);
		try {
			// A malformed URL is only printed, and no request is sent.
			getter.execute(new URL(urlString));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

}
