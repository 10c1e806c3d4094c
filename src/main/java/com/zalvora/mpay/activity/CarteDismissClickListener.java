/*
 * Dialog button handler for CarteActivity that only dismisses the dialog; onClick never reads the
 * stored activity.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;

class CarteDismissClickListener implements DialogInterface.OnClickListener {

	final CarteActivity activity;
	
	CarteDismissClickListener(CarteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
