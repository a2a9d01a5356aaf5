/*
 * Progress dialog in the light panel theme whose message is shown in the lbl_prog_loadMsg view.
 */
package com.torrora.android.apps.fb.btp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.R;

public class GenericProgressDialog extends Dialog {

	public GenericProgressDialog(Context context) {
		super(context, android.R.style.Theme_Light_Panel);
	}

	public void setMessage(String msg) {
		// This is null until a layout containing the id is set as the content view, and the
		// message is dropped in that case.
		TextView lblMsg = (TextView) findViewById(R.id.lbl_prog_loadMsg);
		if (lblMsg != null) {
			lblMsg.setText(msg);
		}
	}
}
