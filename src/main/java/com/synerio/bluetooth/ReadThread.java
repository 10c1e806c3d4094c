/*
 * Reads the shared BluetoothConnection input stream two bytes at a time into an in-memory buffer,
 * pausing 100 ms between reads, until the stream ends or a read fails.
 */
package com.synerio.bluetooth;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReadThread extends Thread {
	@Override
	public void run() {
		byte[] buffer = new byte[2];
		Log.i("123", "开始接收数据1");
		// 准备接收读取数据
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			int n;
			try {
				// 从inputStream读取蓝牙数据到数组buffer里面
				n = BluetoothConnection.inputStream.read(buffer);
				if (n != -1) {
					out.write(buffer, 0, n);
				} else {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			try {
				Thread.sleep(100);//暂停100毫秒
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
