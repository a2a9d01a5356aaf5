/*
 * Converts epoch milliseconds into display strings, parses timestamps of the form
 * yyyy-MM-dd'T'HH:mm:ss with a Z or ±hh:mm offset, and compares the current moment with clock
 * times given as HH:mm. The clock-time methods prefix the time with today's or tomorrow's date in
 * dd-MM-yyyy and parse the result through getDate(String, String) with the 24-hour pattern. They
 * then compare it with, or subtract it from, a fresh Calendar for now. Formatting and parsing use
 * the default time zone and locale, except where a parsed string carries its own offset.
 */
package com.torrora.android.apps.fb.btp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtil {

	/**
	 * Twelve-hour pattern with seconds and an AM/PM marker; the month appears as an abbreviated
	 * name (MMM), so its text depends on the default locale.
	 */
	public static final String DATE_FORMAT_DEFAULT_VALUE        = "dd-MMM-yyyy hh:mm:ss a";
	public static final String DATE_ONLY_FORMAT  =     "dd-MM-yyyy";
	public static final String TIME_ONLY_FORMAT  =     "hh:mm a";
	public static final String DATE_TIME_NO_SECS_24HR_FORMAT  =     "dd-MM-yyyy HH:mm";
	
	public static String getDate(long timeInMilliseconds)
	{
		Calendar cal = Calendar.getInstance(); 
		cal.setTimeInMillis(timeInMilliseconds); 
		String dateFormat = DateUtil.DATE_FORMAT_DEFAULT_VALUE;   
		SimpleDateFormat formatter   = new SimpleDateFormat(dateFormat);	
		return formatter.format(cal.getTime());		
	}
	
	public static String getTimeOnly(long timeInMilliseconds)
	{
		Calendar cal = Calendar.getInstance(); 
		cal.setTimeInMillis(timeInMilliseconds); 
		String dateFormat = DateUtil.TIME_ONLY_FORMAT;   
		SimpleDateFormat formatter   = new SimpleDateFormat(dateFormat);	
		return formatter.format(cal.getTime());		
	}
	
	/**
	 * Returns "NA" when toCalendar throws ParseException, including for strings shorter than 23
	 * characters; a null dateStr is not caught and throws NullPointerException from replace.
	 */
	public static String formatDate(String dateStr)
	{
		String formattedDate = "NA";
		
		try{
			Calendar cal = toCalendar(dateStr);
			String dateFormat = DateUtil.DATE_FORMAT_DEFAULT_VALUE;   
			SimpleDateFormat formatter   = new SimpleDateFormat(dateFormat);
			formattedDate = formatter.format(cal.getTime());		
		}catch(ParseException pe){
			//do nothing
		}
		return formattedDate;
	}
	
	
	
	/**
	 * Prints the stack trace and returns null when dateStr does not match format, so callers must
	 * expect a null Date.
	 */
	public static Date getDate(String dateStr, String format){		
		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			date = sdf.parse(dateStr);
		}catch (ParseException ex) {
			ex.printStackTrace();
		}
		return date;
	}
	
	/**
	 * -1 marks a parse failure, so callers should test for it before using the result in
	 * arithmetic.
	 */
	public static long getDateInMiliSeconds(String dateStr)
	{
		long miliSeconds = -1;
		
		try{
			Calendar cal = toCalendar(dateStr);
			miliSeconds = cal.getTimeInMillis();		
		}catch(ParseException pe){
			//do nothing
		}
		return miliSeconds;
	}
	
	public static Calendar toCalendar(String iso8601string)
            throws ParseException {
        Calendar calendar = GregorianCalendar.getInstance();
        // A trailing "Z" becomes "+00:00" so that UTC and explicit offsets reach the same
        // colon-removal step.
        String s = iso8601string.replace("Z", "+00:00");
        try {
            // The date-time part yyyy-MM-ddTHH:mm:ss is 19 characters, so the offset sign sits at
            // index 19, its hours at 20-21 and its colon at 22; removing that colon turns "+05:30"
            // into "+0530", a form the Z pattern accepts. Fractional seconds or other lengths
            // shift these indexes.
            if (s.charAt(22) == ':') {
                s = s.substring(0, 22) + s.substring(23);  // to get rid of the ":"
            }
        } catch (IndexOutOfBoundsException e) {
            // A string shorter than 23 characters cannot hold an offset with a colon, so the
            // bounds error is reported as a ParseException, which callers already handle.
            throw new ParseException("Invalid length", 0);
        }
        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(s);
        calendar.setTime(date);
        return calendar;
    }
	
	public static boolean isCurrTimeBetween(String startTime, String endTime){		
		// Starts true, so any exception thrown in the try block, such as one from an unparsable
		// time, reports the current time as inside the range.
		boolean isBetween = true;

		try {			
			Calendar cal = Calendar.getInstance(); 
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_ONLY_FORMAT);	
			String date = formatter.format(cal.getTime());
			String dateStartTimeStr = date + " " + startTime;
			String dateEndTimeStr   = date + " " + endTime;
		
			Date startDate = getDate(dateStartTimeStr, DATE_TIME_NO_SECS_24HR_FORMAT);
			Date endDate = getDate(dateEndTimeStr, DATE_TIME_NO_SECS_24HR_FORMAT);
			
			Calendar calSt = Calendar.getInstance();
			calSt.setTime(startDate);
			
			Calendar calEt = Calendar.getInstance();
			calEt.setTime(endDate);
			
			Calendar calAt = Calendar.getInstance();
			
			// Both comparisons are strict and use the same day's date. For example, "08:00" to
			// "11:00" gives true at 09:15 and false at 12:00, while "22:00" to "06:00" puts the
			// end before the start on that day and is never true.
			if(calAt.after(calSt) && calAt.before(calEt)){
				isBetween = true;
			}else{
				isBetween = false;
			}						
		} catch (Exception ex) {
			ex.printStackTrace();	
		}
		return isBetween;
	}
	
	public static boolean isCurrTimeAfter(String time){		
		boolean isAfter = false;

		try {			
			Calendar cal = Calendar.getInstance(); 
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_ONLY_FORMAT);	
			String date = formatter.format(cal.getTime());
			String dateTimeStr = date + " " + time;
		
			Date dateToCompare = getDate(dateTimeStr, DATE_TIME_NO_SECS_24HR_FORMAT);
			
			Calendar calSt = Calendar.getInstance();
			calSt.setTime(dateToCompare);
			
			Calendar calAt = Calendar.getInstance();
			
			if(calAt.after(calSt)){
				isAfter = true;
			}else{
				isAfter = false;
			}						
		} catch (Exception ex) {
			ex.printStackTrace();	
			// On any exception the answer is true, matching the true fallback of
			// isCurrTimeBetween.
			isAfter = true;
		}
		return isAfter;
	}
	
	
	/**
	 * Milliseconds from now until the given HH:mm today, negative once that time has passed:
	 * "18:00" gives 1,800,000 at 17:30 and -1,800,000 at 18:30. There is no exception handler
	 * here, so a parse failure is not turned into a default.
	 */
	public static long getTimeToInMilliSec(String time){
		Calendar cal = Calendar.getInstance(); 
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_ONLY_FORMAT);	
		String date = formatter.format(cal.getTime());
		String dateTimeStr = date + " " + time;
	
		Date dateToCompare = getDate(dateTimeStr, DATE_TIME_NO_SECS_24HR_FORMAT);
		Calendar calEndTime = Calendar.getInstance();
		calEndTime.setTime(dateToCompare);
		
		Calendar currTime = Calendar.getInstance();
		return (calEndTime.getTimeInMillis() - currTime.getTimeInMillis());
	}
	
	
	public static long getNextDayTimeToInMilliSec(String time){
		Calendar cal = Calendar.getInstance(); 
		// Adding one to the day of month relies on the Calendar's default leniency to roll over
		// month and year ends. Example: "08:00" at 17:30 gives 6.5 h + 8 h = 52,200,000 ms.
		cal.set(Calendar.DATE, cal.get(Calendar.DATE)  + 1 );
		
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_ONLY_FORMAT);	
		
		String date = formatter.format(cal.getTime());
		String dateTimeStr = date + " " + time;
	
		Date dateToCompare = getDate(dateTimeStr, DATE_TIME_NO_SECS_24HR_FORMAT);
		Calendar calEndTime = Calendar.getInstance();
		calEndTime.setTime(dateToCompare);
		
		Calendar currTime = Calendar.getInstance();
		return (calEndTime.getTimeInMillis() - currTime.getTimeInMillis());
	}
}
