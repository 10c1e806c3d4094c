/*
 * Yes-button handler of the undo dialog. Only a record with transaction id 200022 and status 1 can
 * be undone. For such a record, UndoConsumeActivity opens with the serial under "liu" and the
 * amount under "money"; any other record gets a toast.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;
import android.os.Bundle;

class UndoConfirmDialogListener implements DialogInterface.OnClickListener {
	final DealItemClickListener parent;
	
	UndoConfirmDialogListener(DealItemClickListener parent){
		this.parent=parent;
	}
	
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Both values are strings copied from the tapped row by DealItemClickListener.
			if (parent.activity.selectedTxnId.equals("200022")&& parent.activity.selectedStatus.equals("1")) {
               
     		   Bundle bundle = new Bundle();
		 		  bundle.putString("liu", parent.activity.selectedSerial);
		 		  bundle.putString("money", parent.activity.selectedAmount);
		 		  //传递参数
		 	  parent.activity.openActivity(UndoConsumeActivity.class, bundle);
		 		 

			} else {
               
				parent.activity.showToast("不可撤销");
				
			}

		}

}
