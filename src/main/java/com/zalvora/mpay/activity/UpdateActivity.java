/*
 * Downloads a new APK while showing its progress, then hands the file to the system installer.
 * onCreate reads the download URL from the launching Intent's action and starts DownloadTask. That
 * task drives progressBar and may call showToast from a background thread. installApk then opens
 * the package installer for the finished file.
 */
package com.zalvora.mpay.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.io.File;

/**
 * 应用升级: 下载新版APK并显示进度, 下载完成后打开安装界面.
 * 下载地址放在启动它的 Intent 的 action 里 (见 UpdateDialogListener / HomeUpdateDialogListener).
 */
public class UpdateActivity extends BaseActivity {

	/** 下载进度 0-100, 由 DownloadTask 更新 */
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setMax(100);
		progressBar.setProgress(0);

		String url = getIntent().getAction();
		// A null or empty URL closes the activity before any download starts, after showing a
		// toast.
		if (url == null || url.length() == 0) {
			showToast("下载地址为空");
			finish();
			return;
		}
		new DownloadTask(this).execute(url);
	}

	/**
	 * 显示提示; DownloadTask 会在后台线程调用, 所以切到主线程再显示
	 */
	@Override
	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Calls the BaseActivity version directly, because calling this override again
				// would only post another Runnable.
				UpdateActivity.super.showToast(text);
			}
		});
	}

	/**
	 * 打开系统安装界面安装下载好的APK
	 */
	public void installApk(File file) {
		// A missing or zero-length file is reported as a failed download and never reaches the
		// installer.
		if (file == null || !file.exists() || file.length() == 0) {
			showToast("下载失败");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// This flag is required when the installer is started with this Intent outside the usual
		// activity-stack flow.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast("无法打开安装程序");
		}
	}
}
