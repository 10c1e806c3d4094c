/*
 * Finds which table row was clicked and asks the activity to connect to the device at that
 * position.
 */
package com.zalvora.mpay.activity;

import android.view.View;
import android.widget.TableLayout;

class ConnectDeviceRowClickListener implements View.OnClickListener {
	final ConnectDeviceActivity activity;
	private final TableLayout table;

	ConnectDeviceRowClickListener(ConnectDeviceActivity activity,
			TableLayout table) {
		this.activity = activity;
		this.table = table;
	}

	@Override
	public void onClick(View v) {
		// Rows from child 1 up to the second-to-last child are scanned. Row x maps to device index
		// x - 1, so row 1 is device 0.
		for (int x = 1; x < table.getChildCount() - 1; x++) {
			if (table.getChildAt(x) == v) {
				activity.connectDevice(x - 1, null);
			}
		}
	}
}
