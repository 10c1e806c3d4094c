/*
 * Shows the receipt popup below startPopupView, shifted 50 pixels up, once the activity's window
 * is visible. If the window is still GONE, it calls showReceiptPopup instead.
 */
package com.zalvora.mpay.activity;

import android.view.View;

class PopupShowRunnable implements Runnable {
	
	final SuccessActivity activity;
	
	PopupShowRunnable(SuccessActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (activity.getWindow().getDecorView().getWindowVisibility() == View.GONE) {
			activity.showReceiptPopup();
		} else {
			activity.popupWindow.showAsDropDown(activity.startPopupView, 0, -50); // 设置小票的弹窗的
		}
	}

}
