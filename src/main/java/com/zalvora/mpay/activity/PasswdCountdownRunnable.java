/*
 * Runs for each PasswdTimerTask tick. While seconds remain, it shows the count on a disabled
 * resend button; at zero it re-enables the button and cancels the countdown task.
 */
package com.zalvora.mpay.activity;

class PasswdCountdownRunnable implements Runnable {

	final PasswdTimerTask owner;
	
	PasswdCountdownRunnable(PasswdTimerTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {			
		if (owner.activity.countdownSeconds > 0) {
			owner.activity.resendButton.setEnabled(false);
			owner.activity.resendButton.setText(owner.activity.countdownSeconds + "秒后重新获取");
		} else if (owner.activity.countdownSeconds <= 0) {
			owner.activity.resendButton.setEnabled(true);
			owner.activity.resendButton.setText("重新获取验证码");
			owner.activity.countdownTask.cancel();
		}
		// The decrement also runs on the pass that cancels. Starting from 1, the first run shows
		// 1, and the second enables the button, cancels the task and leaves -1.
		owner.activity.countdownSeconds--;
	}

}
