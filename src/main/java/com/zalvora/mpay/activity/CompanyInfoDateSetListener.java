package com.zalvora.mpay.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

/**
 * Copies the picked date into the activity, then refreshes the shown date.
 */
class CompanyInfoDateSetListener implements DatePickerDialog.OnDateSetListener {
	final CompanyInfoActivity activity;

	CompanyInfoDateSetListener(CompanyInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDateSet(DatePicker paramDatePicker, int paramInt1,
			int paramInt2, int paramInt3) {
		activity.year = paramInt1;
		// This is the DatePicker month, which is zero-based, so January is 0.
		activity.month = paramInt2;
		activity.day = paramInt3;
		activity.showDate();
	}
}
