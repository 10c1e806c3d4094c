/*
 * Shows the app's version on a screen with a custom title bar and returns to CommonActivity when
 * closed. onCreate installs the layouts and title, and onResume fills in the version through
 * getVersionName each time the screen comes to the front. Both the on-screen back control and the
 * hardware back key open CommonActivity and finish this screen.
 */
package com.zalvora.mpay.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;

public class AboutActivity extends BaseActivity {
	
	/**版本号*/
	private TextView versionText;
	
	/**标题*/
	private TextView titleText;
	
	/**返回按钮*/
	private TextView backButton;
	
	/**
	 * Reads versionName from the package manager for this app's own package. On any exception it
	 * prints the trace and returns a fixed error message instead.
	 */
	public String getVersionName(){  
		String curVersionName = "";
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);          
			curVersionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			curVersionName = "获取版本号失败";
		}
		return curVersionName;
	}
	
	@Override
	public void onRequestResult(Map sourceData, int requestCode) {
	}

	protected void initViews() {
		versionText = (TextView) findViewById(R.id.version);
		titleText = (TextView) findViewById(R.id.text);
		backButton = (TextView) findViewById(R.id.back);
		backButton.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		super.onClick(v);
		openActivity(CommonActivity.class);
		finish();
	}

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature is requested before setContentView, as Android requires, and
		// the title layout is set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.menu_title);
		initViews();
		titleText.setText(R.string.about);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Delete is consumed. Back opens CommonActivity and finishes, then still passes the event on
	 * to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(CommonActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String versionName = getVersionName();
		versionText.setText(versionName);
	}
}
