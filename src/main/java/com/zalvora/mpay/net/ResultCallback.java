/*
 * Receives a task's result map together with the request code the caller supplied.
 */
package com.zalvora.mpay.net;

import java.util.Map;

/**
 * 结果回调接口
 */
public interface ResultCallback {

	public void onResult(Map result, int requestCode);
}
