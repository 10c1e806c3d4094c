/*
 * Shows device information. onResult fills the serial number, core version and task version from
 * its params, or shows a toast on failure. The version name of the installed app is shown on each
 * onResume. The get-message button calls startFlow(6, null); back, whether the button or the key,
 * opens CommonActivity and closes this screen.
 */
package com.zalvora.mpay.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;

public class DeviceActivity extends BaseActivity {

	private TextView backView;
	private TextView snView;
	private TextView coreVersionView;
	private TextView taskVersionView;
	private TextView titleView;
	private TextView versionView;

	protected void initViews() {
		snView = (TextView) findViewById(R.id.sn_num);
		coreVersionView = (TextView) findViewById(R.id.ke_num);
		taskVersionView = (TextView) findViewById(R.id.ta_num);
		titleView = (TextView) findViewById(R.id.text);
		backView = (TextView) findViewById(R.id.back);
		versionView=(TextView)findViewById(R.id.banben);
		messageButton=(Button)findViewById(R.id.getMessage);
		backView.setOnClickListener(this);
		messageButton.setOnClickListener(this);
	}

	@Override
	public void onRequestResult(Map params, int method) {

	}

	@Override
	public void onResult(boolean isSuccess,
			Map params,
			int flag) {
		if (isSuccess) {
			// Each key must be present in params, since toString is called on the value looked up.
			taskVersionView.setText(params.get("TaskVersion").toString());
			coreVersionView.setText(params.get("CoreVersion").toString());
			snView.setText(params.get("SnNo").toString());
		} else {
			showToast("获取设备失败");
		}
	}
  private Button messageButton;
	/**
	 * 获取本机版本名
	 * */
	public String getVersionName() {
		String versionName = "";
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名
		PackageInfo packInfo;
		// A failed package lookup is logged and the failure text is returned in place of a version
		// name, so the caller always gets text to show.
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(),0);
			versionName= packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			versionName="获取版本号失败";
		}
		return versionName;
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			openActivity(CommonActivity.class);
			finish();
			break;
		// This case has no break and falls into default, which only breaks.
		case R.id.getMessage:
			startFlow(6, null);
		default:
			break;
		}
	}

	/**
	 * The custom title feature is requested before setContentView, then the title layout is
	 * installed and initViews runs before titleView is used.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.device_activity);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_title);
		initViews();
		titleView.setText(R.string.deviceMessage);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(CommonActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * The version name is read again on every resume, not only at creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		versionView.setText(getVersionName());
	}
}
