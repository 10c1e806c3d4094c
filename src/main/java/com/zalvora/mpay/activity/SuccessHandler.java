/*
 * Message handler for SuccessActivity. Code 0 shows the newest signature bitmap, and code 1
 * reveals the upload button. Codes 3 and 4 report the upload result that UploadThread posts. On
 * success the menu opens and this screen closes; on failure the upload button becomes clickable
 * again.
 */
package com.zalvora.mpay.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

class SuccessHandler extends Handler {
	
	final SuccessActivity activity;
	
	SuccessHandler(SuccessActivity activity) {
		this.activity = activity;
	}
	
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
			// bitmapList must not be empty here, because size() - 1 would be -1 and get would
			// throw.
			activity.mySignView.setImageBitmap((Bitmap) activity.bitmapList
					.get(activity.bitmapList.size() - 1)); // 获取当前页面的签名图
			break;
		case 1:
			activity.uploadButton.setVisibility(View.VISIBLE);// 显示上传按钮
			break;
		case 3:
			activity.showToast("上传签名成功");
			activity.progressDialog.dismiss();
			activity.openActivity(Tab_MenuActivity.class);
			activity.finish();
			break;
		case 4:
			activity.progressDialog.dismiss();
			activity.showToast("上传签名失败");
			activity.uploadButton.setClickable(true);
			break;
		}
	}

}
