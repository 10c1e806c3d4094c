/*
 * Starts the camera or the gallery for the company-info photo slot the user picked, using the slot
 * number and photoFile that CompanyInfoPictureClickListener set when the slot was clicked. Before
 * launching, it stores the intent and pickSource (0 camera, 1 gallery) on the activity. The launch
 * uses the slot number as request code.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * This handles the source choice for CompanyInfoActivity.
 */
class CompanyInfoPictureSourceListener implements DialogInterface.OnClickListener {
	final CompanyInfoPictureClickListener parent;

	CompanyInfoPictureSourceListener(CompanyInfoPictureClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Item 1 is the camera, and any other index picks from the gallery.
		if (which == 1) {
			parent.activity.pickSource = 0;
			String sdcardState = Environment.getExternalStorageState();
			// When external storage is not mounted, only a toast is shown and nothing is launched.
			if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {

				parent.activity.cameraIntent = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				// The capture activity writes the full-size photo to this file URI instead of
				// returning a thumbnail.
				Uri imageUri = Uri.fromFile(parent.activity.photoFile);
				parent.activity.cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						imageUri);
				parent.activity.startActivityForResult(
						parent.activity.cameraIntent, parent.selectedIndex);
			} else {
				parent.activity.showToast("内存卡不存在");
			}
		} else {
			parent.activity.pickSource = 1;
			parent.activity.galleryIntent = new Intent(
					Intent.ACTION_GET_CONTENT);
			// 如果限制上传到服务器的图片类型时可以直接写如："image/jpeg 、image/png等的类型"
			// ,所有类型则写 "image/*"

			parent.activity.galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
			parent.activity.galleryIntent.setType("image/*");
			parent.activity.galleryIntent.putExtra("return-data", true);
			parent.activity.startActivityForResult(
					parent.activity.galleryIntent, parent.selectedIndex);
		}
	}
}
