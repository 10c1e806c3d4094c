/*
 * Click handler that asks PersonInfoActivity to open its dialog by posting message 0 to the
 * activity's messageHandler, which ShowDialogHandler handles.
 */
package com.zalvora.mpay.activity;

import android.os.Message;
import android.view.View;

class SendMessageClickListener implements View.OnClickListener {

	final PersonInfoActivity activity;
	
	SendMessageClickListener(PersonInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Message message = new Message();
		message.what = 0;
		activity.messageHandler.sendMessage(message);
	}

}
