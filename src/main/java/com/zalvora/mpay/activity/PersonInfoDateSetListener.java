/*
 * Receives the date chosen in PersonInfoActivity's date picker, stores year, month and day on the
 * activity, and asks it to refresh the date text.
 */
package com.zalvora.mpay.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class PersonInfoDateSetListener implements DatePickerDialog.OnDateSetListener {
	
	final PersonInfoActivity activity;
	
	PersonInfoDateSetListener(PersonInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		activity.year = year;
	    // DatePicker reports months from 0, so January is stored as 0; setDateText sees this raw
	    // value.
	    activity.month = monthOfYear;
	    activity.day = dayOfMonth;
	    activity.setDateText();
	}	
}
