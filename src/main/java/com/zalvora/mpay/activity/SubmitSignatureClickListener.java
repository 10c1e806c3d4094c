/*
 * Submit handler for the signature screen. Without a touch since the last clear, it shows a "not
 * signed" toast. Otherwise it hands the view's own bitmap, not a copy, to SuccessActivity through
 * a static field, sets result code 20 and closes the screen.
 */
package com.zalvora.mpay.activity;

import android.view.View;
import android.widget.Toast;

class SubmitSignatureClickListener implements View.OnClickListener {
	
	final SiginBilActivity activity;
	
	SubmitSignatureClickListener(SiginBilActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if(SiginBilActivity.signingActive == false){
			Toast.makeText(activity, "未签名", Toast.LENGTH_SHORT).show();
		}else{
			SuccessActivity.shotBitmap = activity.signView.getBitmap();
			activity.setResult(20);
			activity.finish();	
		}

	}

}
