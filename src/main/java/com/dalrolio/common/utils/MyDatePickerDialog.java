/*
 * Builds the standard date picker at the given year, month (0-based, as in Calendar) and day. It
 * then limits the picker to maxDate's instant.
 */
package com.dalrolio.common.utils;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/** A DatePickerDialog that offers no date after maxDate. */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year,
            int monthOfYear, int dayOfMonth, Calendar maxDate) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        getDatePicker().setMaxDate(maxDate.getTimeInMillis());
    }
}
