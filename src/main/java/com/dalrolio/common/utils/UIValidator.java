/*
 * Validates a registration form. Each field is checked in turn, and each failing field gets an
 * error message from the given Resources. The result is false if any check failed.
 */
package com.dalrolio.common.utils;

import android.content.res.Resources;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrolio.R;

public class UIValidator {

	/**
	 * No check returns early, so every invalid field shows its error at the same time. A null
	 * gender or identity field fails the form but shows no error. A null checkbox is skipped. All
	 * other views must be non-null.
	 */
	public static boolean registerValidator(EditText fName, TextView pWord, EditText lName,EditText number, EditText mail,EditText city,EditText dob,Resources r,CheckBox ch_termsConditions, EditText etGender, EditText etIdentityNumber) {
		boolean flag = true;

		if (fName.getText().toString().equals("")) {
			flag = false;
			fName.setError(r.getString(R.string.er_valid_fname));
		}
		
		if(etGender==null || etGender.getText().toString().equals("")) {
			flag=false;
			if (etGender != null) {
				etGender.setError(r.getString(R.string.er_valid_gender));
			}
		}
		
		if(etIdentityNumber==null||etIdentityNumber.getText().toString().equals("")){
			flag = false;
			if (etIdentityNumber != null) {
				etIdentityNumber.setError(r.getString(R.string.er_valid_idNumber));
			}
		}
		
		if (pWord.getText().toString().equals("")) {
			flag = false;
			pWord.setError(r.getString(R.string.er_valid_pword));
		}

		if (lName.getText().toString().equals("")) {
			flag = false;
			lName.setError(r.getString(R.string.er_valid_lname));
		}

		// The phone, email and date-of-birth rules live in MyValidator. An empty email fails
		// before its format is checked.
		if (!MyValidator.isValidMobNumber(number.getText().toString())) {
			flag = false;
			number.setError(r.getString(R.string.er_valid_phone));
		}

		if (mail.getText().toString().equals("")
				|| !MyValidator.isValidEmail(mail.getText().toString())) {
			flag = false;
			mail.setError(r.getString(R.string.er_valid_email));
		}
		if(!MyValidator.isValidDOB(dob.getText().toString())){
			flag=false;
			dob.setError(r.getString(R.string.er_valid_dob));
		}
		if(ch_termsConditions!=null && !ch_termsConditions.isChecked()){
			flag=false;
			ch_termsConditions.setError(r.getString(R.string.er_ch_termsConditions));
		}


		
		return flag;
	}

}
