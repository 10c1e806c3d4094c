/*
 * One-shot layout listener that records the measured size of SuccessActivity's signature view into
 * the activity's fields, once layout has produced real dimensions.
 */
package com.zalvora.mpay.activity;

import android.util.Log;
import android.view.ViewTreeObserver;

class MeasureLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final SuccessActivity activity;
	
	MeasureLayoutListener(SuccessActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		// The listener removes itself first, so only the first layout pass stores the size and
		// later layouts do not overwrite it.
		activity.signView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		activity.measuredHeight = activity.signView.getMeasuredHeight(); // 获取签名的高度和宽度
		activity.measuredWidth = activity.signView.getMeasuredWidth();
		Log.d("TAG",activity.measuredHeight+"--" +activity.measuredWidth); 
	}

}
