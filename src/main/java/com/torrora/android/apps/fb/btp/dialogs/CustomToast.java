package com.torrora.android.apps.fb.btp.dialogs;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

public class CustomToast extends Toast {

	boolean mShowing = false;

	int mDuration = 2;

	/**
	 * Construct an empty Toast object. You must call
	 * {@link #setView} before you can call {@link #show}.
	 * 
	 * @param context
	 *            The context to use. Usually your
	 *            {@link android.app.Application} or
	 *            {@link android.app.Activity} object.
	 */
	public CustomToast(Context context) {
		super(context);
	}

	/**
	 * Set how long to show the view for, in seconds. Values below two are
	 * raised to two.
	 */
	@Override
	public void setDuration(int duration) {
		// The base toast always stays short; longer display comes from showing it again on each
		// timer tick.
		super.setDuration(Toast.LENGTH_SHORT);
		mDuration = duration < 2 ? 2
				: duration;
	}

	/**
	 * Show the view for the specified duration.
	 */
	@Override
	public void show() {
		super.show();
		if (!mShowing) {
			mShowing = true;
			final Toast toast = this;
			// The timer runs for (mDuration - 2) seconds, so 5 gives 3000 ms with about one show
			// per second. mShowing stops a second show() from starting an overlapping timer.
			CountDownTimer t = new CountDownTimer((mDuration - 2) * 1000,
					1000) {
				public void onTick(long millisUntilFinished) {
					toast.show();
				}

				public void onFinish() {
					toast.show();
					mShowing = false;
				}
			};
			t.start();
		}
	}
}
