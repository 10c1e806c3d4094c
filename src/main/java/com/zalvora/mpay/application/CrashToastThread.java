/*
 * Shows the crash toast from a background thread; Looper.prepare and Looper.loop give it the
 * message loop a Toast needs while uncaughtException sleeps.
 */
package com.zalvora.mpay.application;

import android.os.Looper;
import android.widget.Toast;

class CrashToastThread extends Thread {
	final CrashHandler crashHandler;
	CrashToastThread(CrashHandler crashHandler){
		this.crashHandler = crashHandler;
	}
	@Override
	public void run() {
		Looper.prepare();
		Toast.makeText(crashHandler.context, "很抱歉,程序出错，请返回重试", Toast.LENGTH_SHORT).show();
		Looper.loop();
	}
}
