/*
 * Reacts to broadcasts for ConnectDeviceActivity: a custom link status, a Bluetooth device found,
 * discovery finished, and bond state changes. Found devices that are not yet bonded are added as
 * rows with a pair button. A device that becomes bonded is connected at once through
 * connectDevice. A successful link sets result 11 and closes the activity, while a failed one
 * clears the status text and leaves it open.
 */
package com.zalvora.mpay.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

public class ConnectDeviceReceiver extends BroadcastReceiver {
	final ConnectDeviceActivity activity;

	public ConnectDeviceReceiver(ConnectDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The link extra is a numeric string: 0 means connected, 2 means failed, and other values
		// are ignored. A missing or non-numeric extra makes parseInt throw.
		if (action.equals("com.yogia.aplpay.link")) {
			int status = Integer
					.parseInt(intent.getStringExtra("link"));
			if (status == 0) {
				// 连接成功
				activity.statusView.setText("已连接设备");
				intent.getStringExtra("device");
				if (activity.progressDialog != null) {
					activity.progressDialog.dismiss();
				}
				activity.showToast("设备已连接 ");
				// Result code 11 reports a successful connection back to the caller before finish.
				activity.setResult(11, null);
				activity.finish();
			} else if (2 == Integer
					.parseInt(intent.getStringExtra("link"))) {
				activity.statusView.setText("");
				activity.showToast("设备连接失败");
				if (activity.progressDialog != null) {
					activity.progressDialog.dismiss();
				}
			}
		}
		// 发现设备
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Already bonded devices are skipped, so only unpaired ones get a pair row, keyed by
			// address.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				// 将查找到的设备加入到列表里
				activity.addDeviceRow(device.getName(), device.getAddress(),
						null, "配对", device.getAddress(), Color.BLACK);
			}
		}
		// 搜索完毕
		if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			activity.setProgressBarIndeterminateVisibility(false);
		}
		// 设备配对状态改变
		if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			switch (device.getBondState()) {
			case BluetoothDevice.BOND_NONE:
				activity.showToast("配对取消");
				break;
			case BluetoothDevice.BOND_BONDING:
				activity.showToast("正在配对......");
				break;
			case BluetoothDevice.BOND_BONDED:
				activity.showToast("配对完成");
				// 配对完成后连接设备
				activity.connectDevice(-1, device);
				break;
			}
		}
	}
}
