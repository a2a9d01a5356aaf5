/*
 * Builds an incident report from the user's stored details plus the device's location.
 * handleIncident records the incident text and either starts a location request behind a progress
 * dialog or launches a screen asking to enable location. The location handler then calls
 * onLocationReceived or locationServiceDisabled. With a location, three geocoder lookups fill
 * street, landmark and full address before the report goes to the callback; without one, the user
 * types a street name in a dialog before sending.
 */
package com.torrora.android.apps.fb.btp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.torrora.android.apps.fb.btp.dialogs.GenericProgressDialog;
import com.torrora.android.apps.fb.btp.dialogs.LocationFetcherDialog;
import com.torrora.android.apps.fb.btp.pojos.IncidentReport;

import java.io.IOException;
import java.util.List;

/**
 * Generates an incident report, filling in the user's details and the
 * current location resolved through the location handler and geocoder.
 */
public class IncidentReporter implements LocationHandler.LocationReceiver {

	private Context context;
	LocationHandler locHandler;
	private GenericProgressDialog progressDialog;
	private LocationFetcherDialog locationFetchProgressDialog;
	/**
	 * Kept in a field because the location arrives later through a callback; handleIncident sets
	 * it before requesting the location.
	 */
	private String incident = null;
	IncidentReporterCallBack callback;
	IncidentReport report;

	IncidentReporter(Context inContext,
			IncidentReporterCallBack inCallback) {
		this.context = inContext;
		locHandler = new LocationHandler(context);
		this.callback = inCallback;
	}

	/**
	 * Handles an incident: if the device's location service is enabled, shows
	 * the location fetching dialog and requests the current location,
	 * otherwise asks the user to enable the location service.
	 */
	public void handleIncident(String incident) {
		this.incident = incident;
		if (locHandler.isLocationServiceEnabled()) {
			// Lollipop and later get the Material light dialog theme; older versions use the
			// dialog's default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				locationFetchProgressDialog = new LocationFetcherDialog(
						context, locHandler, android.R.style.Theme_Material_Light_Dialog);
			} else {
				locationFetchProgressDialog = new LocationFetcherDialog(
						context, locHandler);
			}
			locationFetchProgressDialog
					.requestWindowFeature(Window.FEATURE_NO_TITLE);
			locationFetchProgressDialog
					.setContentView(R.layout.dialog_incident_report);
			locHandler.receiveCurrentLocation(this);
			locationFetchProgressDialog.show();
		} else {
			Intent intent = new Intent(context,
					com.torrora.android.apps.fb.btp.activities.GooglePlayFragment.class);
			intent.setAction("com.torrora.android.apps.fb.btp.ENABLE_LOCATION_SERVICE");
			// Required when starting an activity from a Context that may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	public void onLocationReceived(Location currLocation) {

		if (locationFetchProgressDialog != null) {
			// Closes the progress dialog as soon as any result arrives, including a null location.
			locationFetchProgressDialog.cancel();
		}

		IncidentReport report = new IncidentReport();
		report.setIncident(this.incident);
		report.setUserName(BTPPreferences.getUserName());
		report.setPhoneNum(BTPPreferences.getUserMobileNo());
		report.setEmail(BTPPreferences.getUserEmail());

		if (currLocation != null) {

			// Each helper below queries the geocoder separately, so one location costs three
			// lookups.
			Geocoder geocoder = new Geocoder(context);
			String streetName = getStreetName(geocoder, currLocation);
			String landMark = getLandMark(geocoder, currLocation);
			String fullAddress = getFullAddress(geocoder, currLocation);

			// getStreetName can return null when the address has no thoroughfare; the other two
			// helpers return an empty string rather than null on failure.
			if (streetName != null) {
				report.setStreetName(streetName);
			}
			if (fullAddress != null) {
				report.setFullAddress(fullAddress);
			}
			if (landMark != null) {
				report.setLandMark(landMark);
			}
			// Coordinates are stored as decimal strings, e.g. 12.9716 becomes "12.9716".
			report.setLatitude(String.valueOf(currLocation.getLatitude()));
			report.setLongitude(String.valueOf(currLocation.getLongitude()));
			if (callback != null) {
				callback.reportGenerated(report);
			}
		} else {
			// No location available: let the user type the street name
			AlertDialog.Builder confrmBuilder = new AlertDialog.Builder(
					context);
			final EditText input = new EditText(context);
			confrmBuilder.setView(input);
			confrmBuilder.setMessage(R.string.location_not_found_msg);
			
			confrmBuilder.setPositiveButton(R.string.send,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface confrmDiag, int which) {
							String value = input.getText().toString();
							if(value != null){
								report.setStreetName(value);
							}
							if (callback != null) {
										callback.reportGenerated(report);
							}
							confrmDiag.dismiss();
						}
					});

			// Cancel only dismisses the dialog, so no report reaches the callback.
			confrmBuilder.setNegativeButton(R.string.Cancel, null);

			AlertDialog confirmAlert = confrmBuilder.create();
			confirmAlert.show();

		}
	}
	
	@Override
	public void locationServiceDisabled() {
		if (locationFetchProgressDialog != null) {
			locationFetchProgressDialog.cancel();
		}
		// Only informs the user; no report is produced on this path.
		Toast.makeText(
				context,
				context.getResources().getString(R.string.enable_location_services),
				Toast.LENGTH_LONG).show();
		
	}

	/**
	 * Returns "" when no address is found or the lookup throws, and null when the first address
	 * has no thoroughfare.
	 */
	private String getStreetName(Geocoder geocoder, Location currLocation) {
		String streetName = "";
		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocation(currLocation.getLatitude(),
					currLocation.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0) {
				streetName = addresses.get(0).getThoroughfare();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return streetName;
	}

	/**
	 * Asks for up to five addresses and takes the first non-null feature name, e.g. if the first
	 * has none and the second has "City Park", the result is "City Park".
	 */
	private String getLandMark(Geocoder geocoder, Location currLocation) {
		String landMark = "";
		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocation(currLocation.getLatitude(),
					currLocation.getLongitude(), 5);
			if (addresses != null && addresses.size() > 0) {
				for (Address address : addresses) {
					if (address.getFeatureName() != null) {
						landMark = address.getFeatureName();
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return landMark;
	}

	/**
	 * Joins up to the first five address lines of the best match, each followed by a space, e.g.
	 * "12 Main St" and "Springfield" give "12 Main St Springfield "; returns "" on failure.
	 */
	private String getFullAddress(Geocoder geocoder, Location currLocation) {
		List<Address> addresses;
		StringBuffer fullAddress = new StringBuffer();
		String addLine;
		try {
			addresses = geocoder.getFromLocation(currLocation.getLatitude(),
					currLocation.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);

				// Stops at the first missing line, so lines after a gap are never read.
				for (int i = 0; i < 5; i++) {
					addLine = address.getAddressLine(i);
					if (addLine == null) {
						break;
					} else {
						fullAddress.append(addLine);
						fullAddress.append(" ");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fullAddress.toString();
	}

	public interface IncidentReporterCallBack {
		public void reportGenerated(IncidentReport report);
	}

}
