/*
 * Redraws its GalleryAdapter when a message with what equal to 0 arrives. Other values do nothing,
 * and any exception raised while handling is swallowed.
 */
package com.zalvora.mpay.gallery;

import android.os.Handler;
import android.os.Message;

class GalleryHandler extends Handler {
	final GalleryAdapter		owner;

	GalleryHandler(GalleryAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
				case 0:
					this.owner.adapter.notifyDataSetChanged();
					break;
				default:
					;
			}
			super.handleMessage(msg);
		} catch (Exception e) {
		}
	}
}
