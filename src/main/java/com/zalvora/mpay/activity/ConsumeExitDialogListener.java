/*
 * Exit button handler: it dismisses the dialog and ends the whole process with System.exit(0). The
 * activity reference is used only by the finish call.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;

class ConsumeExitDialogListener implements  DialogInterface.OnClickListener {
	final ConsumeActivity activity;

	ConsumeExitDialogListener(ConsumeActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		 dialog.dismiss();
         System.exit(0);
         activity.finish();

	}
}
