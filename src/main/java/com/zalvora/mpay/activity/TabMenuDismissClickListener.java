/*
 * Dialog button handler for Tab_MenuActivity that only dismisses the dialog; onClick never reads
 * the stored activity.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;

class TabMenuDismissClickListener implements DialogInterface.OnClickListener {

	final Tab_MenuActivity activity;
	
	TabMenuDismissClickListener(Tab_MenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
