/*
 * Click handler that wipes the current signature through the activity's SignatureView; clear also
 * resets the signed flag.
 */
package com.zalvora.mpay.activity;

import android.view.View;

//清除当前页面签名内容
class ClearSignatureClickListener implements View.OnClickListener {
	
	final SiginBilActivity activity;
	
	ClearSignatureClickListener(SiginBilActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.signView.clear();
	}

}
