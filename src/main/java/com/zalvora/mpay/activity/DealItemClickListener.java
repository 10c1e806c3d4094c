package com.zalvora.mpay.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;

/**
 * Copies the tapped row's id, serial number, amount and status into the activity, then asks for
 * undo confirmation.
 */
class DealItemClickListener implements AdapterView.OnItemClickListener {
	final DealActivity activity;

	DealItemClickListener(DealActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		
		 // Each row view must contain these ids, or findViewById returns null and getText throws.
		 TextView txnId = (TextView) view.findViewById(R.id.txnId);    
	        activity.text1 = txnId.getText().toString();
	      
	     TextView sNumber = (TextView) view.findViewById(R.id.sNumber); 
	        activity.text2 = sNumber.getText().toString(); 
	    TextView txnAmt = (TextView) view.findViewById(R.id.txnAmt); 
	        activity.text3 = txnAmt.getText().toString();  
	    TextView transStatus = (TextView) view.findViewById(R.id.tranStatus); 
	        activity.text4 = transStatus.getText().toString();  
		
		
		new AlertDialog.Builder(activity)
		.setTitle("撤销")
		.setMessage("确认撤销吗？")
		.setPositiveButton("是", new UndoConfirmDialogListener(this))
		.setNegativeButton("否", new DealCancelDialogListener(this))
		.show();
	}
}
