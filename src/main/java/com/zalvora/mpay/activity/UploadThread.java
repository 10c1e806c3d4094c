/*
 * Uploads one in-memory receipt image over FTP on a background thread and reports the outcome to
 * SuccessActivity's handler. Message 3 means success and 4 means failure, matching the codes
 * SuccessHandler handles.
 */
package com.zalvora.mpay.activity;

import android.os.Message;

import com.zalvora.mpay.util.FtpUploader;

import java.io.InputStream;

class UploadThread extends Thread {

	final UploadClickListener owner;
	private final String remotePath;
	private final String fileName;
	private final InputStream stream;
	
	UploadThread(UploadClickListener owner, String remotePath, String fileName, InputStream stream) {
		this.owner = owner;
		this.remotePath = remotePath;
		this.fileName = fileName;
		this.stream = stream;
	}
	
	@Override
	public void run() {
		// 存储服务器的ip和端口号，上传路径，文件名
		if (FtpUploader.upload(System.getProperty("mpay.host", "203.0.113.10"), 2221, "ftp_user",
						"FTP_PASSWORD", remotePath, fileName, stream)) {
			// sendMessage queues the message on the handler's own thread, so the UI work for both
			// outcomes runs there and not on this thread.
			Message message = new Message();
			message.what = 3;
			owner.activity.handler.sendMessage(message);
		} else {
			Message message = new Message();
			message.what = 4;
			owner.activity.handler.sendMessage(message);
		}
	}

}
