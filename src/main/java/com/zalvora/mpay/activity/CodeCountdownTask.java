/*
 * Timer tick for the SMS code countdown that only forwards the work to the UI thread through
 * CodeCountdownRunnable.
 */
package com.zalvora.mpay.activity;

import java.util.TimerTask;

//短信验证码
class CodeCountdownTask extends TimerTask {
	
	final CodeVerifyActivity activity;
	
	CodeCountdownTask(CodeVerifyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new CodeCountdownRunnable(this));
	}
}
