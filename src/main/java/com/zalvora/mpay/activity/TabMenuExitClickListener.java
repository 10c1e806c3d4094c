/*
 * Dialog button handler for Tab_MenuActivity that dismisses the dialog, ends the process with
 * System.exit(0), and then calls finish on the activity.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;

class TabMenuExitClickListener implements DialogInterface.OnClickListener {

	final Tab_MenuActivity activity;
	
	TabMenuExitClickListener(Tab_MenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		System.exit(0); // 退出程序
		activity.finish();
	}
}
