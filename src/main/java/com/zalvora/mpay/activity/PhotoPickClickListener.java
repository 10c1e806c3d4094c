/*
 * Click handler for the photo slots on PersonInfoActivity. It makes sure the picture directory
 * exists, chooses the target file for the clicked slot, and then offers the album or the camera
 * through a PhotoSourceClickListener that reads this listener's state.
 */
package com.zalvora.mpay.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ndlanmpay.tencrwin.R;
import com.zalvora.mpay.common.StoragePaths;

import java.io.File;

class PhotoPickClickListener implements View.OnClickListener {

	/**
	 * Slot number of the last clicked view. It names the file and is used as the request code for
	 * the picture activity.
	 */
	int fileIndex;
	
	final PersonInfoActivity activity;
	
	PhotoPickClickListener(PersonInfoActivity activity) {
		this.activity = activity;
		this.fileIndex = 0;
	}
	
	@Override
	public void onClick(View v) {
		File file = new File(StoragePaths.appPicPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Slots 1, 2, 3, 4 and 10 map to fileN.jpg, so file10 gives appPicPath + "/file10.jpg";
		// any other id keeps the previous index and photoFile.
		switch (v.getId()) {
		case R.id.file1:
			fileIndex = 1;
			activity.photoFile = new File(StoragePaths.appPicPath + "/file" + fileIndex + ".jpg");
			break;
		case R.id.file2:
			fileIndex = 2;
			activity.photoFile = new File(StoragePaths.appPicPath + "/file" + fileIndex + ".jpg");
			break;

		case R.id.file10:
			fileIndex = 10;
			activity.photoFile = new File(StoragePaths.appPicPath + "/file" + fileIndex + ".jpg");
			break;

		case R.id.file3:
			fileIndex = 3;
			activity.photoFile = new File(StoragePaths.appPicPath + "/file" + fileIndex + ".jpg");
			break;

		case R.id.file4:
			fileIndex = 4;
			activity.photoFile = new File(StoragePaths.appPicPath + "/file" + fileIndex + ".jpg");
			break;
		}
		// Item order matters: PhotoSourceClickListener treats index 1, the second entry, as the
		// camera and every other index as the album.
		CharSequence[] charSeq = new CharSequence[] {"本地相册", "相机拍照"};
		AlertDialog.Builder build = new AlertDialog.Builder(activity);
		build.setTitle("选择图片来源").setItems(charSeq, new PhotoSourceClickListener(this)).create().show();
	}

}
