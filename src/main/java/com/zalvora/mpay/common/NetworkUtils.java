/*
 * Reports whether a mobile or Wi-Fi network is connected, and shows a short toast to the user when
 * neither one is.
 */
package com.zalvora.mpay.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkUtils {
	
	/**
	 * 检测网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		// 检测网络
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// 设备可能没有移动网络或WiFi，此时返回null
		if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected())) {
			return true;
		} else {
			// Each false result also shows this toast, so callers need not report the missing
			// network themselves.
			Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
			return false;
		}
	}
}
