/*
 * Handles both consume buttons. It debounces clicks, has ConsumeActivity evaluate the amount, and
 * turns the result into a twelve-digit fen string. It then starts flow 2 or flow 1 depending on
 * which button was pressed.
 */
package com.zalvora.mpay.activity;

import android.text.TextUtils;
import android.view.View;

import com.ndlanmpay.tencrwin.R;

import java.util.HashMap;
import java.util.Map;

public class ConsumeClickListener implements View.OnClickListener {
	final ConsumeActivity activity;
	
	public ConsumeClickListener(ConsumeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// A click within 2000 ms of the last accepted one is dropped, so a double tap starts only
		// one transaction.
		if(activity.lastClickTime==0||System.currentTimeMillis()- activity.lastClickTime>=2000){
		activity.lastClickTime=System.currentTimeMillis();
		activity.evaluateExpression();
		if (TextUtils.isEmpty(activity.lastResult) || activity.lastResult.isEmpty()) {
				activity.showToast("金额不能为零");
			}else{
		// Yuan becomes fen, rounded to the nearest cent. For example, "12.34" gives 1234, which
		// becomes "000000001234". A non-numeric lastResult throws.
		int value=(int)Math.round(Double.parseDouble(activity.lastResult) * 100);
		//交易金额
		String amount=String.format("%012d", value);
		
		Map<String,String> txnData = new HashMap<String,String>();
		txnData.put("AMOUNT",amount);
		
		//判断那个按钮触发的事件
		activity.consumeButtonId=v.getId();
		switch(activity.consumeButtonId){
		case R.id.time_consume:
			activity.startFlow(2,txnData);
			break;
		case R.id.conventions_consume:
			activity.startFlow(1, txnData);
			break;
		}
	}
	}
		
	}
}
