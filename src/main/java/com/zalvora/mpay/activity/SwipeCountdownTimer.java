/*
 * Swipe-card timeout. Each tick shows the whole seconds left, and when time runs out a timeout
 * toast appears and SwipingCardActivity closes.
 */
package com.zalvora.mpay.activity;

import android.content.Intent;
import android.os.CountDownTimer;

class SwipeCountdownTimer extends CountDownTimer {
	
	final SwipingCardActivity activity;

	// 计时器超时
	public SwipeCountdownTimer(SwipingCardActivity activity, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}
	
	@Override
	public void onFinish() {
		activity.showToast("连接超时");
		Intent timeoutIntent = new Intent();
		timeoutIntent.setAction("com.yogia.alipay,timeout");
		activity.finish();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division drops the fraction, so 29,999 ms left shows as 29.
		activity.secondsView.setText("请在" + millisUntilFinished / 1000 + "秒内完成操作");
	}

}
