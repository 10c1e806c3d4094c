/*
 * Draws views into bitmaps and uploads a stream to an FTP server with Apache Commons Net. upload
 * connects, checks the server's reply, logs in, and switches to binary passive transfers. It then
 * walks into the target folder through changeToDirectory and stores the stream. Each failure
 * returns false, and the finally block disconnects and closes the input on every path.
 */
package com.zalvora.mpay.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ScrollView;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;

/**
 * 小票截图和FTP上传
 */
public class FtpUploader {

	/**
	 * In milliseconds; used for the connect timeout, the default socket timeout and the timeout of
	 * the open control connection.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * 把视图画成一张白底图片. ScrollView 画出整个内容(不只是可见部分).
	 * 视图没有大小(宽或高为0)时返回 null.
	 */
	public static Bitmap getViewBitmap(View view) {
		// For a ScrollView, its first child is drawn, so the capture has the child's full height
		// rather than only the visible part.
		View content = view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0
				? ((ScrollView) view).getChildAt(0) : view;
		if (content == null || content.getWidth() <= 0 || content.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The canvas is filled white first, so transparent parts of the view come out white.
		canvas.drawColor(Color.WHITE);
		content.draw(canvas);
		return bitmap;
	}

	/**
	 * 对视图截图, 同 getViewBitmap; 没有内容时返回 null.
	 */
	public static Bitmap captureView(View view) {
		return getViewBitmap(view);
	}

	/**
	 * 上传文件到FTP服务器: 登录, 二进制被动模式, 逐级创建并进入 remotePath 的目录,
	 * 以 fileName 保存 input 的内容. 保存成功返回 true, 任何失败返回 false.
	 * input 在方法结束时关闭.
	 */
	public static boolean upload(String host, int port, String user, String password,
			String remotePath, String fileName, InputStream input) {
		FTPClient ftp = new FTPClient();
		try {
			ftp.setControlEncoding("UTF-8");
			ftp.setConnectTimeout(TIMEOUT);
			ftp.setDefaultTimeout(TIMEOUT);
			ftp.connect(host, port);
			// The socket can connect while the server still refuses the session, so the reply code
			// decides.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				return false;
			}
			// Set only after connect, because it applies to the socket that connect opened.
			ftp.setSoTimeout(TIMEOUT);
			if (!ftp.login(user, password)) {
				return false;
			}
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
				return false;
			}
			// In passive mode the client opens the data connection itself.
			ftp.enterLocalPassiveMode();
			if (!changeToDirectory(ftp, remotePath)) {
				return false;
			}
			// The result of storeFile is the method's result; logout runs even if the store
			// failed.
			boolean stored = ftp.storeFile(fileName, input);
			ftp.logout();
			return stored;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					// ignore
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * 逐级进入目录, 不存在的目录先创建.
	 */
	private static boolean changeToDirectory(FTPClient ftp, String remotePath) throws IOException {
		if (remotePath == null) {
			return true;
		}
		// An absolute path starts from the server root; a relative one starts from the login
		// folder.
		if (remotePath.startsWith("/") && !ftp.changeWorkingDirectory("/")) {
			return false;
		}
		// Splitting gives empty parts for leading, trailing or doubled slashes, and these are
		// skipped. For example, /a//b/ walks into a and then b.
		String[] dirs = remotePath.split("/");
		for (String dir : dirs) {
			if (dir.length() == 0) {
				continue;
			}
			if (!ftp.changeWorkingDirectory(dir)) {
				// The result of makeDirectory is not checked; only the second
				// changeWorkingDirectory decides success.
				ftp.makeDirectory(dir);
				if (!ftp.changeWorkingDirectory(dir)) {
					return false;
				}
			}
		}
		return true;
	}
}
