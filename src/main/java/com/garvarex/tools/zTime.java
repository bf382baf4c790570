/*
 * Formats the current time, or a Unix time given in seconds, into strings; turns spans of seconds
 * or milliseconds into short readable text; and reads the current Unix time from the JVM clock or
 * from the browser of the current Vaadin UI. Every method is static and creates its own
 * SimpleDateFormat or Calendar on each call, so no formatter state is shared between threads. The
 * formatters use the JVM default time zone and locale, except FriendlyTimeSpanYears, which fixes
 * UTC.
 */
package com.garvarex.tools;

import com.vaadin.server.WebBrowser;
import com.vaadin.ui.UI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class zTime {
	
    public static String GetString()
    {
        DateFormat dateFormat = new SimpleDateFormat("h:mm a z");

        //get current date time with Date()
        Date date = new Date();

        String d = dateFormat.format(date);		
        return(d);
    }

    public static String GetTimeStamp()
    {
        DateFormat dateFormat = new SimpleDateFormat("h:mm:ss");

        //get current date time with Date()
        Date date = new Date();

        String d = dateFormat.format(date);		
        return(d);
    }
	
    public static String GetFilenameTimeStamp()
    {
        // Fourteen digits, year first and hours in 24-hour form, so names built from it sort in
        // time order.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        //get current date time with Date()
        Date date = new Date();

        String d = dateFormat.format(date);		
        return(d);
    }
	
    /**
    * Generate String Representation of Date Time
    * 
    * Example: h:mm a z 
    * 
    * @param format
    */
    public static String GetTime(String format)
    {
        DateFormat dateFormat = new SimpleDateFormat(format);

        //get current date time with Date()
        Date date = new Date();

        String d = dateFormat.format(date);		
        return(d);
    }
    
    
    
    /**
    * Generate String Representation of Date Time
    * 
    * Example: h:mm a z 
    * 
    * @param format
    */
    public static String GetTime(long unixtime, String format)
    {
    	// The input is in seconds, and multiplying by 1000 gives the milliseconds that Date
    	// expects; GetPrettyTime and GetPrettyTimeNoSecs do the same.
    	Date date = new Date(unixtime * 1000L);
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	
    	String formattedDate = sdf.format(date);
    	
        return(formattedDate);
    }
	
	
	public static long GetBrowserUnixTime()
	{
		// Needs a current Vaadin UI, so it works only on a thread serving that UI; the browser's
		// reported date is cut to whole seconds.
		WebBrowser wb = UI.getCurrent().getPage().getWebBrowser();	
		Date d = wb.getCurrentDate();
		long l = d.getTime() / 1000L;
		return l;
	}
    
    public static String FriendlyTimeSpan(long seconds) {
   
	String value = "";
	
	long remaining = seconds;
	
	// Worked example: 3725 s gives 1 hour with 125 s left, then 2 minutes and 5 seconds, so "1h 2m
	// 5s". Leading zero units are dropped but inner ones are kept, so 3605 gives "1h 0m 5s".
	long hours = remaining / 60 / 60;
	remaining = remaining - (hours * 60 * 60);
	
	long minutes = remaining / 60;
	remaining = remaining - (minutes * 60);
	
	long secs = remaining;
	
	if(hours > 0)
	{
	    value = String.format("%dh %dm %ds", hours, minutes, secs);
	}
	else if(minutes > 0)
	{
	    value = String.format("%dm %ds", minutes, secs);
	}
	else
	{
	    value = String.format("%ds", secs);
	}
	    
        return value;
    }
    
    public static String FriendlyTimeSpan(long seconds, String precision) {
    
	String value = "";
	
	long remaining = seconds;
	
	long hours = remaining / 60 / 60;
	remaining = remaining - (hours * 60 * 60);
	
	long minutes = remaining / 60;
	remaining = remaining - (minutes * 60);
	
	// Any other precision string returns "", and a null precision throws. 5400 gives "1h" with
	// hoursOnly and "1h 30m" with hoursMinutes; seconds are dropped, not rounded.
	if(precision.equals("hoursOnly"))
	{
	    value = String.format("%dh", hours);
	}
	else if(precision.equals("hoursMinutes"))
	{
	    if(hours > 0)
	    {
		value = String.format("%dh %dm", hours, minutes);
	    }
	    else
	    {
		value = String.format("%dm", minutes);
	    }
	}
	else if(precision.equals("hoursMinutesSeconds"))
	{
	    value = FriendlyTimeSpan(seconds);
	}
	
        return value;
    }
    
    public static String FriendlyTimeSpanDays(long seconds) {
	
	String value = "";
	
	long remaining = seconds;
	
	// Whole days only, truncated: 200000 s gives "2 days".
	long days = remaining / 60 / 60 / 24;
	remaining = remaining - (days * 60 * 60 * 24);
	
	value = String.format("%d days", days);
	
	return value;
    }
    
    /**
     * Treats the span as a date after the epoch in UTC. MONTH is 0-based, so it
     * already counts elapsed months. 2764800 gives "1 Months, 1 Days". All
     * zeros give "".
     */
    public static String FriendlyTimeSpanYears(long seconds) {
	
	String retVal = "";
	
	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	c.setTimeInMillis(seconds * 1000);
	
	int mYear = c.get(Calendar.YEAR) - 1970;
	int mMonth = c.get(Calendar.MONTH);
	// DATE is 1-based, so the first day of a month counts as zero days.
	int mDay = c.get(Calendar.DATE) - 1;
	
	// 31536000 s (365 days) lands exactly one year past the epoch and gives "1 Years, " with its
	// separator left in place.
	if(mYear > 0)
	    retVal += mYear + " Years, ";
	if(mMonth > 0)
	    retVal += mMonth + " Months, ";
	if(mDay > 0)
	    retVal += mDay + " Days";
	
	return retVal;
    }
    
    /**
     * Returns UnixTime
     */
    public static long GetUnixTime()
    {
        return(System.currentTimeMillis() / 1000L);
    }
    
    
    /**
     * Returns All Time in Milliseconds
     */
    public static long GetUnixTimems()
    {
        return(System.currentTimeMillis());
    }
    
    
    public static String GetPrettyTime(long unixtime)
    {
    	Date date = new Date(unixtime * 1000L);
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    	
    	String formattedDate = sdf.format(date);
    	
    	return formattedDate;
    }
    
    public static String GetPrettyTimeNoSecs(long unixtime)
    {
    	Date date = new Date(unixtime * 1000L);
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    	
    	String formattedDate = sdf.format(date);
    	
    	return formattedDate;
    }
	
    public static String HumanReadableTimeInHoursMinutes(long milliseconds) {
	
	String time = "";
	
	// Each unit comes from truncated division and is shown modulo the next larger unit. 90061000
	// ms gives 1 day, 25 hours and 1501 minutes, so "1 days 1 hours 1 minutes ". Hours show as 0
	// when days and minutes are both set, as in "1 days 0 hours 1 minutes ". Spans under a minute
	// give "".
	long seconds = milliseconds / 1000;
	long minutes = seconds / 60;
	long hours = minutes / 60;
	long days = hours /24;

	if(days > 0){
		if(minutes %60 > 0){
			time = days+" days "+ hours%24+" hours "+minutes%60+" minutes ";
		}else if(hours%24>0){
			time = days+" days "+ hours%24+" hours ";
		}else{
			time = days+" days ";
		}
	}else if (hours%24 > 0){
		if(minutes %60 > 0){
			time = hours%24+" hours "+minutes%60+" minutes ";
		}else{
			time = hours%24+" hours ";
		}
	}else if (minutes %60 > 0){
		time = minutes%60 +" minutes ";
	}
		
	return time;
	}
	
	
}
