/*
 * Acts on the choice made in the bank-picture source dialog, using the slot number and target file
 * that CompanyBankPictureClickListener set just before. The camera branch has the capture activity
 * write straight into photoFile. The gallery branch asks for any openable image. Each branch
 * stores its intent on the activity, sets pickSource to 0 for camera or 1 for gallery, and
 * launches with the slot number as request code.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

class CompanyBankPictureSourceListener implements DialogInterface.OnClickListener {
	final CompanyBankPictureClickListener parent;

	CompanyBankPictureSourceListener(CompanyBankPictureClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped item index: 1 is the camera entry, and any other index is the
		// gallery.
		if (which == 1) {
			parent.picture.pickSource = 0;
			String sdcardState = Environment.getExternalStorageState();
			// If external storage is not mounted, only a toast is shown and no activity starts.
			if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
				parent.picture.cameraIntent = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				// EXTRA_OUTPUT makes the camera save the full image at photoFile instead of
				// returning a thumbnail.
				Uri imageUri = Uri.fromFile(parent.picture.photoFile);
				parent.picture.cameraIntent.putExtra(
						MediaStore.EXTRA_OUTPUT, imageUri);
				parent.picture.startActivityForResult(
						parent.picture.cameraIntent, parent.selectedIndex);
			} else {
				parent.picture.showToast("内存卡不存在");
			}
		} else {
			parent.picture.pickSource = 1;
			parent.picture.galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
			// 如果限制上传到服务器的图片类型时可以直接写如："image/jpeg 、image/png等的类型"
			// ,所有类型则写 "image/*"
			parent.picture.galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
			parent.picture.galleryIntent.setType("image/*");
			parent.picture.galleryIntent.putExtra("return-data", true);
			parent.picture.startActivityForResult(
					parent.picture.galleryIntent, parent.selectedIndex);
		}
	}
}
