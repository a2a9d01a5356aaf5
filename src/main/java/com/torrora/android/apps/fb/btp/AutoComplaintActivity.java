/*
 * Gathers a complaint about an auto number, validates it, saves it locally, optionally sends it by
 * SMS and reports it to a server. onCreate sets up ads, the toolbar, a LocationHandler and
 * watchers that move focus through the number boxes. onStart pre-fills the time and, when From is
 * empty and location services are on, shows a waiting dialog while the current location is
 * fetched. The location arrives in onLocationReceived, which turns it into candidate From
 * addresses. The submit handler runs doValidation and then sendSMS, which stores a FineTrackerObj,
 * may send the SMS, starts an asynchronous server request and shows a confirmation that closes the
 * screen.
 */
package com.torrora.android.apps.fb.btp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.torrora.android.apps.fb.btp.dialogs.LocationFetcherDialog;
import com.torrora.android.apps.fb.btp.provider.FineTrackerDao;
import com.torrora.android.apps.fb.btp.provider.FineTrackerObj;
import com.torrora.android.apps.fb.btp.util.HTTPUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the LocationReceiver passed to receiveCurrentLocation, so location
 * results and the disabled-service signal come back through the two callbacks below.
 */
public class AutoComplaintActivity extends ActionBarActivity
		implements LocationHandler.LocationReceiver {

	private static final String TAG = "AutoComplaintActivity";
	
	private AdView adView;
	/**
	 * Created anew in each onStart that starts a location fetch; stays null if none has started,
	 * which is why both location callbacks check it before cancelling.
	 */
	private LocationFetcherDialog progressDialog;
	private Toolbar toolbar;
	
	// The ad to be shown as an interstitial.
	private InterstitialAd interstitial;
	
	private LocationHandler locHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_complaint);
		// In both branches adView is looked up, so it is non-null after onCreate; when ads are off
		// the banner is hidden instead of loaded.
		if(BTPPreferences.isAdEnabled()) {
			AdRequest adRequest = AdMobUtil.getAdRequest(false);
			adView = (AdView)this.findViewById(R.id.adView);
			adView.loadAd(adRequest);
			
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getResources().getString(R.string.adMob_ad_unit_id));
	        interstitial.loadAd(adRequest);
		} else {
			adView = (AdView)this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		// Built here, before onStart runs, because onStart asks it whether location services are
		// enabled and to fetch the current location.
		this.locHandler = new LocationHandler(this);
		this.registerTextChangeListner();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EditText txtTime = (EditText)findViewById(R.id.txt_ac_time);
		EditText txtAuto2 = (EditText)findViewById(R.id.txt_ac_no_2);
		long currTimeMS = System.currentTimeMillis();
		String time = DateUtil.getDate(currTimeMS);
		// The time is filled only when the box is empty, so coming back to the screen does not
		// overwrite a time the user already edited.
		if (txtTime.getText().length() == 0) {
			txtTime.setText(time);
		}
		
		EditText txtFrom = (EditText)findViewById(R.id.txt_ac_from);
		String txtFromAdd = txtFrom.getText().toString();
		if(txtFromAdd == null || txtFromAdd.length() == 0) {
			// No From Address yet, so get the current location and pre-fill the From Address with it.
			
			if(locHandler.isLocationServiceEnabled()) {
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		            	progressDialog = new LocationFetcherDialog(this,this.locHandler, android.R.style.Theme_Material_Light_Dialog);
		            }
		            else {
		            	progressDialog = new LocationFetcherDialog(this,this.locHandler);
		            }
		            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		            progressDialog.setContentView(R.layout.dialog_incident_report);
		            
		            // The fetch is started before the dialog is shown, and the dialog is dismissed
		            // from onLocationReceived or locationServiceDisabled.
		            this.locHandler.receiveCurrentLocation(this);
		            progressDialog.show();
			}
		}
		txtAuto2.requestFocus();
		
		BTPApplication.sendAppTracker(this.getApplication(), "AutoComplaintActivity");
	}

	/**
	 * Each watcher checks the box's whole length on every change, so focus moves only at the
	 * moment the length becomes exactly the target, not on every later keystroke.
	 */
	private void registerTextChangeListner() {
		final EditText txtAuto1 = (EditText)findViewById(R.id.txt_ac_no_1);
		final EditText txtAuto2 = (EditText)findViewById(R.id.txt_ac_no_2);
		final EditText txtAuto3 = (EditText)findViewById(R.id.txt_ac_no_3);
		final EditText txtAuto4 = (EditText)findViewById(R.id.txt_ac_no_4);
		final EditText txtFrom = (EditText)findViewById(R.id.txt_ac_from);
		final EditText txtTo = (EditText)findViewById(R.id.txt_ac_to);
		
		txtAuto1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, typing the second character into the first box makes its length 2
				// and focus jumps to the second box; a third character would not move it again.
				if(txtAuto1.getText().toString().length() == 2)
				txtAuto2.requestFocus();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		txtAuto2.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(txtAuto2.getText().toString().length() == 2)
				txtAuto3.requestFocus();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		txtAuto3.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(txtAuto3.getText().toString().length() == 2)
				txtAuto4.requestFocus();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		txtAuto4.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The last box moves on at four characters; focus goes to From if it is still
				// empty, otherwise to To, since From may already hold a location-derived address.
				if(txtAuto4.getText().toString().length() == 4) {
					if(txtFrom.getText().toString().length() == 0) {
						txtFrom.requestFocus();
					} else {
						txtTo.requestFocus();
					}
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	public void cancel(View view) {
		this.finish();
	}
	
	/**
	 * Nothing is stored or sent unless every check in doValidation passes.
	 */
	public void submit(View view) {
		if(this.doValidation()) {
			this.sendSMS();
		}
	}
	
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which shows a toast and usually
	 * focuses the failing field before returning false. With the old-number box checked only both
	 * old parts are required; otherwise the first, second and fourth number boxes must be
	 * non-empty. From and To must each be 1 to 50 characters, so a 51-character address is
	 * rejected.
	 */
	private boolean doValidation() {
		boolean valid = false;
		EditText txtFrom = (EditText)findViewById(R.id.txt_ac_from);
		EditText txtTo = (EditText)findViewById(R.id.txt_ac_to);
		EditText txtTime = (EditText)findViewById(R.id.txt_ac_time);
		
		CheckBox oldNumChkBox = (CheckBox) findViewById(R.id.chk_old_num);
		if(oldNumChkBox.isChecked()) {
			EditText txtOldNum1 = (EditText)findViewById(R.id.txt_ac_old_num1);
			EditText txtOldNum2 = (EditText)findViewById(R.id.txt_ac_old_num2);
			
			if(txtOldNum1.getText() == null || txtOldNum1.getText().length() == 0
					|| txtOldNum2.getText() == null || txtOldNum2.getText().length() == 0) {
				Toast.makeText(this, "Old Auto No is invalid",Toast.LENGTH_LONG).show();
				txtOldNum1.requestFocus();
				return valid;
			}
		} else {
			EditText txtAuto1 = (EditText)findViewById(R.id.txt_ac_no_1);
			EditText txtAuto2 = (EditText)findViewById(R.id.txt_ac_no_2);
			EditText txtAuto4 = (EditText)findViewById(R.id.txt_ac_no_4);
			
			if(txtAuto1.getText() == null || txtAuto1.getText().length() == 0
					|| txtAuto2.getText() == null || txtAuto2.getText().length() == 0
					|| txtAuto4.getText() == null || txtAuto4.getText().length() == 0) {
				Toast.makeText(this, "Auto No is invalid",Toast.LENGTH_LONG).show();
				return valid;
			}
		}
		if(txtTime.getText() == null || txtTime.getText().length() == 0) {
			Toast.makeText(this, "Time is needed",Toast.LENGTH_LONG).show();
			txtTime.requestFocus();
			return valid;
		}
		
		if(txtFrom.getText() == null || txtFrom.getText().length() == 0) {
			Toast.makeText(this, "From Address is needed",Toast.LENGTH_LONG).show();
			txtFrom.requestFocus();
			return valid;
		} else if(txtFrom.getText().length() > 50) {
			Toast.makeText(this, "From Address length cannot be more than 50 characters",Toast.LENGTH_LONG).show();
			txtFrom.requestFocus();
			return valid;
		}
		
		if(txtTo.getText() == null || txtTo.getText().length() == 0) {
			Toast.makeText(this, "To Address is needed",Toast.LENGTH_LONG).show();
			txtTo.requestFocus();
			return valid;
		} else if(txtTo.getText().length() > 50) {
			Toast.makeText(this, "To Address length cannot be more than 50 characters",Toast.LENGTH_LONG).show();
			txtTo.requestFocus();
			return valid;
		}
		return true;
	}

	@Override
	public void onLocationReceived(Location currLocation) {
		if(progressDialog != null) {
			progressDialog.cancel();
		}
		// The geocoder lookup happens on this callback's thread.
		Geocoder geocoder = new Geocoder(this);
		populateAddress(geocoder, currLocation);
		
	}

	@Override
	public void locationServiceDisabled() {
		if(progressDialog != null) {
			progressDialog.cancel();
		}
		
	}
	
	/**
	 * Called with the clicked view, and reads the checkbox state after the click has changed it.
	 */
	public void toggleOldNum(View view) {
		
		CheckBox oldNumChkBox = (CheckBox) findViewById(R.id.chk_old_num);
		EditText txtAuto1 = (EditText)findViewById(R.id.txt_ac_no_1);
		EditText txtAuto2 = (EditText)findViewById(R.id.txt_ac_no_2);
		EditText txtAuto3 = (EditText)findViewById(R.id.txt_ac_no_3);
		EditText txtAuto4 = (EditText)findViewById(R.id.txt_ac_no_4);
		EditText txtOldNum1 = (EditText)findViewById(R.id.txt_ac_old_num1);
		EditText txtOldNum2 = (EditText)findViewById(R.id.txt_ac_old_num2);
		
		if(oldNumChkBox.isChecked()) {
			txtAuto1.setEnabled(false);
			txtAuto2.setEnabled(false);
			txtAuto3.setEnabled(false);
			txtAuto4.setEnabled(false);
			txtOldNum1.setEnabled(true);
			txtOldNum1.setVisibility(View.VISIBLE);
			txtOldNum2.setEnabled(true);
			txtOldNum2.setVisibility(View.VISIBLE);
			txtOldNum1.requestFocus();
		} else {
			txtAuto1.setEnabled(true);
			txtAuto2.setEnabled(true);
			txtAuto3.setEnabled(true);
			txtAuto4.setEnabled(true);
			txtOldNum1.setEnabled(false);
			// Hiding the old-number boxes does not clear their text; validation and sending read
			// the checkbox, so hidden text is ignored while it is unchecked.
			txtOldNum1.setVisibility(View.INVISIBLE);
			txtOldNum2.setEnabled(false);
			txtOldNum2.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Asks for up to six addresses near the location and keeps only the last two comma-separated
	 * parts of each first address line. For example "1, Main Street, Springfield" becomes " Main
	 * Street" plus a space plus " Springfield", trimmed to "Main Street  Springfield". One result
	 * is written straight into From in upper case; several are offered in a picker. Any failure,
	 * such as a lookup error, is printed and leaves From unchanged.
	 */
	private void populateAddress(Geocoder geocoder, Location currLocation) {
		try {
			List<Address> addresses = geocoder.getFromLocation(
					currLocation.getLatitude(), currLocation.getLongitude(), 6);

			if (addresses != null && addresses.size() > 0) {
				List<String> addList = new ArrayList<String>();
				int count = 0;
				for (Address address : addresses) {
					// Loop through a max of 6 addresses received
					StringBuffer fullAddress = new StringBuffer();
					
					String addLine = address.getAddressLine(0);
					
					// A null first line still adds an empty string, so an address with no lines
					// shows as a blank choice.
					if(addLine != null) {
						String[] addComps = addLine.split(",");
						if(addComps != null && addComps.length > 1) {
							fullAddress.append(addComps[addComps.length - 2]);
							fullAddress.append(" ");
							fullAddress.append(addComps[addComps.length - 1]);
						} else {
							fullAddress.append(addLine);
						}
					}
					
					addList.add(fullAddress.toString().trim());
					
					// count starts at 0 and is tested before it is increased, so the loop stops
					// right after the sixth address is added.
					if(count++ >= 5) {
						break;
					}
				}
				if (addList.size() > 0) {
					if (addList.size() > 1) {
						final String[] addArr = addList.toArray(new String[0]);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.select_address);
						builder.setItems(addArr, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								String address = addArr[item];
								EditText txtFrom = (EditText) findViewById(R.id.txt_ac_from);
								// From is only filled when the user taps an entry; closing the
								// picker leaves it unchanged.
								txtFrom.setText(address.toString().toUpperCase());
							}
						});
						AlertDialog alert = builder.create();
						alert.setOwnerActivity(this);
						alert.show();
					}
					else {
						EditText txtFrom = (EditText) findViewById(R.id.txt_ac_from);
						txtFrom.setText(addList.get(0).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Invoke displayInterstitial() when you are ready to display an interstitial.
	public void displayInterstitial() {
	  if (interstitial != null && interstitial.isLoaded()) {
	    interstitial.show();
	  }
	}
	
	/**
	 * The local record is inserted before any message is sent; if the insert throws, no SMS,
	 * server request or confirmation follows and only the error toast is shown. The default number
	 * is used unless the network operator name matches one specific name, ignoring case.
	 */
	private void sendSMS() {
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String operatorName = telephonyManager.getNetworkOperatorName();
			String phoneNum = getResources().getString(R.string.auto_complaint_sms_other);
			if(operatorName != null && operatorName.length() > 0) {
				if(operatorName.equalsIgnoreCase("Airtel")) {
					phoneNum = getResources().getString(R.string.auto_complaint_sms_airtel);
				}
			}
			Spinner type = (Spinner)findViewById(R.id.spnr_ac_type);
			EditText txtFrom = (EditText)findViewById(R.id.txt_ac_from);
			EditText txtTo = (EditText)findViewById(R.id.txt_ac_to);
			EditText txtTime = (EditText)findViewById(R.id.txt_ac_time);
			EditText txtAuto1 = (EditText)findViewById(R.id.txt_ac_no_1);
			EditText txtAuto2 = (EditText)findViewById(R.id.txt_ac_no_2);
			EditText txtAuto3 = (EditText)findViewById(R.id.txt_ac_no_3);
			EditText txtAuto4 = (EditText)findViewById(R.id.txt_ac_no_4);
			CheckBox oldNumChkBox = (CheckBox) findViewById(R.id.chk_old_num);
			EditText txtOldNum1 = (EditText)findViewById(R.id.txt_ac_old_num1);
			EditText txtOldNum2 = (EditText)findViewById(R.id.txt_ac_old_num2);
			
			SmsManager smsManager = SmsManager.getDefault();
			FineTrackerObj ftObj = new FineTrackerObj();
			// SMS format: AUTO <REF|OVR> <auto no> <from> TO <to> <date>
			StringBuffer smsBody = new StringBuffer();
			smsBody.append("AUTO");
			smsBody.append(" ");
			String compType;
			// Spinner position 0 gives REF; every other position gives OVR.
			if(type.getSelectedItemPosition() == 0) {
				compType = "REF";
				smsBody.append("REF");
			} else {
				compType = "OVR";
				smsBody.append("OVR");
			}
			smsBody.append(" ");
			String autoNo;
			// The same number string goes into the SMS body and, as autoNo, into the server
			// request, so both carry one value in either numbering mode.
			if(oldNumChkBox.isChecked()) {
				smsBody.append(txtOldNum1.getText().toString() + txtOldNum2.getText().toString());
				ftObj.setOldNum(true);
				ftObj.setOldReg1(txtOldNum1.getText().toString());
				ftObj.setOldReg2(txtOldNum2.getText().toString());
				autoNo = ftObj.getOldReg1() + ftObj.getOldReg2();
			} else {
				ftObj.setOldNum(false);
				smsBody.append(txtAuto1.getText().toString());
				smsBody.append(txtAuto2.getText().toString());
				smsBody.append(txtAuto3.getText().toString());
				smsBody.append(txtAuto4.getText().toString());
				ftObj.setNewReg1(txtAuto1.getText().toString());
				ftObj.setNewReg2(txtAuto2.getText().toString());
				ftObj.setNewReg3(txtAuto3.getText().toString());
				ftObj.setNewReg4(txtAuto4.getText().toString());
				autoNo = ftObj.getNewReg1() + ftObj.getNewReg2() + ftObj.getNewReg3() + ftObj.getNewReg4();
			}
			
			String from = txtFrom.getText().toString();
			String to = txtTo.getText().toString();
			String date = txtTime.getText().toString();
			smsBody.append(" ");
			smsBody.append(from);
			smsBody.append(" ");
			smsBody.append("TO");
			smsBody.append(" ");
			smsBody.append(to);
			smsBody.append(" ");
			// With number parts AB, 12, CD, 3456, From X, To Y and REF selected, the body becomes
			// "AUTO REF AB12CD3456 X TO Y" followed by a space and the time text.
			smsBody.append(date);
			ftObj.setTimeStamp(System.currentTimeMillis());
			String message = getResources().getString(R.string.auto_comp_sent_msg);
			// The full SMS body is stored as the record's remarks even when the SMS preference is
			// off and nothing is sent.
			ftObj.setRemarks(smsBody.toString());
			
			FineTrackerDao dao = new FineTrackerDao(this);
			dao.insert(ftObj);
			
			if(BTPPreferences.isAutoComplaintSMSEnabled()) {
				smsManager.sendTextMessage(phoneNum, null, smsBody.toString(), null, null);
			}

			// Errors here are caught separately, so a failed server report still lets the
			// confirmation dialog appear.
			try {
				submitToServer(autoNo, compType, from, to, date);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// The screen only closes when the user taps OK, with the interstitial shown first when
			// ads are on and one has loaded.
			new AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(R.string.Ok,
		        new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			if(BTPPreferences.isAdEnabled()) {
		    				displayInterstitial();
		    			}
		    			finish();
		    		}
		    }).show();
		}
		catch(Exception ex) {
			Toast.makeText(this, "Unable to submit your complaint. Error Message: " + ex.getMessage(),Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Appends each value, including the saved user name, phone and email, to the URL as request
	 * parameters via HTTPUtil, then fetches it on a GenericHttpAsyncTask. The request runs
	 * asynchronously, so this method returns before any reply arrives. Its callbacks only log the
	 * outcome, so the user sees nothing either way.
	 */
	private void submitToServer(String autoNo, String type, String from, String to, String date) {
		
		StringBuffer urlData = new StringBuffer();
		HTTPUtil.addRequestParam(urlData, "autoNo", autoNo, true);
		HTTPUtil.addRequestParam(urlData, "compType", type, true);
		HTTPUtil.addRequestParam(urlData, "fromAdd", from, true);
		HTTPUtil.addRequestParam(urlData, "toAdd", to, true);
		HTTPUtil.addRequestParam(urlData, "date", date, true);
		
		HTTPUtil.addRequestParam(urlData, "name", BTPPreferences.getUserName(), true);
		HTTPUtil.addRequestParam(urlData, "phone", BTPPreferences.getUserMobileNo(), true);
		HTTPUtil.addRequestParam(urlData, "email", BTPPreferences.getUserEmail(), true);
		
		String url = "https://app-server.example/autocomplaints?reqType=SUBMIT_AUTO_COMPLAINT&appversioncode=34"
				+ urlData.toString();
		
		
		GenericHttpAsyncTask.GenericHttpCallback callback = new GenericHttpAsyncTask.GenericHttpCallback() {
			public void onSuccess(String response) {
				Log.d(TAG, "Auto Complaint Logged to server");
			}

			public void onFailure(String error) {
				Log.d(TAG, "Auto Complaint logging to server failed - " + error);
			}
		};

		GenericHttpAsyncTask getter = new GenericHttpAsyncTask(callback);
		try {
			// A malformed URL is printed and the request is skipped; the complaint has already
			// been saved and the SMS already sent by then.
			getter.execute(new URL(url));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
	}
}
