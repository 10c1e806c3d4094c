/*
 * Starts the receipt upload from SuccessActivity. It shows a progress dialog that cannot be
 * cancelled and captures the scroll view as a PNG. It then builds an FTP folder path from the
 * receipt fields and a file name from the current time, and hands both to an UploadThread.
 * SuccessHandler later dismisses the dialog and reacts to the result.
 */
package com.zalvora.mpay.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.View;

import com.zalvora.mpay.util.FtpUploader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UploadClickListener implements View.OnClickListener {
	
	final SuccessActivity activity;
	
	UploadClickListener(SuccessActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.jieping(activity.popupContentView);
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.setMessage("签名上传中,请稍后");
		activity.progressDialog.show(); // 上传结束前不可取消
		activity.signImageView.buildDrawingCache();
		// A null capture means there is nothing to upload, so the dialog is dismissed at once and
		// no thread is started.
		Bitmap bitmap = FtpUploader.captureView(activity.scrollView); // 对视图进行截图
		if (bitmap == null) {
			activity.showToast("没有小票");
			activity.progressDialog.dismiss();
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect; the bytes are held in
			// memory and exposed as a stream for the upload.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			InputStream inputStream = new ByteArrayInputStream(
					baos.toByteArray());

			String numString = activity.numView.getText().toString(); // 商户号
			String deviceString = activity.deviceView.getText().toString(); // 设备号
			String timeString = activity.timeView.getText().toString();// 交易时间
			String authCodeString = activity.authCodeView.getText().toString();// 获取授权号
			// Example: merchant "123", device "D1", time "T" and authorization "A" give
			// "mpos/123/D1/T/A/".
			String remotePath = "mpos/" + numString + "/" + deviceString + "/"
					+ timeString + "/" + authCodeString + "/"; // 获取文件存储路径格式

			// Locale.US keeps the digits in the file name ASCII on every device locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd_HH:mm:ss", Locale.US);
			String fileNameString = dateFormat.format(new Date()) + ".png"; //以日期时间命名文件名	
			(new UploadThread(this, remotePath, fileNameString, inputStream)).start();
			
			// The button stays disabled until SuccessHandler's failure case makes it clickable
			// again; on success the screen closes.
			activity.uploadButton.setClickable(false); // 上传按钮不可点击
		}
	}
}
