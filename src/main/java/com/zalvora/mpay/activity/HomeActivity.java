/*
 * Entry screen offering login and registration, each of which replaces this screen. onCreate first
 * checks the network and, when none is available, shows a toast and closes the screen. Otherwise
 * it compares the server's update info with the installed version code and shows an update dialog
 * if the server's code is higher. The back key has to be pressed twice within two seconds to end
 * the process.
 */
package com.zalvora.mpay.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.common.NetworkUtils;
import com.zalvora.mpay.bean.UpdateInfo;
import com.zalvora.mpay.util.DialogBuilder;
import com.zalvora.mpay.util.UpdateInfoFetcher;
import com.ndlanmpay.tencrwin.R;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HomeActivity extends BaseActivity {

	private TextView loginView;
	private TextView registerView;
	/**
	 * Download address from the fetched update info; it is stored whenever update info arrives,
	 * even when no dialog follows.
	 */
	String updateUrl;

	private void checkForUpdate() throws UnsupportedEncodingException {
		UpdateInfo updateInfo = UpdateInfoFetcher.fetchUpdateInfo();
		// No update info (server unreachable or its answer unreadable): no update to offer.
		if (updateInfo == null) {
			return;
		}
		// Both codes must parse as integers; a failure text from getVersionCode would throw
		// NumberFormatException here.
		int versionCode = Integer.parseInt(updateInfo.getVerCode());
		int currentVersionCode = Integer.parseInt(getVersionCode());
		String forceUpdate = updateInfo.getForceUpdate();
		String updateLog = updateInfo.getUpdateLog();
		updateUrl = updateInfo.getDownloadUrl();
		// Only a strictly higher server code offers an update: with 5 installed and 5 on the
		// server nothing is shown.
		if (currentVersionCode < versionCode) {
			// Only the exact text "false" gives the optional dialog with a later button; any other
			// value gets the dialog whose negative button is exit.
			if (forceUpdate.equals("false")) {
				DialogBuilder builder = new DialogBuilder(HomeActivity.this);
				builder.setMessage(updateLog);
				builder.setTitle(R.string.updateHint);
				builder.setPositiveButton(R.string.ok, new HomeUpdateDialogListener(this));
				builder.setNegativeButton(R.string.nextUpdate, new HomeDismissDialogListener(this));
				builder.create().show();
			}else {
				DialogBuilder builder = new DialogBuilder(HomeActivity.this);
				builder.setMessage(updateLog);
				builder.setTitle(R.string.updateHint);
				builder.setPositiveButton(R.string.ok, new UpdateDialogListener(this));
				builder.setNegativeButton(R.string.exit, new ExitDialogListener(this));
				builder.create().show();
			}

		}

	}

	protected void initViews() {
		loginView = (TextView) findViewById(R.id.tologin);
		registerView = (TextView) findViewById(R.id.toregiser);
		loginView.setOnClickListener(this);
		registerView.setOnClickListener(this);

	}

	@Override
	public void onRequestResult(Map params, int method) {
	}

	/**
	 * 获取本机版本号
	 * */
	public String getVersionCode() {
		String versionCodeString = "";
		try {
			versionCodeString = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			versionCodeString = "获取版本号失败";
		}
		return versionCodeString;
	}

	/**
	 * Each choice opens its screen and finishes this one; super.onClick is not called here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tologin:
			openActivity(LoginActivity.class);
			finish();
			break;
		case R.id.toregiser:
			openActivity(MoblieVerifyActivity.class);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		initViews();
		// Without a network the screen finishes and returns before any update check; only the
		// UnsupportedEncodingException that checkForUpdate declares is caught, and it is only
		// logged.
		try {
			if (!NetworkUtils.isNetworkAvailable(this)) {
				showToast("网络不可用");
				finish();
				return;
			} else {
				checkForUpdate();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private long lastBackPressTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press always shows the hint, since lastBackPressTime starts at 0. With presses
		// at 10,000 and 11,500 ms, the gap is 1,500 ms and the second press exits; a press at
		// 12,500 ms would instead show the hint again and restart the window.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// 如果两次按键时间间隔大于2秒，则不退出
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				showToast("再按一次退出  MPOS G1");
				lastBackPressTime = System.currentTimeMillis();
			}
			// 两次按键小于2秒时，退出应用
			else {
				System.exit(0);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
