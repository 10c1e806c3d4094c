/*
 * Handles the task download result like the kernel one: _SUCCESS_ must parse as an int, 0 calls
 * MiniPosSDKDownPro, waits one second and sends the task file through FileSenderThread, and -1
 * shows a failure toast.
 */
package com.zalvora.mpay.base;

import com.synerio.MiniPosSDK.MiniPosSDKJni;

import com.zalvora.mpay.net.ResultCallback;

import java.util.Map;

class TaskDownloadCallback implements ResultCallback {
	final UpdateDialogListener listener;
	TaskDownloadCallback(UpdateDialogListener listener){
		this.listener = listener;
	}

	@Override
	public void onResult(Map resultMap, int requestCode) {
		int success = Integer.parseInt(resultMap.get("_SUCCESS_").toString());
		if (success == 0) {
			MiniPosSDKJni.MiniPosSDKDownPro();
			try {
				Thread.sleep(1000);
				String[] files={"task"};
				new com.synerio.bluetooth.FileSenderThread(files, listener.activity.appContext).start();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else if (success == -1) {
			listener.activity.showToast("下载失败");
		}
		
	}
}
