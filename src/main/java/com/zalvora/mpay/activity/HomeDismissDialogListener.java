/*
 * Dismisses its dialog and does nothing else; the HomeActivity reference is stored but not read
 * here.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;

class HomeDismissDialogListener implements DialogInterface.OnClickListener {
	final HomeActivity activity;
	
	HomeDismissDialogListener(HomeActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
