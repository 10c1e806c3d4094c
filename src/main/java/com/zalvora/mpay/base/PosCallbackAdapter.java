/*
 * Forwards PosManager events to a BaseActivity: reset closes the swipe screen, errors become
 * toasts, card results open the swipe screen, and onTradeDone sends request code 0 to onResult, 1
 * to checkFirmwareVersion as init, and 2 to requestKeyIssue.
 */
package com.zalvora.mpay.base;

import com.zalvora.mpay.pos.PosCallback;

import java.util.Map;

class PosCallbackAdapter implements PosCallback {
	final BaseActivity activity;
	PosCallbackAdapter(BaseActivity activity){
		this.activity = activity;
	}
	@Override
	public void onReset() {
		activity.closeSwipingCard();
	}
	@Override
	public void onError(String errormessage) {
		activity.showMessage(errormessage);
	}
	@Override
	public void onResult(Map map, int tradeType) {
		activity.openSwipingCard(map, tradeType);
		
	}
	@Override
	public void onTradeDone(boolean result, Map map, int flowType,int requestCode) {
		switch (requestCode) {
		case 0:
			activity.onResult(result, map, flowType);
			break;
		case 1:
			activity.checkFirmwareVersion(result, map, true);
			break;
		case 2:
			activity.requestKeyIssue(result, map);
			break;
		default:
			break;
		}
	}
}
