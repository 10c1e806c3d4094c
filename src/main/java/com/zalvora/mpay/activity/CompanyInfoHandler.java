/*
 * Turns message code 0 into showDialog(1) on CompanyInfoActivity and ignores every other code.
 */
package com.zalvora.mpay.activity;

import android.os.Handler;
import android.os.Message;

class CompanyInfoHandler extends Handler {
	final CompanyInfoActivity activity;

	CompanyInfoHandler(CompanyInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			activity.showDialog(1);
			break;
		}
	}
}
