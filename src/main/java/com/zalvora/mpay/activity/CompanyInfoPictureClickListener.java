/*
 * Handles clicks on the two company-info photo slots. It records slot 1 or 2 and points the
 * activity's photoFile at file1.jpg or file2.jpg in the company picture folder. It then opens the
 * source dialog handled by CompanyInfoPictureSourceListener.
 */
package com.zalvora.mpay.activity;

import android.app.AlertDialog;
import android.view.View;

import com.zalvora.mpay.common.StoragePaths;
import com.ndlanmpay.tencrwin.R;

import java.io.File;

class CompanyInfoPictureClickListener implements View.OnClickListener {
	final CompanyInfoActivity activity;
	/**
	 * Last slot clicked, used as the request code. It keeps its old value if the clicked view is
	 * neither slot.
	 */
	int selectedIndex = 0;

	CompanyInfoPictureClickListener(CompanyInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		File dir = new File(StoragePaths.appComPicPath);
		if (!(dir.exists())) {
			dir.mkdirs();

		}
		switch (v.getId()) {
		case R.id.file1: {

			selectedIndex = 1;
			activity.photoFile = new File(StoragePaths.appComPicPath
					+ "/file1" + ".jpg");

			break;
		}
		case R.id.file2: {
			selectedIndex = 2;
			activity.photoFile = new File(StoragePaths.appComPicPath
					+ "/file2" + ".jpg");
			break;
		}
		}
		// Index 0 is the gallery and index 1 the camera, matching the which == 1 test in the
		// source listener.
		CharSequence[] items = { "本地相册", "相机拍照" };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		AlertDialog alert = builder
				.setTitle("选择图片来源")
				.setItems(items,
						new CompanyInfoPictureSourceListener(this)).create();

		alert.show();
	}
}
