/*
 * Lets PosManager and PosHandler report errors, sent trades, finished trades with a status, and
 * resets.
 */
package com.zalvora.mpay.pos;

import java.util.Map;

/**
 * Pos机回调发布器
 */
public interface  PosCallback {
	public void onError(String message);
	public void onResult(Map tradeParams, int tradeType);
	public void onTradeDone(boolean success, Map result,
			int tradeType, int status);
	public void onReset();
}
