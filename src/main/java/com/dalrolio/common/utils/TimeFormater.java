/*
 * Converts between strings and Date values with fixed SimpleDateFormat patterns: a 12-hour time
 * with an AM/PM marker, a yyyy-MM-dd date, the two combined, and a MM/dd/yyyy source date. Every
 * method is static and builds a new formatter on each call, so no formatter is shared between
 * calls or threads. The parsers that catch ParseException print it and return null, so callers
 * must check for null. fbDateConvertion instead throws. All formats use the default locale and
 * time zone.
 */
package com.dalrolio.common.utils;

import com.dalrolio.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormater {

	/**
	 * Index 0 is empty because Date.getMonth() counts January as 0. Adding one then lands on the
	 * right name: month 2 plus 1 gives index 3, Mar.
	 */
	private static String[] monthname = { "", "Jan", "Feb", "Mar", "Apr", "May",
			"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"	
	  };
	
	/**
	 * Parses a time such as 09:30 PM. With no date fields in the pattern, the result is 21:30 on 1
	 * January 1970 in the default time zone. Returns null when the text does not match.
	 */
	public static Date stringToTime(String time) {
		DateFormat df = new SimpleDateFormat("hh:mm aa");
		Date timeDate = null;
		try {
			timeDate = df.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeDate;
	}
	
	public static String TimeToString( Date time){
		DateFormat df = new SimpleDateFormat("hh:mm aa");
		return   df.format(time);
		
	}
	public static String formateSlashDate(String dateString)
	{
			Date date = stringToDate(dateString);
			// The output pattern comes from the date_format string resource. The input must be
			// yyyy-MM-dd, because a null from stringToDate cannot be formatted.
			DateFormat df = new SimpleDateFormat(Constants.AppResources.getString(R.string.date_format));
			return df.format(date);
	}
	
	public static String DateToString(Date date){
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(date);
	}

	public static Date stringToDate(String dateString) {
		Date date = null;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = df.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Uses the same date-only pattern as stringToDate. Parse stops after the date, so any trailing
	 * time text is not read.
	 */
	public static Date stringToDateWithTime(String dateString) {
		Date date = null;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = df.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Joins the parts with one space to fit the pattern: 2015-03-07 and 09:30 PM become 2015-03-07
	 * 09:30 PM, which parses as 21:30 on that day.
	 */
	public static Date concatDateAndTime(String dateString, String timeString) {
		Date date = null;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
		try {
			date = df.parse(dateString + " " + timeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * The output holds only the date, such as 2015-03-07, the same as DateToString.
	 */
	public static String dateToStringWithTime(Date date) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(date);
	}

	/**
	 * Short weekday plus unpadded day of month: 7 March 2015 gives Sat, 7 in an English locale.
	 */
	public static String weekNameWithDate(Date date) {
		DateFormat df = new SimpleDateFormat("EEE, d");
		String week = df.format(date);
		return week;
	}
	public static String FormatDate(String dateString)
	{
		Date date = stringToDate(dateString);
		// For 2015-03-07, getDate is 7, getMonth is 2 (so the name is monthname[3], Mar) and
		// getYear is 115 (so the year is 2015). The result is 7 Mar 2015.
		String s=String.valueOf(date.getDate())+" "+monthname[date.getMonth()+1]+" "+String.valueOf(date.getYear()+1900);
		return s;
	}
	
	public static String getToDayWithTime(){
		 Date date = new Date();
		 String dateString = dateToStringWithTime(date);
		 return dateString;
	}
	public static String getTodayWithoutTime()
	{
		 Date date = new Date();
		 String dateString = DateToString(date);
		 return dateString;
	}

	/**
	 * For example, 03/07/2015 becomes 2015-03-07. Null yields an empty string.
	 */
	public static String  fbDateConvertion(String dateString) throws ParseException
	{
		if(dateString == null)
		{
			dateString = "";
		}
		else
		{
			SimpleDateFormat sourceFormat = new SimpleDateFormat("MM/dd/yyyy");
			SimpleDateFormat DesiredFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date date = sourceFormat.parse(dateString);
			dateString = DesiredFormat.format(date);
		}
		return dateString;
		
	}
}
