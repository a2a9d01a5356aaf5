/*
 * Hosts the incident reporter dialog for the report kept in GlobalDataHolder and preserves that
 * report across recreation by copying its fields and image into the saved-instance Bundle.
 * onCreate rebuilds the report from the Bundle before showing a fresh dialog, because the dialog
 * reads the incident text from the holder. Closing the dialog finishes the activity and clears the
 * stored report from preferences.
 */
package com.torrora.android.apps.fb.btp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.torrora.android.apps.fb.btp.dialogs.IncidentReporterDialog;
import com.torrora.android.apps.fb.btp.pojos.IncidentReport;

import java.io.ByteArrayOutputStream;

public class IncidentReporterActivity extends FragmentActivity implements
		IncidentReporterDialog.IncidentReporterDialogIfc {

	private static final String TAG = "IncidentReporterActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before getInstance below, which dereferences the holder's report; after the
		// process is recreated the static field is null until rebuilt here, while on a first
		// launch the caller must already have set it.
		recreateIncidentReport(savedInstanceState);
		setContentView(R.layout.activity_incident_report);

		// A dialog restored by the system has lost its title and callback: the new one replaces it.
		Fragment restored = getSupportFragmentManager().findFragmentByTag("dialog");
		if (restored != null) {
			getSupportFragmentManager().beginTransaction().remove(restored).commit();
		}
		DialogFragment newFragment = IncidentReporterDialog.getInstance(this,
				GlobalDataHolder.getIncidentReport().getIncident());
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	protected void onStart() {
		super.onStart();
		BTPApplication.sendAppTracker(getApplication(),
				TAG);
		
	}

	@Override
	public void closeActivity() {
		finish();
		// Clears the stored report after finishing, so a later launch starts without it.
		BTPPreferences.clearIncidentReport();	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		IncidentReport report = GlobalDataHolder.getIncidentReport();

		if (report != null) {
			outState.putString("name", report.getUserName());
			outState.putString("phone", report.getPhoneNum());
			outState.putString("email", report.getEmail());
			outState.putString("lat", report.getLatitude());
			outState.putString("long", report.getLongitude());
			outState.putString("fullAdd", report.getFullAddress());
			outState.putString("incident", report.getIncident());
			outState.putString("landmark", report.getLandMark());
			outState.putString("streetname", report.getStreetName());
			outState.putString("usrMsg", report.getUserMessage());

			if (report.getImage() != null) {
				Bitmap bm = report.getImage();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// JPEG at quality 100 still re-encodes lossily and drops any alpha channel, so the
				// restored image may differ slightly.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				outState.putByteArray("image", byteArray);
			}
		}

		super.onSaveInstanceState(outState);
	}

	private void recreateIncidentReport(Bundle inState) {
		
		if(inState!= null){
			IncidentReport report = GlobalDataHolder.getIncidentReport();
			// The static holder is empty when the process itself was recreated, so a new report is
			// created and registered.
			if(report == null){
				report = new IncidentReport();
				GlobalDataHolder.setIncidentReport(report);
			}
			
			// getString returns null for keys that were never saved, e.g. when no report existed
			// at save time, so every field becomes null.
			report.setFullAddress(inState.getString("fullAdd"));
			report.setIncident(inState.getString("incident"));
			report.setLandMark(inState.getString("landmark"));
			report.setLatitude(inState.getString("lat"));
			report.setLongitude(inState.getString("long"));
			report.setPhoneNum(inState.getString("phone"));
			report.setStreetName(inState.getString("streetname"));
			report.setUserMessage(inState.getString("usrMsg"));
			report.setUserName(inState.getString("name"));
			report.setEmail(inState.getString("email"));
			
			byte[] byteArray = inState.getByteArray("image");
			// An image is only decoded when bytes were saved; otherwise the report keeps whatever
			// image it already had.
			if(byteArray != null && byteArray.length > 0) {
				Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				report.setImage(bmp);
			}
		}
	}

}
