/*
 * Receives the date picked in the dialog, stores year, month and day on CompanyInfoActivity, and
 * has it redisplay the date.
 */
package com.zalvora.mpay.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class CompanyInfoDateSetListener implements DatePickerDialog.OnDateSetListener {
	final CompanyInfoActivity activity;

	CompanyInfoDateSetListener(CompanyInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDateSet(DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
		activity.year = year;
		// monthOfYear is zero-based, so January arrives as 0 and is stored that way.
		activity.month = monthOfYear;
		activity.day = dayOfMonth;
		activity.showDate();
	}
}
