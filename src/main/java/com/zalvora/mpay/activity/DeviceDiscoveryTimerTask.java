/*
 * Timer tick that keeps Bluetooth discovery running for ConnectDeviceActivity, restarting it
 * whenever it has stopped. Once the tick count passes 15, it stops discovery and cancels both
 * itself and the activity's timer.
 */
package com.zalvora.mpay.activity;

import android.util.Log;

import java.util.TimerTask;

public class DeviceDiscoveryTimerTask extends TimerTask {
	final ConnectDeviceActivity activity;

	public DeviceDiscoveryTimerTask(ConnectDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (ConnectDeviceActivity.bluetoothAdapter.isDiscovering()) {
			Log.i("1234", "正在搜索");
		} else {
			Log.i("1234", "重启搜索");
			ConnectDeviceActivity.bluetoothAdapter.startDiscovery();
		}
		activity.scanTicks++;
		// With the count starting at 0, the 16th tick is the first above 15 and ends the scan.
		if (activity.scanTicks > 15) {
			ConnectDeviceActivity.bluetoothAdapter.cancelDiscovery();
			this.cancel();
			activity.scanTimer.purge();
			activity.scanTimer.cancel();
			Log.i("1234", "搜索完毕");
		}
	}
}
