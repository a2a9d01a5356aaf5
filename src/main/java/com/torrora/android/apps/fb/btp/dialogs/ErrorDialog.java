package com.torrora.android.apps.fb.btp.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialog extends DialogFragment {

	private Dialog mDialog = null;
	private DialogInterface.OnDismissListener mOnDismissListener = null;

	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	// The fragment makes itself its dialog's dismiss listener, so a listener for the dialog is set here.
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setDialog must be called before this fragment is shown. One the system recreates has no
		// dialog: it shows none, and its activity shows a new one.
		setShowsDialog(mDialog != null);
		return mDialog;
	}

}
