/*
 * Finds the clicked row in the table and pairs the device whose address sits at the matching
 * position in addedAddresses.
 */
package com.zalvora.mpay.activity;

import android.view.View;
import android.widget.TableLayout;

class ConnectDeviceRowPairListener implements View.OnClickListener {
	final ConnectDeviceActivity activity;
	private final TableLayout table;

	ConnectDeviceRowPairListener(ConnectDeviceActivity activity,
			TableLayout table) {
		this.activity = activity;
		this.table = table;
	}

	@Override
	public void onClick(View v) {
		// Child 0 is skipped and the last child is not scanned. Row x maps to addedAddresses index
		// x - 1.
		for (int x = 1; x < table.getChildCount() - 1; x++) {
			if (table.getChildAt(x) == v) {
				activity.pairDevice((String) activity.addedAddresses.get(x - 1));
			}
		}
	}
}
