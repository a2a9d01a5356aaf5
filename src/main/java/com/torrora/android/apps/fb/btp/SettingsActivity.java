/*
 * Shows the preference screen defined in R.xml.preferences with a toolbar added above the list,
 * and keeps each preference's summary text in step with the stored values. onCreate registers the
 * activity as a listener on the default shared preferences and fills the summaries once, and
 * onDestroy removes that listener. Every preference change, whichever key it is, reschedules the
 * next alert alarm and refreshes all summaries. The summary values are read through BTPPreferences
 * getters, not from the SharedPreferences object passed to the listener.
 */
package com.torrora.android.apps.fb.btp;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.torrora.android.apps.fb.btp.alarms.AlertAlarmService;
import com.torrora.android.apps.fb.btp.dialogs.TimePreference;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener  {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The toolbar is placed by walking three parents up from the list view, so this relies on
		// the list sitting three levels below a LinearLayout in the activity's layout; any other
		// view type there makes the cast throw.
		LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
		// Inflated with attachToRoot false so it can be inserted at index 0 below, rather than
		// appended after the list.
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preference_toolbar, root, false);
		root.addView(bar, 0); // insert at top
		bar.setTitle( R.string.action_settings );
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Registered on the application context's default preferences, the same object onDestroy
		// unregisters from, so the pair must stay matched.
		sharedPref.registerOnSharedPreferenceChangeListener(this);
		updateSummaries();
	}
	
	@Override
	protected void onDestroy() {
		// Without this, the preferences object would keep calling back into the activity after it
		// is destroyed.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void updateSummaries() {
		updatePeakHourAlertSummaries();
		updatePersonalDetailsSummaries();
	}
	
	private void updatePeakHourAlertSummaries() {
		// findPreference returns null for a key that the preference XML does not contain, which is
		// why each summary update below is guarded.
		TimePreference amStartTime = (TimePreference) findPreference("peakHour_AM_start_time");
		TimePreference amEndtTime = (TimePreference) findPreference("peakHour_AM_end_time");
		TimePreference pmStartTime = (TimePreference) findPreference("peakHour_PM_start_time");
		TimePreference pmEndTime = (TimePreference) findPreference("peakHour_PM_end_time");
		
		if (amStartTime != null) {
			String time = BTPPreferences.getPeakHourAMStartTime();
			amStartTime.setSummary(time);
		}
		if (amEndtTime != null) {
			String time = BTPPreferences.getPeakHourAMEndtTime();
			amEndtTime.setSummary(time);
		}
		if (pmStartTime != null) {
			String time = BTPPreferences.getPeakHourPMStartTime();
			pmStartTime.setSummary(time);
		}
		if (pmEndTime != null) {
			String time = BTPPreferences.getPeakHourPMEndTime();
			pmEndTime.setSummary(time);
		}
	}
	
	private void updatePersonalDetailsSummaries() {
		EditTextPreference txtName = (EditTextPreference) findPreference("pref_user_name");
		EditTextPreference txtPhone = (EditTextPreference) findPreference("pref_user_mobile_no");
		EditTextPreference txtEmail = (EditTextPreference) findPreference("pref_user_email_id");
		
		if (txtName != null) {
			String name = BTPPreferences.getUserName();
			txtName.setSummary(name);
		}
		if (txtPhone != null) {
			String phone = BTPPreferences.getUserMobileNo();
			txtPhone.setSummary(phone);
		}
		if (txtEmail != null) {
			String email = BTPPreferences.getUserEmail();
			txtEmail.setSummary(email);
		}
	}
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Runs for any changed key, including the personal details, so editing a name also
		// reschedules the alarm.
		AlertAlarmService.setNextAlarm(getApplicationContext());
		updateSummaries();
		
	}

}
