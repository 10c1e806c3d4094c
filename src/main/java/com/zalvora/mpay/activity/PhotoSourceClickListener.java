/*
 * Starts the picture source chosen in the dialog opened by PhotoPickClickListener. It records the
 * choice in photoSource and launches either the camera or a content picker, with the clicked slot
 * number as the request code.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

class PhotoSourceClickListener implements DialogInterface.OnClickListener {

	final PhotoPickClickListener owner;
	
	PhotoSourceClickListener(PhotoPickClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Index 1 is the camera entry; photoSource 0 marks a camera result and 1 marks an album
		// result.
		if (which == 1) {
			owner.activity.photoSource = 0;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				owner.activity.cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT tells the camera to write the full image into the slot's photoFile,
				// which PhotoPickClickListener set before this dialog was shown.
				Uri uri = Uri.fromFile(owner.activity.photoFile);
				owner.activity.cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				// With the slot number as the request code, the result can be matched to the slot;
				// for example, slot 10 returns with request code 10.
				owner.activity.startActivityForResult(owner.activity.cameraIntent, owner.fileIndex);
			} else {
				owner.activity.showToast("内存卡不存在");
			}
		} else {
			owner.activity.photoSource = 1;
			owner.activity.galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
			owner.activity.galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
			owner.activity.galleryIntent.setType("image/*");
			owner.activity.galleryIntent.putExtra("return-data", true);
			owner.activity.startActivityForResult(owner.activity.galleryIntent, owner.fileIndex);
		}
	}

}
