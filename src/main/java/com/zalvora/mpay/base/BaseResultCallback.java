/*
 * Routes each post reply for a BaseActivity: request code -99 goes to handleKeyIssueResponse, any
 * other code to the activity's onRequestResult.
 */
package com.zalvora.mpay.base;

import com.zalvora.mpay.net.ResultCallback;

import java.util.Map;

class BaseResultCallback implements ResultCallback {
	final BaseActivity activity;
	BaseResultCallback(BaseActivity activity){
		this.activity = activity;
	}
	@Override
	public void onResult(Map resultMap, int requestCode) {
		if (requestCode == -99) {
			activity.handleKeyIssueResponse(resultMap, requestCode);
		}
		else
			activity.onRequestResult(resultMap, requestCode);
	}
}
