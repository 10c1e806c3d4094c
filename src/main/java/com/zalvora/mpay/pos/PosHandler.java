/*
 * Turns messages from the POS SDK into PosCallback calls for the PosManager that owns it. arg1 is
 * checked first for error codes, each reported with a fixed message. For any other arg1, what
 * selects the step, and arg1 then serves as the success flag. It reads callback, tradeType,
 * tradeParams and loggedIn straight from the manager, so startTrade must have set them before the
 * SDK replies.
 */
package com.zalvora.mpay.pos;

import android.os.Handler;
import android.os.Message;

import com.synerio.MiniPosSDK.MiniPosSDKJni;

import java.util.HashMap;
import java.util.Map;

/**
 * 处理Handler消息，
 */
class PosHandler extends Handler {
	final PosManager manager;
	 PosHandler(PosManager manager) {this.manager = manager;}
	public void handleMessage(Message message) {
		// Error codes take priority over what; codes 6, 7 and 11 also call onReset, while the
		// others only report the error.
		if (message.arg1 == 2) {
			manager.callback.onError("没有注册驱动");
		} else if (message.arg1 == 10) {
			manager.callback.onError("没有设置参数");
		} else if (message.arg1 == 6) {
			manager.callback.onError("设备没有响应");
			manager.callback.onReset();
		} else if (message.arg1 == 8) {
			manager.callback.onError("发送8583包失败");
		} else if (message.arg1 == 9) {
			manager.callback.onError("接收8583包失败");
		} else if (message.arg1 == 7) {
			manager.callback.onError("设备响应超时");
			manager.callback.onReset();
		} else if (message.arg1 == 11) {
			manager.callback.onError("设备繁忙，稍后再试");
			manager.callback.onReset();
		} else {
			Map params = new HashMap();
			// arg1 of 0 means success in every case below, and what values not listed are ignored.
			switch (message.what) {
			case 2:
				boolean loadSuccess = false;
				// The versions and device id are read only on success; on failure an empty map is
				// sent.
				if (message.arg1 == 0) {
					loadSuccess = true;
					String version = MiniPosSDKJni.MiniPosSDKGetAppVersion();
					String coreVersion = MiniPosSDKJni
							.MiniPosSDKGetCoreVersion();
					String deviceId = MiniPosSDKJni.MiniPosSDKGetDeviceID();
					params.put("TaskVersion", version);
					params.put("CoreVersion", coreVersion);
					params.put("SnNo", deviceId);
				}
				// Status is 0 for trade type 6 and 1 for any other type.
				if (manager.tradeType == 6) {
					manager.callback
							.onTradeDone(loadSuccess, params, manager.tradeType, 0);
				} else {
					manager.callback
							.onTradeDone(loadSuccess, params, manager.tradeType, 1);
				}
				break;
			case 1:
				// Marks the manager logged in so later dispatch(2) calls skip login, then sends
				// the pending trade.
				manager.loggedIn = true;
				manager.executeTrade();
				break;
			case 3:
				manager.callback.onReset();
				boolean saleSuccess = true;
				if (message.arg1 != 0) {
					saleSuccess = false;
				}
				// tradeParams must still hold AMOUNT, or the toString call throws.
				params.put("AMOUNT", manager.tradeParams.get("AMOUNT")
						.toString());
				manager.callback.onTradeDone(saleSuccess, params, manager.tradeType, 0);
				break;
			case 4:
				manager.callback.onReset();
				boolean voidSuccess = true;
				if (message.arg1 != 0) {
					voidSuccess = false;
				}
				// This reply needs both liu and money in tradeParams.
				params.put("liu", manager.tradeParams.get("liu").toString());
				params.put("money", manager.tradeParams.get("money").toString());
				manager.callback
						.onTradeDone(voidSuccess, params, manager.tradeType, 0);
				break;
			case 5:
				manager.callback.onReset();
				boolean querySuccess = true;
				if (message.arg1 != 0) {
					querySuccess = false;
				}
				manager.callback
						.onTradeDone(querySuccess, params, manager.tradeType, 0);
				break;
			case 20:
				String merchantNo = MiniPosSDKJni.MiniPosSDKGetParam("MerchantNo");
				String terminalNo = MiniPosSDKJni.MiniPosSDKGetParam("TerminalNo");
				String snNo = MiniPosSDKJni.MiniPosSDKGetParam("SnNo");
				// Success means the returned merchant number does not contain its own key name: a
				// reply of "MerchantNo" counts as failure, while "123" counts as success.
				boolean deviceInfoResult = !(merchantNo.contains("MerchantNo"));
				params.put("MerchantNo", merchantNo);
				params.put("TerminalNo", terminalNo);
				params.put("SnNo", snNo);
				// Status is 0 for trade type 5 and 2 for any other type.
				if (manager.tradeType == 5) {
					manager.callback.onTradeDone(deviceInfoResult, params,
							manager.tradeType, 0);
				} else {
					manager.callback.onTradeDone(deviceInfoResult, params,
							manager.tradeType, 2);
				}
				break;
			}
		}

	}

}
