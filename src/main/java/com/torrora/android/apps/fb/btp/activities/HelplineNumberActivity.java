/*
 * Lists helpline numbers and opens the dialer for the one tapped. onCreate starts a background
 * download of the list, then at once builds the shown list from a JSON file in private storage,
 * falling back to a bundled raw resource when that file cannot be read or parsed. A download that
 * finishes later only rewrites the file, so fresh data appears on a later visit, not the current
 * one. Banner and interstitial ads load only when ads are enabled. addToContact takes a view whose
 * tag holds a name and a number and opens the contact insert screen with them.
 */
package com.torrora.android.apps.fb.btp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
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
import com.torrora.android.apps.fb.btp.GenericHttpAsyncTask.GenericHttpCallback;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.adapters.HelplineNumberArrayAdapter;
import com.torrora.android.apps.fb.btp.pojos.HelplineNumber;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HelplineNumberActivity extends ActionBarActivity {
	private static final String TAG = "HelplineNumberActivity";
	private Toolbar toolbar;
	private AdView adView = null;
	private ArrayList<HelplineNumber> helplineNumbers;
	private InterstitialAd interstitial = null;
	private static String STORAGE_FILE_NAME = "helpline_numbers.json";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helpline_numbers);

		// Look up the AdView as a resource and load a request.
		if (BTPPreferences.isAdEnabled()) {
			AdRequest adRequest = AdMobUtil.getAdRequest(false);
			adView = (AdView) this.findViewById(R.id.adView);
			adView.loadAd(adRequest);
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getResources().getString(R.string.adMob_ad_unit_id));
			interstitial.loadAd(adRequest);
		} else {
			adView = (AdView) this.findViewById(R.id.adView);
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
		// The fetch is asynchronous, so the list built next comes from the file written by an
		// earlier successful download, or from the bundled resource on a first run.
		getHelplineNumbersFromServer();  
		buildHelplineNumbersListObjs();

		//Populate list with the helpline numbers.
		ListView list = (ListView) findViewById(R.id.list);
		final HelplineNumberArrayAdapter adapter = new HelplineNumberArrayAdapter(this, helplineNumbers);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				HelplineNumber helplineNumber = adapter.getItem(position);
				if (helplineNumber != null) {
					try {
						Toast.makeText(HelplineNumberActivity.this, "Calling " + helplineNumber.getName() + "....", Toast.LENGTH_SHORT).show();
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still has to start the call.
						Intent my_callIntent = new Intent(Intent.ACTION_DIAL);
						my_callIntent.setData(Uri.parse("tel:"+helplineNumber.getNumber()));
						HelplineNumberActivity.this.startActivity(my_callIntent);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),"Unable to place the call " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				} 
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		BTPApplication.sendAppTracker(getApplication(), TAG);
	}


	/**
	 * Builds 20 sample entries named "Name 0" to "Name 19" with numbers "10000" to "100019". The
	 * type is chosen in order: even index gives LandLine, else a multiple of 3 gives Mobile, else
	 * a multiple of 4 gives Tollfree, else default; for example i = 4 gives LandLine, i = 9 gives
	 * Mobile and i = 5 gives default.
	 */
	public List<HelplineNumber> getHelpLineNumbers() {
		List<HelplineNumber> helplineNumbers = new ArrayList<HelplineNumber>();
		for (int i = 0; i < 20; i ++) {
			HelplineNumber helplineNumber = new HelplineNumber();
			helplineNumber.setName("Name " + i);
			helplineNumber.setNumber("1000" + i);
			if (i % 2 == 0) {
				helplineNumber.numberType = "LandLine";
			} else if (i % 3 == 0) {
				helplineNumber.numberType = "Mobile";
			} else if (i % 4 == 0) {
				helplineNumber.numberType = "Tollfree";
			} else {
				helplineNumber.numberType = "default";
			}
			helplineNumbers.add(helplineNumber);
		}
		return helplineNumbers;
	}


	private void getHelplineNumbersFromServer() {
		String url = "https://api.example/helplinenumbers?reqType=GET_HELP_LINE_NUMBERS&appversioncode=34";
		GenericHttpCallback callback = new GenericHttpCallback() {

			@Override
			public void onSuccess(String response) {
				if (response != null && response.length() > 0) {
					// A null or empty response leaves the stored file untouched.
					storeListIntoLocalFile(response);
				}
				Log.d(TAG, "Helpline numbers List refreshed from server");
			}

			@Override
			public void onFailure(String errorMessage) {
				Log.d(TAG, "Helpline numbers list could not be loaded due to an error. " + errorMessage);
			}
		};
		GenericHttpAsyncTask getter = new GenericHttpAsyncTask(callback);
		try {
			getter.execute(new URL(url));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}


	private void storeListIntoLocalFile(String helplineNumbersJson) {
		Gson gson = new Gson();
		FileOutputStream fos = null;
		try {
			Type listType = new TypeToken<List<HelplineNumber>>(){}.getType();
			// The parsed result is discarded; the parse serves as a check, because a malformed
			// response makes Gson throw, the catch skips the write, and the last good file is
			// kept.
			gson.fromJson(helplineNumbersJson, listType);
			// MODE_PRIVATE replaces any existing file of this name instead of appending to it.
			fos = openFileOutput(STORAGE_FILE_NAME, Context.MODE_PRIVATE);
			fos.write(helplineNumbersJson.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void buildHelplineNumbersListObjs() {
		Gson gson = new Gson();
		FileInputStream fis = null;
		try {
			// A missing file throws here, and a parse error throws on the fromJson call, and both
			// paths land in the catch, which loads the bundled list instead.
			fis = openFileInput(STORAGE_FILE_NAME);
			Reader reader = new InputStreamReader(fis);
			Type listType = new TypeToken<List<HelplineNumber>>(){}.getType();
			helplineNumbers = gson.fromJson(reader, listType);
		} catch (Exception e) {
			// Exceptions from this fallback read are not caught inside the catch block, so they
			// leave onCreate.
			Reader reader = new InputStreamReader(getResources().openRawResource(R.raw.helpline_numbers));
			Type listType = new TypeToken<List<HelplineNumber>>(){}.getType();
			helplineNumbers = gson.fromJson(reader, listType);
			try {
				reader.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The tag must be a List of strings with the name at index 0 and the phone at index 1. A tag
	 * of another type, a shorter list or no app to handle the insert intent all end in the toast
	 * below, while a null view or tag does nothing.
	 */
	public void addToContact(View addToContactImg) {
		try {
			if(addToContactImg != null && addToContactImg.getTag() != null) {
				@SuppressWarnings("unchecked")
				List<String> contactObj = (List<String>) addToContactImg.getTag();
				Intent intent= new Intent(Intent.ACTION_INSERT);
	            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
	            intent.putExtra(ContactsContract.Intents.Insert.NAME, contactObj.get(0));
	            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactObj.get(1));
	            startActivity( intent );
			}
		} catch (Exception e) {
			Toast.makeText(this, "Something went wrong while trying to save contact", Toast.LENGTH_LONG).show();
		}
	 
	}

}
