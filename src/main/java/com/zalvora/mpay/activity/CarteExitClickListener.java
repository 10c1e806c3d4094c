/*
 * Dialog button handler for CarteActivity that dismisses the dialog, ends the process with
 * System.exit(0), and then calls finish on the activity.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;

class CarteExitClickListener implements DialogInterface.OnClickListener {

	final CarteActivity activity;
	
	CarteExitClickListener(CarteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		System.exit(0);
		activity.finish();
	}

}
