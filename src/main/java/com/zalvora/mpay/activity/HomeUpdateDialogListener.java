/*
 * Update button handler: it closes the dialog and opens UpdateActivity, passing the activity's
 * updateUrl as the intent action string.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;
import android.content.Intent;

class HomeUpdateDialogListener implements DialogInterface.OnClickListener {
	final HomeActivity activity;

	HomeUpdateDialogListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Intent intent = new Intent(activity, UpdateActivity.class);
		// The URL is carried in the action field rather than as an extra.
		intent.setAction(activity.updateUrl);
		activity.startActivity(intent);
	}
}
