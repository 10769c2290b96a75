/*
 * Static format checks for user input. Each one throws on a null argument.
 */
package com.dalrolio.common.utils;

import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyValidator {

    public static boolean isValidMobNumber(String number) {
        // An optional leading "+" followed by 7 to 15 digits, with nothing else. "+34600123456"
        // passes, and "600 123 456" fails because of the spaces.
        return number.matches("\\+?\\d{7,15}");
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A yyyy-MM-dd date that is not in the future. */
    public static boolean isValidDOB(String dob) {
        if (!dob.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return false;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects a day or month out of range instead of rolling it into the next
        // month.
        df.setLenient(false);
        try {
            // The parsed date falls at midnight, so today still counts as valid.
            return !df.parse(dob).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
