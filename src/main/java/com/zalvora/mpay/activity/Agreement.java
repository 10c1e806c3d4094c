/*
 * Displays a bundled HTML page in a WebView with JavaScript turned on. It sends no requests, so
 * onRequestResult does nothing.
 */
package com.zalvora.mpay.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;

public class Agreement extends BaseActivity {

	WebView webView;

	public void onRequestResult(Map sourceData, int requestCode) {
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);
		webView = (WebView) findViewById(R.id.webview);
		// 以下两句代码是将html文件导入webview中
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/agreementt.html");
	}
}
