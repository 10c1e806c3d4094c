/*
 * A click posts message 0 to the activity's handler, and CompanyInfoHandler maps code 0 to
 * showDialog(1).
 */
package com.zalvora.mpay.activity;

import android.os.Message;
import android.view.View;

class CompanyInfoShowDialogListener implements View.OnClickListener {
	final CompanyInfoActivity activity;

	CompanyInfoShowDialogListener(CompanyInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Message msg = new Message();
		msg.what = 0;
		activity.handler.sendMessage(msg);
	}
}
