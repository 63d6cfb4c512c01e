/*
 * A dialog date picker that opens on today's date. It records the date the user sets in its own
 * Calendar and shows it in a toast as dd/MM/yyyy. getDate returns that Calendar's time: the
 * creation time until a date is set, and afterwards the chosen date with the creation time of day.
 */
package com.zalnonor;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * Date picker
 */

public class PickersDatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	@SuppressLint("SimpleDateFormat")
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd/MM/yyyy");

	private Calendar CALENDAR = Calendar.getInstance();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Date c = new Date();
		// Use the current date as the default date in the picker
		int d = c.getDate();
		int m = c.getMonth();
		// Date.getYear counts from 1900 and getMonth is zero-based, which is the month form
		// DatePickerDialog expects.
		int y = c.getYear() + 1900;

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), getTheme(), this, y, m, d);
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {

		CALENDAR.set(Calendar.YEAR, year);
		CALENDAR.set(Calendar.MONTH, month);
		CALENDAR.set(Calendar.DAY_OF_MONTH, day);
		Toast.makeText(getActivity(),
				"Set date: " + DATE_FORMAT.format(CALENDAR.getTime()),
				Toast.LENGTH_SHORT).show();
	}

	public Date getDate() {

		return CALENDAR.getTime();
	}
}
