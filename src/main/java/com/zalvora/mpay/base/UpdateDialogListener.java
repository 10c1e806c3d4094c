/*
 * Runs when the update dialog's button is pressed and starts a FirmwareDownloadTask for each part
 * flagged outdated: /app/task with TaskDownloadCallback and /app/kernel with
 * KernelDownloadCallback, against the mpay.host property on port 18081. Both downloads start when
 * both parts are outdated.
 */
package com.zalvora.mpay.base;

import android.content.DialogInterface;

import com.zalvora.mpay.net.FirmwareDownloadTask;

class UpdateDialogListener implements DialogInterface.OnClickListener {
	final BaseActivity activity;
	UpdateDialogListener(BaseActivity activity){
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (activity.taskOutdated) {
			new FirmwareDownloadTask("http://" + System.getProperty("mpay.host", "203.0.113.123"), 18081).start(activity.appContext, "/app/task",
					"task", true, new TaskDownloadCallback(this));
		}
		if (activity.kernelOutdated) {
			new FirmwareDownloadTask("http://" + System.getProperty("mpay.host", "203.0.113.123"), 18081).start(activity.appContext, "/app/kernel",
					"kernel", true, new KernelDownloadCallback(this));
		}
	
	}
}
