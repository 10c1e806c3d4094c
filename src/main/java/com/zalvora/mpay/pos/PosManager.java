/*
 * Drives a POS device through the MiniPosSDK native layer using one shared instance. init sets the
 * server endpoint and registers PosHandler with the SDK. startTrade stores the callback, trade
 * type and params that the handler reads later. With auto login it then starts a parameter upload
 * or a device query; otherwise it logs in, or trades at once if already logged in. SDK replies
 * arrive at PosHandler, which calls executeTrade after a login reply.
 */
package com.zalvora.mpay.pos;

import android.app.Activity;
import android.os.Handler;

import com.synerio.MiniPosSDK.MiniPosSDKJni;

import java.util.Map;

public class PosManager {
	PosCallback callback;
	int tradeType;
	Map tradeParams;

	/**
	 * PosHandler uses the Looper of the thread that constructs PosManager, so getInstance must
	 * first run on a thread that has one.
	 */
	private Handler handler = new PosHandler(this);
	boolean loggedIn = false;
	private static PosManager instance;
	private Activity activity;
	private boolean autoLogin;

	/**
	 * Not synchronized; the first caller creates the instance.
	 */
	public static PosManager getInstance() {
		if (instance == null) {
			instance = new PosManager();
		}
		return instance;
	}

	private void queryDeviceInfo() {
		MiniPosSDKJni.MiniPosSDKGetDeviceInfoCMD();
	}

	private void uploadParams() {
		MiniPosSDKJni.MiniPosSDKUploadParam("12345678",
				"MerchantNo" + "\u001c"
						+ "TerminalNo" + "\u001c"
						+ "SnNo");

		// 等待当前会话结束，最多50次
		for (int i = 0; i < 50
				&& MiniPosSDKJni.MiniPosSDKGetCurrentSessionType() != 0; i++) {
			try {
				// At 300 ms per try the wait lasts at most 50 × 300 = 15000 ms and blocks the
				// calling thread; an interrupt is only printed and the loop goes on.
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Package-private so PosHandler can call it after login. Types 1 and 2 differ only in the last
	 * sale argument, "1" versus "0"; type 3 needs money and liu; type 4 needs no params. Each
	 * notifies onResult right after sending its command.
	 */
	final void executeTrade() {
		switch (tradeType) {
		case 1:

			MiniPosSDKJni.MiniPosSDKSaleTradeCMD(tradeParams.get("AMOUNT")
					.toString(), null, "1");
			callback.onResult(tradeParams, tradeType);
			break;
		case 2:

			MiniPosSDKJni.MiniPosSDKSaleTradeCMD(tradeParams.get("AMOUNT")
					.toString(), null, "0");
			callback.onResult(tradeParams, tradeType);
			break;
		case 3:
			MiniPosSDKJni.MiniPosSDKVoidSaleTradeCMD(tradeParams.get("money")
					.toString(), tradeParams.get("liu").toString(), null);
			callback.onResult(tradeParams, tradeType);
			break;
		case 4:
			MiniPosSDKJni.MiniPosSDKQuery();
			callback.onResult(tradeParams, tradeType);
			break;
		// Other types, such as 5 and 6, send nothing here.
		default:
			break;
		}
	}

	public int init(Activity activity, boolean autologin) {
		this.activity = activity;
		this.autoLogin = autologin;
		// The server host comes from mpay.host or a built-in default, on a fixed port; this must
		// run before any trade.
		MiniPosSDKJni.MiniPosSDKSetPostCenterParam(System.getProperty("mpay.host", "203.0.113.25"),
				25679, 0);
		// Registers the handler so SDK replies reach PosHandler.
		MiniPosSDKJni.MiniPosSDKJniInit(activity, handler);
		return 0;
	}

	/**
	 * Action 1 uploads params; action 2 logs in unless a login reply has already been seen, and
	 * otherwise sends the trade at once.
	 */
	public void dispatch(int action) {
		switch (action) {
		case 1:
			uploadParams();
			break;
		case 2:
			if (!loggedIn) {
				MiniPosSDKJni.MiniPosSDKPosLogin();
			} else {
				executeTrade();
			}
			break;
		default:
			break;
		}
	}

	public void startTrade(int tradeType, Map tradeParams,
			PosCallback callback) {
		this.callback = callback;
		this.tradeType = tradeType;
		this.tradeParams = tradeParams;
		// With auto login, type 5 uploads params and every other type queries device info.
		if (autoLogin) {
			if (tradeType == 5) {
				uploadParams();
			} else {
				queryDeviceInfo();
			}
		} else {
			this.dispatch(2);
		}
	}

	public void downloadParams(String merchantNo, String terminalNo,
			String mastKey) {
		// Values are joined in the same order as the key list (terminal number, merchant number,
		// then key), using the same separator.
		MiniPosSDKJni
				.MiniPosSDKDownParam(
						"12345678",
						"TerminalNo" + "\u001c"
								+ "MerchantNo" + "\u001c"
								+ "MastKey1",
						terminalNo
								+ "\u001c"
								+ merchantNo
								+ "\u001c"
								+ mastKey);

		// 等待当前会话结束，最多50次
		for (int i = 0; i < 50
				&& MiniPosSDKJni.MiniPosSDKGetCurrentSessionType() != 0; i++) {
			try {
				// Same bounded wait as uploadParams, up to 15000 ms in total.
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
