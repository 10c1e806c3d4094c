/*
 * When a row in the deal list is tapped, copies its transaction id, serial number, amount and
 * status text onto DealActivity, then asks whether to undo it. Answering yes runs
 * UndoConfirmDialogListener, which reads those copied fields. Answering no runs
 * DealCancelDialogListener.
 */
package com.zalvora.mpay.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;

class DealItemClickListener implements AdapterView.OnItemClickListener {
	final DealActivity activity;

	DealItemClickListener(DealActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		 // Values come from the tapped row's own text views, exactly as displayed.
		 TextView txnId = (TextView) view.findViewById(R.id.txnId);    
	        activity.selectedTxnId = txnId.getText().toString();
	      
	     TextView sNumber = (TextView) view.findViewById(R.id.sNumber); 
	        activity.selectedSerial = sNumber.getText().toString(); 
	    TextView txnAmt = (TextView) view.findViewById(R.id.txnAmt); 
	        activity.selectedAmount = txnAmt.getText().toString();  
	    TextView transStatus = (TextView) view.findViewById(R.id.tranStatus); 
	        activity.selectedStatus = transStatus.getText().toString();  
		
		
		new AlertDialog.Builder(activity)
		.setTitle("撤销")
		.setMessage("确认撤销吗？")
		.setPositiveButton("是", new UndoConfirmDialogListener(this))
		.setNegativeButton("否", new DealCancelDialogListener(this))
		.show();
	}
}
