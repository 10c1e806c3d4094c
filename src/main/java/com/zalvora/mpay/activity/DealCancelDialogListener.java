/*
 * Negative-button handler of the undo dialog built by DealItemClickListener; it only dismisses the
 * dialog.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;

class DealCancelDialogListener implements DialogInterface.OnClickListener {
	
	final DealItemClickListener parent;

	DealCancelDialogListener(DealItemClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
			dialog.dismiss();

	}
}
