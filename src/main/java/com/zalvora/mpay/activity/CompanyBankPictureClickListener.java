/*
 * Lets the user pick one of six bank-document photo slots and then choose where that picture comes
 * from. A click on a slot records the slot number and points the activity's photoFile at the
 * matching JPEG in the company picture folder. It then shows a two-item source dialog.
 * CompanyBankPictureSourceListener handles that dialog and reads both values back to launch the
 * chosen intent.
 */
package com.zalvora.mpay.activity;

import android.app.AlertDialog;
import android.view.View;

import com.zalvora.mpay.common.StoragePaths;
import com.ndlanmpay.tencrwin.R;

import java.io.File;

class CompanyBankPictureClickListener implements View.OnClickListener {
	final CompanyBankPicture picture;
	/**
	 * Slot number of the last clicked slot, 5 to 10, used as the request code of the launched
	 * intent. An unlisted view id leaves the previous value in place.
	 */
	int selectedIndex = 0;

	CompanyBankPictureClickListener(CompanyBankPicture picture) {
		this.picture = picture;
	}

	@Override
	public void onClick(View v) {
		// Makes sure the folder exists before photoFile is pointed into it.
		File dir = new File(StoragePaths.appComPicPath);
		if (!(dir.exists())) {
			dir.mkdirs();
		}
		switch (v.getId()) {
		case R.id.file5: {
			selectedIndex = 5;
			picture.photoFile = new File(StoragePaths.appComPicPath + "/file5"
					+ ".jpg");
			break;
		}
		case R.id.file6: {
			selectedIndex = 6;
			picture.photoFile = new File(StoragePaths.appComPicPath + "/file6"
					+ ".jpg");
			break;
		}
		case R.id.file7: {
			selectedIndex = 7;
			picture.photoFile = new File(StoragePaths.appComPicPath + "/file7"
					+ ".jpg");
			break;
		}
		case R.id.file8: {
			selectedIndex = 8;
			picture.photoFile = new File(StoragePaths.appComPicPath + "/file8"
					+ ".jpg");
			break;
		}
		case R.id.file9: {
			selectedIndex = 9;
			picture.photoFile = new File(StoragePaths.appComPicPath + "/file9"
					+ ".jpg");
			break;
		}
		case R.id.file10: {
			selectedIndex = 10;
			picture.photoFile = new File(StoragePaths.appComPicPath
					+ "/file10" + ".jpg");
			break;
		}
		}
		// Item order matters: index 0 opens the gallery and index 1 the camera, because the source
		// listener tests which == 1.
		CharSequence[] items = { "本地相册", "相机拍照" };
		AlertDialog.Builder builder = new AlertDialog.Builder(picture);
		AlertDialog alert = builder
				.setTitle("选择图片来源")
				.setItems(items,
						new CompanyBankPictureSourceListener(this)).create();
		alert.show();
	}
}
