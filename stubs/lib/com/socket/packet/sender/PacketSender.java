/*
 * A small working replacement of an outside library (a packet/file download helper) that no
 * package registry serves. Written from its callers in this app (FirmwareDownloadTask, and
 * FileSenderThread which reads the downloaded file); only the members they use.
 */
package com.socket.packet.sender;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到外部存储
 */
public class PacketSender {

	private static final int TIMEOUT = 15000;

	/**
	 * 下载 url 的内容, 保存为 外部存储目录/dir/name (目录不存在时创建).
	 * 成功返回 0, 失败返回 -1 (失败时不留下不完整的文件).
	 */
	public int send(String url, String dir, String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		if (!folder.exists() && !folder.mkdirs()) {
			return -1;
		}
		File target = new File(folder, name);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return -1;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(target);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			ok = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					ok = false;
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (!ok && out != null) {
				target.delete();
			}
		}
		return ok ? 0 : -1;
	}
}
