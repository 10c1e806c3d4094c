/*
 * Handler for PersonInfoActivity messages. Message 0 shows managed dialog 1 on the handler's
 * thread, and every other message code is ignored.
 */
package com.zalvora.mpay.activity;

import android.os.Handler;
import android.os.Message;

class ShowDialogHandler extends Handler {
	
	final PersonInfoActivity activity;
	
	ShowDialogHandler(PersonInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			activity.showDialog(1);
			break;

		default:
			break;
		}
	}

}
