/*
 * Closes the dialog it is attached to and does nothing else; the activity reference is kept but
 * not read.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;

class ConsumeDismissDialogListener implements  DialogInterface.OnClickListener {
	final ConsumeActivity activity;

	ConsumeDismissDialogListener(ConsumeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		 dialog.dismiss();
	}
}
