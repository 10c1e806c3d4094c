/*
 * Opens the Agreement screen when a view on PersonBankInfoActivity is clicked, using an explicit
 * intent started from that activity so it is pushed onto the same task.
 */
package com.zalvora.mpay.activity;

import android.content.Intent;
import android.view.View;

class BankInfoAgreementClickListener implements View.OnClickListener {

	final PersonBankInfoActivity activity;
	
	BankInfoAgreementClickListener(PersonBankInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent(activity, Agreement.class);
		activity.startActivity(mIntent);
	}
	
}
