/*
 * Keeps a time of day as hour and minute fields mirrored by a persisted "HH:mm" string. The first
 * value comes from the XML default or the stored string through setTime. Each time the dialog
 * binds, those fields seed a 24-hour picker. On OK the picker is read back, formatted and, if the
 * change listener accepts it, stored again.
 */
package com.torrora.android.apps.fb.btp.dialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A preference that picks a time of day in a dialog and stores it as "HH:mm".
 */
@SuppressWarnings("deprecation")
public class TimePreference extends DialogPreference {

	private int hour = 0;
	private int minute = 0;
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Locale.US keeps the digits ASCII and %02d pads them, so 9:05 becomes "09:05", the
			// form setTime splits.
			String time = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
			if (callChangeListener(time)) {
				setTime(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the XML default is only the fallback if nothing is stored; if both are
		// null the fields stay at 0:00.
		String time = restoreValue ? getPersistedString((String) defaultValue) : (String) defaultValue;
		if (time != null) {
			setTime(time);
		}
	}

	private void setTime(String time) {
		String[] parts = time.split(":");
		// The string must hold a colon with numbers on both sides: "7:30" gives hour 7 and minute
		// 30, while a string with no colon throws at parts[1].
		hour = Integer.parseInt(parts[0]);
		minute = Integer.parseInt(parts[1]);
		persistString(time);
	}
}
