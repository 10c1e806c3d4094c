/*
 * Runs on the UI thread each time CodeCountdownTask fires. While seconds remain, it shows them on
 * a disabled resend button; at zero it re-enables the button and cancels the task.
 */
package com.zalvora.mpay.activity;

class CodeCountdownRunnable implements Runnable {

	final CodeCountdownTask owner;
	
	CodeCountdownRunnable(CodeCountdownTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.activity.secondsLeft > 0) {
			owner.activity.resendButton.setEnabled(false);
			owner.activity.resendButton.setText(owner.activity.secondsLeft + "秒后重新获取");
		} else if (owner.activity.secondsLeft <= 0) {
			owner.activity.resendButton.setEnabled(true);
			owner.activity.resendButton.setText("重新获取验证码");
			owner.activity.countdownTask.cancel();
		}
		// The decrement also runs on the final pass. Starting from 2, the runs show 2 and then 1,
		// and the third run enables the button, cancels the task and leaves -1.
		owner.activity.secondsLeft--;
	}

}
