package com.torrora.android.apps.fb.btp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialog extends DialogFragment {

	private Dialog mDialog = null;

	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setDialog must be called before this fragment is shown, or null is returned here.
		return mDialog;
	}

}
