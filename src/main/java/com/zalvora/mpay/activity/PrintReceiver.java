/*
 * Handles the print broadcast. It parses the JSON receipt from the "piao" extra, fills
 * SuccessActivity's receipt views with a masked card number, saves a record through the activity's
 * helper and opens the receipt popup. tradeType selects the label and what is saved: 1 and 2 count
 * as purchases, 3 as a cancellation.
 */
package com.zalvora.mpay.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintReceiver extends BroadcastReceiver {

	final SuccessActivity activity;
	
	public PrintReceiver(SuccessActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		boolean isPrintAction = intent.getAction().equals(
				"com.yogia.aplpay.print");
		try {
			if (isPrintAction) { // 打印广播消息接收
				String message = intent.getStringExtra("piao");
				JSONObject jsonObject = new JSONObject(message);
				if (activity.tradeType == 1 || activity.tradeType == 2) {
					activity.typeView.setText("消费"); // 拼接后小票信息
				} else if (activity.tradeType == 3){
					activity.typeView.setText("撤单"); // 拼接后小票信息
				}
				// Masking keeps the first six and last four digits and preserves the length. For
				// example, a 19-digit number gives 6 digits, 9 stars and 4 digits; lengths other
				// than 19, 18 or 16 leave cardView unchanged.
				String cardNumber = jsonObject.getString("car");
				int cardLength = cardNumber.length();
				StringBuilder builder;
				if (cardLength == 19) {
					builder = new StringBuilder(
							cardNumber.substring(0, cardLength - 13));
					builder.append("*********").append(
							cardNumber.substring(cardLength - 4));
					activity.cardView.setText(builder.toString());
				} else if (cardLength == 18) {
					builder = new StringBuilder(
							cardNumber.substring(0, cardLength - 12));
					builder.append("********").append(
							cardNumber.substring(cardLength - 4));
					activity.cardView.setText(builder.toString());
				} else if (cardLength == 16) {
					builder = new StringBuilder(
							cardNumber.substring(0, cardLength - 10));
					builder.append("******").append(
							cardNumber.substring(cardLength - 4));
					activity.cardView.setText(builder.toString());
				}
				// getString throws JSONException for a missing key, which skips every later step,
				// including the save and the popup.
				activity.numView.setText(jsonObject.getString("name"));// 商户号
				activity.operatorView.setText("01");// 操作员号
				activity.nameView.setText("示例商户"); // 商户名称
				activity.deviceView.setText(jsonObject.getString("device"));// 设备号
				activity.piView.setText(jsonObject.getString("pi"));// 机构号
				activity.ticketView.setText(jsonObject.getString("piao"));// 凭证号
				activity.authCodeView.setText(jsonObject.getString("can"));// 授权号
				activity.timeView.setText(jsonObject.getString("time"));// 交易时间
				activity.priceView.setText(String.valueOf(activity.amount) + "元");// 金额
				if (activity.tradeType == 1 || activity.tradeType == 2) {
					// The voucher number is read back from ticketView, which was just set from the
					// JSON "piao" field.
					String voucherNo = activity.ticketView.getText().toString();
					activity.helper.saveRecord(voucherNo, activity.amount + ""); // 数据库存储
				}
				// A cancellation is saved as a record with two empty strings, not with the voucher
				// and amount.
				if (activity.tradeType == 3) {
					activity.helper.saveRecord("", "");
				}
				activity.showReceiptPopup(); // 打印成功弹窗及信息框
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
