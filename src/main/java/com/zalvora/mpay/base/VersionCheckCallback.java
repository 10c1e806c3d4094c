/*
 * Compares the server's TaskInfo under TASK with the device's taskVersion and coreVersion, storing
 * each mismatch in the activity's outdated flags. Any mismatch shows the update dialog; otherwise
 * request code 1 resumes the device with dispatch(1), and any other code only reports that the
 * firmware is current.
 */
package com.zalvora.mpay.base;

import com.zalvora.mpay.bean.TaskInfo;
import com.zalvora.mpay.net.ResultCallback;

import java.util.Map;

class VersionCheckCallback implements ResultCallback {
	final BaseActivity activity;
	VersionCheckCallback(BaseActivity activity){
		this.activity = activity;
	}

	@Override
	public void onResult(Map resultMap, int requestCode) {
		TaskInfo taskInfo = (TaskInfo) resultMap.get("TASK");
		// equals is called on the server value, so a null device version counts as outdated; a
		// server task v2 against a device v1 sets taskOutdated true.
		activity.taskOutdated = !taskInfo.getTask().equals(activity.taskVersion);
		activity.kernelOutdated = !taskInfo.getKernel().equals(activity.coreVersion);
		boolean updateNeeded = activity.taskOutdated || activity.kernelOutdated;
		if (activity.lastTaskTime >= activity.taskTimeout && activity.lastKernelTime >= activity.kernelTimeout) {
		}
		if (updateNeeded) {
			activity.showUpdateDialog();
		}
		else if(requestCode == 1){
			activity.deviceManager.dispatch(1);
		}
		else
			activity.showToast("固件版本已是最新");
	
	}
}
