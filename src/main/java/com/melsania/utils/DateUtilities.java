package com.melsania.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * General utility methods relating the Dates. A collection of 
 * Date operations to modify, perform computations and formats Dates.
 */
public class DateUtilities
{
	/**
	 * Declared before patternISO8601. Static fields initialize in textual order, and
	 * createPatternISO8601 logs through cat when compilation fails.
	 */
	final static Logger cat = Logger.getLogger(DateUtilities.class);
	/**
	 * Read once at class load. Changing the logger level later does not switch the debug-guarded
	 * output on or off.
	 */
	private static boolean debug = cat.isDebugEnabled();

	/**
	 * MSPERDAY (86,400,000) fits an int, but its products with day counts do not: 86,400,000 × 31
	 * already exceeds Integer.MAX_VALUE. That is why BIAS_MONTHMS and the year arithmetic cast to
	 * long before multiplying.
	 */
	private static final int MSPERMINUTE =  60 * 1000;
	private static final int MSPERHOUR = MSPERMINUTE * 60;
	private static final int MSPERDAY = MSPERHOUR * 24;
	private static final long LMSPERDAY = 86400L*1000L;
	private static final long MSPERYEAR = 365L * LMSPERDAY;
	/**
	 * LMSPERDAY/100 is exactly 864,000, so MSPERAVGYEAR is 365.25 days and MSPERCENTURY is
	 * 36,524.25 days, both in milliseconds.
	 */
	private static final long MSPERAVGYEAR = 36525L * (LMSPERDAY/100);
	private static final long MSPERCENTURY = 3652425L * (LMSPERDAY/100);

	/**
	 * 62135596800000 is exactly 719162 days of 86,400,000 ms. Adding it to a time changes only the
	 * day count, never the time of day. The serialize methods add it before any formatting
	 * arithmetic.
	 */
	private static final long TIME_BASE = 62135596800000L;
	// Milliseconds from the start of March to the start of each month (index 3 = March ... 14 = February)
	private static final long BIAS_MONTHMS[] = {
		0,
		0,
		0,
		0,
		(long)MSPERDAY*31,
		(long)MSPERDAY*61,
		(long)MSPERDAY*92,
		(long)MSPERDAY*122,
		(long)MSPERDAY*153,
		(long)MSPERDAY*184,
		(long)MSPERDAY*214,
		(long)MSPERDAY*245,
		(long)MSPERDAY*275,
		(long)MSPERDAY*306,
		(long)MSPERDAY*337,
	};


	/**
     * Grammar of the ISO8601 Date/DateTime format accepted by the parser.
     *
     *   Date and Time Formats
     *
     *   W3C profile of ISO 8601:
     *
     *   Year:
     *      YYYY (eg 1997)
     *   Year and month:
     *      YYYY-MM (eg 1997-07)
     *   Complete date:
     *      YYYY-MM-DD (eg 1997-07-16)
     *   Complete date plus hours and minutes:
     *      YYYY-MM-DDThh:mmTZD (eg 1997-07-16T19:20+01:00)
     *   Complete date plus hours, minutes and seconds:
     *      YYYY-MM-DDThh:mm:ssTZD (eg 1997-07-16T19:20:30+01:00)
     *   Complete date plus hours, minutes, seconds and a decimal fraction of a second:
     *      YYYY-MM-DDThh:mm:ss.sTZD (eg 1997-07-16T19:20:30.45+01:00)
     *   where:
     *       YYYY = four-digit year
     *        MM   = two-digit month (01=January, etc.)
     *        DD   = two-digit day of month (01 through 31)
     *        hh   = two digits of hour (00 through 23) (am/pm NOT allowed)
     *        mm   = two digits of minute (00 through 59)
     *        ss   = two digits of second (00 through 59)
     *        s    = one or more digits representing a decimal fraction of a second
     *        TZD  = time zone designator (Z or +hh:mm or -hh:mm or a three letter zone id)
     *
     * Date      ::= Year [ '-' Month [ '-' Day ] ]
     * DateTime  ::= Date ('T'|' ') [ Hour ':' Min [ ':' Sec [ '.' Frac ]]] [ TZ ]
     * Year      ::= YearDigit YearDigit YearDigit YearDigit
     * Month     ::= MonthDigit MonthDigit
     * Day       ::= DayDigit DayDigit
     * Hour      ::= HourDigit HourDigit
     * Min       ::= MinDigit MinDigit
     * Sec       ::= SecDigit SecDigit
     * Frac      ::= FracDigit*
     * YearDigit ::= Digit
     * MonthDigit::= Digit
     * DayDigit  ::= Digit
     * HourDigit ::= Digit
     * MinDigit  ::= Digit
     * SecDigit  ::= Digit
     * FracDigit ::= Digit
     * TZ        ::= 'Z' | TzHour | TzHour ':' TzMin
     * TzHour    ::= '+' HourDigit HourDigit | '-' HourDigit HourDigit
     * TzMin     ::= MinDigit MinDigit
     * Digit     ::= '0'|'1'|'2'|'3'|'4'|'5'|'6'|'7'|'8'|'9'
     */
    private static final Pattern createPatternISO8601()
    {
        // matches() is used, so the whole text must fit and trailing characters reject it. A zone
        // is only accepted after a time, and a date may stop after the year or the month. Groups
        // 11 and 14 are wrappers and are never read.
        String reISO8601 =
            "(\\d\\d\\d\\d)" +                 // YYYY   Group 1
            "(-(\\d\\d)(-(\\d\\d))?)?" +         // [-MM[-DD]] Group 2 (Group 3: MM, Group 5: DD)
            "([T ](\\d\\d):(\\d\\d)" +           // ['T'|' '] hh:mm Group 6 (Group 7: hh, Group 8: mm)
            "(:(\\d\\d)(\\.(\\d+))?)?" +         // [:ss[.s]] Group 9 (Group 10: ss, Group 12: s)
            "(Z|[+-]\\d\\d(:)?\\d\\d|[A-Z]{3})?)?";    // Time zone Group 13

        Pattern pattern = null;
        try
        {
            pattern = Pattern.compile(reISO8601);
        }
        catch (Throwable thr)
        {
            cat.fatal("Unable to instanciate regexp ISO8601 date pattern",thr);
        }
        // On a compile failure this returns null. Every later matcher call then throws
        // NullPointerException, which the parse methods catch, so all parsing reports failure.
        return pattern;
    }

    /**
     * Construct regexp pattern for ISO8601 parsing.
     */
    private static final Pattern patternISO8601 = createPatternISO8601();

    /**
     * Representation of a parsed ISO8601 date
     */
    public static class ISO8601
    {
        /**
         * Public mutable holder of the parsed fields. tz stays null when the text has no zone.
         */
        public int year;
        public int month;
        public int day;
        public int hour;
        public int min;
        public int sec;
        public int frac;
        public String tz;
    }

    /**
     * Parse a ISO8601 string representation of a date.
     * @param iso8601Date (String) The date to parse according to ISO8601 Date format
     * @return the date in milliseconds, or -1 if it cannot be parsed
     */
    public static long parseISO8601Date(String iso8601Date)
    {
        // Returns -1 both when the text does not match and when matching throws, for instance on
        // null input. -1 is also a real instant one millisecond before the epoch. The comparison
        // methods below use the result directly.
        ISO8601 iso = null;
        if(debug)
        	cat.debug("Parsing Date: "+iso8601Date);
        try
        {
            Matcher match = patternISO8601.matcher(iso8601Date);
            if (match.matches())
            {
            	if(debug)
            	{
            		cat.debug("groupCount(): "+match.groupCount());
            		for(int i=1; i <= match.groupCount(); i++)
            			cat.debug("Group "+i+": "+match.group(i));
            	}
                iso = new ISO8601();
                iso.year = StringUtilities.toInt(match.group(1));
                // An absent month or day is the first.
                iso.month = match.group(3) == null ? 1 : StringUtilities.toInt(match.group(3));
                iso.day = match.group(5) == null ? 1 : StringUtilities.toInt(match.group(5));
                iso.hour = StringUtilities.toInt(match.group(7));
                iso.min = StringUtilities.toInt(match.group(8));
                iso.sec = StringUtilities.toInt(match.group(10));
                // The fraction of a second, in milliseconds: ".45" is 450.
                iso.frac = match.group(12) == null ? 0 : StringUtilities.toInt((match.group(12) + "00").substring(0, 3));
                // Group 13 is null when no zone was given, and the calendar then uses the JVM
                // default zone.
                iso.tz = match.group(13);
                if(debug)
                {
                    cat.debug("year='"+iso.year+"'");
                    cat.debug("month='"+iso.month+"'");
                    cat.debug("day='"+iso.day+"'");
                    cat.debug("hour='"+iso.hour+"'");
                    cat.debug("min='"+iso.min+"'");
                    cat.debug("sec='"+iso.sec+"'");
                    cat.debug("frac='"+iso.frac+"'");
                    cat.debug("tz='"+iso.tz+"'");
                }
            }
        }
        catch(Exception ree)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("DateUtilities:: Exception parsing an expression '").append(iso8601Date).append("'");
            if(debug)
            {
                cat.error(builder.toString(),ree);
            }
            else
            {
                builder.append(ree.getMessage());
                cat.error(builder.toString());
            }
        }
        if(iso != null) {
	        TimeZone tz = null;
	        if(iso.tz != null && iso.tz.length() != 0)
	        {
	        	// "Z" means GMT. A three-letter id is passed to TimeZone.getTimeZone as given, and
	        	// that call returns GMT for an id it does not know. Offsets become custom ids:
	        	// "+01:00" becomes "GMT+01:00" and "+0100" becomes "GMT+0100", both accepted
	        	// forms.
	        	if(iso.tz.equals("Z")) {
	                tz = TimeZone.getTimeZone("GMT");
	        	} else if(iso.tz.length() == 3) {
	                tz = TimeZone.getTimeZone(iso.tz);
	        	} else {
	                tz = TimeZone.getTimeZone("GMT"+iso.tz);
	        	}
	        }
	        Calendar cal = null;
	        if(tz!=null)
	        	cal = new GregorianCalendar(tz);
	        else
	        	cal = new GregorianCalendar();
	        // Calendar is lenient, so out-of-range fields roll over instead of failing: month 13
	        // becomes January of the next year. The month is 1-based in the text and 0-based in
	        // Calendar.
	        cal.set(iso.year,iso.month-1,iso.day,iso.hour,iso.min,iso.sec);
	        // The new calendar starts at the current instant. Setting MILLISECOND here overwrites
	        // the milliseconds it took from the clock, which set(...) above leaves untouched.
	        cal.set(Calendar.MILLISECOND, iso.frac);
	        return cal.getTimeInMillis();
        } else return -1L;
    }

    /**
     * Parse a String representation of a date.
     *
     * @param iso8601Date (String) The date to parse according to ISO8601 Date format
     * @return Calendar representation of the date
     * @deprecated  use parseOTADate -- supports times.
     */
    @Deprecated
    public static Calendar parseDate(String iso8601Date)
    {
        // Only year, month, day and zone are taken, so any time of day in the text is dropped and
        // the calendar sits at midnight. The result is null when the text does not match or
        // parsing throws.
        ISO8601 iso = null;
        try
        {
            Matcher match = patternISO8601.matcher(iso8601Date);
            if (match.matches())
            {
                iso = new ISO8601();
                iso.year = StringUtilities.toInt(match.group(1));
                iso.month = match.group(3) == null ? 1 : StringUtilities.toInt(match.group(3));
                iso.day = match.group(5) == null ? 1 : StringUtilities.toInt(match.group(5));
                iso.tz = match.group(13);
                if(debug)
                {
                    cat.debug("year='"+iso.year+"'");
                    cat.debug("month='"+iso.month+"'");
                    cat.debug("day='"+iso.day+"'");
                    cat.debug("tz='"+iso.tz+"'");
                }
            }
        }
        catch(Exception ree)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("DateUtilities:: Exception parsing an expression '").append(iso8601Date).append("'");
            if(debug)
            {
                cat.error(builder.toString(),ree);
            }
            else
            {
                builder.append(ree.getMessage());
                cat.error(builder.toString());
            }
            iso = null;
        }
        if(iso != null) {
	        TimeZone tz = null;
	        if(iso.tz != null && iso.tz.length() != 0)
	        {
	        	if(iso.tz.equals("Z")) {
	                tz = TimeZone.getTimeZone("GMT");
	        	} else if(iso.tz.length() == 3) {
	                tz = TimeZone.getTimeZone(iso.tz);
	        	} else {
	                tz = TimeZone.getTimeZone("GMT"+iso.tz);
	        	}
	        }

	        Calendar cal = new GregorianCalendar(iso.year,iso.month-1,iso.day);
	        if(tz!=null)
	        	cal.setTimeZone(tz);
	        return cal;
        } else return null;
    }

    public static DateFormat iso8601DateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.Sz");
    /**
     * Filled by the static block near the end of the class. Static initializers run in textual
     * order, so this null is assigned first and the block's map then replaces it.
     */
    private static Map GDS_MONTHS = null;

    /**
     * The method takes two dates in the format of ISO8601Date and returns the number
     * of milli-seconds
     *
     */
    public static long diffDates(String date1, String date2) {
    	// Absolute difference, so argument order does not matter. "1997-07-16T19:20Z" and
    	// "1997-07-16T21:20+02:00" give 0, because both zones are applied.
    	try {
	    	long l1 = parseISO8601Date(date1);
	    	long l2 = parseISO8601Date(date2);
			long l3;
			if(l1 > l2)
				l3 = l1 - l2;
			else
				l3 = l2 - l1;
			return l3;
		} catch(Exception e) {
			return -1L;
		}
    }

    /**
     * The method takes two dates in the format of milliseconds and returns the number
     * of milli-seconds
     *
     */
    public static long diffDates(long l1, long l2) {
    	try {
			long l3;
			if(l1 > l2)
				l3 = l1 - l2;
			else
				l3 = l2 - l1;
			return l3;
		} catch(Exception e) {
			return -1L;
		}
    }

    /**
     * Method for comparing two ISO8601 formatted strings and indicate if the date
     * and time represented by the ISO8601 formatted strings are the same or not.
     *
     * @param date1 String representation of date in ISO8601 format
     * @param date2	String representation of date in ISO8601 format
     * @return	boolean of true if the dates and times represented by the ISO8601 values match or false if they do not
     */
    public static boolean isSameDateAndTime(String date1, String date2)
    {
    	// True only when both texts denote the same instant to the millisecond, after their zones
    	// are applied.
    	return (parseISO8601Date(date1) != -1L && diffDates(date1, date2) == 0L);
    }

    /**
     * Method for comparing two ISO8601 formatted strings, with first one of them represented by a long
     * and indicate if the date and time are the same or not.
     *
     * @param date1 Long representation of date
     * @param date2	String representation of date in ISO8601 format
     * @return	boolean of true if the dates and times represented by the ISO8601 values match or false if they do not
     */
    public static boolean isSameDateAndTime(long date1, String date2)
    {
    	return (diffDates(date1, parseISO8601Date(date2)) == 0L);
    }

    /**
     * Method for comparing two ISO8601 formatted strings, with second one of them represented by a long
     * and indicate if the date and time are the same or not.
     *
     * @param date1 String representation of date in ISO8601 format
     * @param date2	Long representation of date
     * @return	boolean of true if the dates and times represented by the ISO8601 values match or false if they do not
     */
    public static boolean isSameDateAndTime(String date1, long date2)
    {
    	return (diffDates(parseISO8601Date(date1), date2) == 0L);
    }

    /**
     * Method for comparing two dates represented by longs
     * and indicate if the date and time are the same or not.
     *
     * @param date1 Long representation of date
     * @param date2	Long representation of date
     * @return	boolean of true if the dates and times match or false if they do not
     */
    public static boolean isSameDateAndTime(long date1, long date2)
    {
    	return (diffDates(date1, date2) == 0L);
    }

    /**
     * Method to take a Calendar value and convert it to an ISO8601 Date format
     */
    public static String calendarToISO8601Date(Calendar date)
    {
		// Output is "yyyy-MM-ddThh:mm" in the calendar's own zone, with no seconds and no zone
		// designator. Reading it back with parseISO8601Date uses the default zone and loses the
		// seconds. The year is not padded.
		ISO8601 iso = new ISO8601();
        iso.year = date.get(Calendar.YEAR);

        StringBuilder sb = new StringBuilder();
        sb.append(iso.year);
        sb.append("-");
        iso.month = date.get(Calendar.MONTH) + 1;
        if(iso.month < 10)
        	sb.append("0");
        sb.append(iso.month);
		sb.append("-");
        iso.day = date.get(Calendar.DAY_OF_MONTH);
        if(iso.day < 10)
        	sb.append("0");
        sb.append(iso.day);
		sb.append("T");
        iso.hour = date.get(Calendar.HOUR_OF_DAY);
        if(iso.hour < 10)
        	sb.append("0");
        sb.append(iso.hour);
		sb.append(":");
        iso.min = date.get(Calendar.MINUTE);
        if(iso.min < 10)
        	sb.append("0");
        sb.append(iso.min);
        return sb.toString();
    }

    // ======================================================================
    // Date Translation Methods
    // ======================================================================
    public static String currentDate()
    {
    	// Current time in the default zone, to the minute.
    	return calendarToISO8601Date(Calendar.getInstance());
    }

    /**
     * Returns a date (in string format) that is the same time occurring one day
     * before the inputDate passed.
     *
     * @param	inputDate	date in milliseconds.
     * @return	String representation of date exactly one day before 'inputDate' in ISO8601 format.
     */
    public static String decrementDay(long inputDate)
    {
        Date theDate1 = new Date(inputDate);
        Calendar date1 = new GregorianCalendar();
        date1.setTime(theDate1);
        // Adding a calendar day keeps the wall-clock time. Across a daylight-saving change the
        // step is therefore 23 or 25 hours rather than 24.
        date1.add(Calendar.DATE, -1);
		return calendarToISO8601Date(date1);
    }

    /**
     * Returns a date (in string format) that is the same time occurring one day
     * after the inputDate passed.
     *
     * @param	inputDate	date in milliseconds.
     * @return	String representation of date exactly one day after 'inputDate' in ISO8601 format.
     */
    public static String incrementDay(long inputDate)
    {
        Date theDate1 = new Date(inputDate);
        Calendar date1 = new GregorianCalendar();
        date1.setTime(theDate1);
        // Same wall-clock day step as decrementDay.
        date1.add(Calendar.DATE, 1);
        return calendarToISO8601Date(date1);
    }

    /**
     * Returns a date (in string format) that is x minutes before/after the inputDate.  To go
     * earlier, pass in a negative of the number of minutes.
     *
     * @param	inputDate	String representation of a date in ISO8601 format.
     * @param	minutes 	integer number of minutes < 0 for earlier, > 0 for later.
     * @return	String representation of ISO8601 formatted date.
     */
    public static String changeDateByMinutes(String inputDate, int minutes)
    {
        Date theDate1 = new Date(parseISO8601Date(inputDate));
        Calendar date1 = new GregorianCalendar();
        date1.setTime(theDate1);

        // Minutes are added to the instant, and the result is printed in the default zone.
        date1.add(Calendar.MINUTE, minutes);
		return calendarToISO8601Date(date1);
    }

    /**
     * Take an ISO8601 date string and add the input duration to it.
     * 
     * @param	inputDate	String representation of a date in ISO8601 format.
     * @param	durationVal	String representation of duration
     * @return	String representation of ISO8601 formatted date.
     */
    public static String changeDateByDuration(String inputDate, String durationVal)
    {
    	int duration = 0;
    	// Only "P<n>D" or a plain integer is read; "P3D" gives 3 from the text between "P" and the
    	// last "D". Other forms such as "P1W" or "-P3D" throw from substring or Integer.parseInt.
    	if(durationVal.startsWith("P")) {
			int dIndex = durationVal.lastIndexOf("D");
			String temp = durationVal.substring(1, dIndex);
			duration = Integer.parseInt(temp);
		} else {
			duration = Integer.parseInt(durationVal);
		}

		// Delta is a number
    	return changeDateByDays(inputDate, duration);
    }

    /**
     * Take an ISO8601 date string and add x number days to it.
     * 
     * Returns a date (in string format) that is x days before/after the inputDate.  To go
     * earlier, pass in a negative of the number of days.
     *
     * @param	inputDate	String representation of a date in ISO8601 format.
     * @param	days 	integer number of days < 0 for earlier, > 0 for later.
     * @return	String representation of ISO8601 formatted date.
     */
    public static String changeDateByDays(String inputDate, int days)
    {
    	// parseDate drops the time of day: "2003-02-07T17:45" plus 3 gives "2003-02-10T00:00".
    	Calendar date1 = parseDate(inputDate);

    	date1.add(Calendar.DAY_OF_MONTH, days);

        return calendarToISO8601Date(date1);
    }

    /**
     * Take an ISO8601 date string and add x number days to it.
     * 
     * Returns a date (in string format) that is x days before/after the inputDate.  To go
     * earlier, pass in a negative of the number of days.
     *
     * @param	inputDate	String representation of a date in ISO8601 format.
     * @param	days 	float number of days < 0 for earlier, > 0 for later.
     * @return	String representation of ISO8601 formatted date.
     */
    public static String changeDateByDays(String inputDate, float days)
    {
    	Calendar date1 = parseDate(inputDate);

    	// Float.intValue truncates toward zero: 1.9 adds one day and -1.9 subtracts one.
    	date1.add(Calendar.DAY_OF_MONTH, new Float(days).intValue());

        return calendarToISO8601Date(date1);
    }

    /**
     * Take an ISO8601 date string and add x number days to it.
     * 
     * Returns a date (in string format) that is x days before/after the inputDate.  To go
     * earlier, pass in a negative of the number of days.
     *
     * @param	inputDate	String representation of a date in ISO8601 format.
     * @param	days 	String number of days < 0 for earlier, > 0 for later.
     * @return	String representation of ISO8601 formatted date.
     */
    public static String changeDateByDays(String inputDate, String days)
    {
        Calendar date1 = parseDate(inputDate);
		// "2.5" adds two days; non-numeric text throws NumberFormatException.
		int delta = new Float(days).intValue();
		date1.add(Calendar.DAY_OF_MONTH, delta);
		return calendarToISO8601Date(date1);
    }

    /**
     * Take an ISO8601 date string and add x number days to it.
     * 
     * Returns a date (in string format) that is x days before/after the inputDate.  To go
     * earlier, pass in a negative of the number of days.
     *
     * @param	inputDate	String representation of a date in ISO8601 format.
     * @param	days 	double number of days < 0 for earlier, > 0 for later.
     * @return	String representation of ISO8601 formatted date.
     */
    public static String changeDateByDays(String inputDate, double days)
    {
        Calendar date1 = parseDate(inputDate);
		// Truncates toward zero, as in the float overload.
		date1.add(Calendar.DAY_OF_MONTH, new Double(days).intValue());
		return calendarToISO8601Date(date1);
    }

    /**
     * Method to determine if two dates in milliseconds are on the same date of the year.
     */
    public static boolean isSameDate(long inputDate1, long inputDate2)
    {
    	// Both instants are read in the default zone.
    	Date theDate1 = new Date(inputDate1);
		Calendar date1 = new GregorianCalendar();
		date1.setTime(theDate1);

    	Date theDate2 = new Date(inputDate2);
		Calendar date2 = new GregorianCalendar();
		date2.setTime(theDate2);

        return isSameDate(date1, date2);
    }

    /**
     * Method to determine if two dates are on the same date of the year, formatted date strings in
     * ISO8601 Date format.
     */
    public static boolean isSameDate(String inputDate1, String inputDate2)
    {
		Calendar date1 = parseDate(inputDate1);
    	Calendar date2 = parseDate(inputDate2);

        return isSameDate(date1, date2);
    }

    /**
     * Method to determine if a date in milliseconds and a date string in
     * ISO8601 Date format are on the same date of the year.
     */
    public static boolean isSameDate(long inputDate1, String inputDate2)
    {
    	Date theDate = new Date(inputDate1);
		Calendar date1 = new GregorianCalendar();
		date1.setTime(theDate);
	   	Calendar date2 = parseDate(inputDate2);

        return isSameDate(date1, date2);
    }

    /**
     * Method to determine if a date string in ISO8601 Date format and a date in
     * milliseconds are on the same date of the year.
     */
    public static boolean isSameDate(String inputDate1, long inputDate2)
    {
    	Date theDate = new Date(inputDate2);
		Calendar date2 = new GregorianCalendar();
		date2.setTime(theDate);
    	Calendar date1 = parseDate(inputDate1);

        return isSameDate(date1, date2);
    }

    /**
     * Method to determine if two Calendar dates are on the same date of the year.
     */
    public static boolean isSameDate(Calendar date1, Calendar date2)
    {
    	// Null on either side gives false, and parseDate returns null for text that does not
    	// match. Year, month, week of month and day of week together pick one day; each is read in
    	// its own calendar's zone.
    	if (date1 == null || date2 == null) {
    		return false;
    	} else
	        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) &&
	               date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) &&
	               date1.get(Calendar.WEEK_OF_MONTH) == date2.get(Calendar.WEEK_OF_MONTH) &&
	               date1.get(Calendar.DAY_OF_WEEK) == date2.get(Calendar.DAY_OF_WEEK);
    }


    /**
     * Tests to see if the 'testDate' is in the start to end date range, but
     * *not* inclusive of either the start or end date.
     */
    public static boolean isInDateRange(String testDate, String startDate, String endDate) {
    	// Compares parseDate results, so only dates count and times of day are ignored. A test
    	// date equal to the start or end date is outside the range.
    	if(startDate == null || endDate == null || testDate == null) return false;
    	boolean inRange = false;
    	Calendar test = DateUtilities.parseDate(testDate);
    	Calendar start = DateUtilities.parseDate(startDate);
    	Calendar end = DateUtilities.parseDate(endDate);
    	if(test.after(start) && test.before(end))
    		inRange = true;
    	return inRange;
    }

    /**
     * Tests to see if the 'testDate' is in the start to end date range,
     * *inclusive* of either the start or end date.
     */
    public static boolean isInDateRangeInclusive(String testDate, String startDate, String endDate) {
    	// A test date equal to the start or end date is inside the range; times of day are
    	// ignored.
    	if(startDate == null || endDate == null || testDate == null) return false;
    	boolean inRange = false;
    	Calendar test = DateUtilities.parseDate(testDate);
    	Calendar start = DateUtilities.parseDate(startDate);
    	Calendar end = DateUtilities.parseDate(endDate);
    	if(!test.after(end) && !test.before(start))
    		inRange = true;
    	return inRange;
    }

    /**
     * Tests to see if the 'testDate' is in the start to end date-time range, but
     * *not* inclusive of either the start or end date-time.
     */
    public static boolean isInDateTimeRange(String testDate, String startDate, String endDate) {
    	// Compares full instants with zones applied, and both ends are exclusive.
    	if(startDate == null || endDate == null || testDate == null) return false;

    	boolean inRange = false;

    	if(debug)
        {
        	cat.debug("isAfter : "+isAfter(testDate,startDate));
        	cat.debug("isBefore : "+isBefore(testDate,endDate));
        }

    	if(isAfter(testDate,startDate) && isBefore(testDate,endDate))
        {
            if(debug)
                cat.debug("inRange is true");
    		inRange = true;
        }
    	return inRange;
    }

    /**
     * HOUR (0..11) together with AM_PM is the hour of day. Values are read in the default zone,
     * and the dates are ignored.
     */
    public static boolean isSameTime(long inputDate1, long inputDate2)
    {
    	Date theDate1 = new Date(inputDate1);
		Calendar date1 = new GregorianCalendar();
		date1.setTime(theDate1);

    	Date theDate2 = new Date(inputDate2);
		Calendar date2 = new GregorianCalendar();
		date2.setTime(theDate2);

        return date1.get(Calendar.HOUR) == date2.get(Calendar.HOUR) &&
               date1.get(Calendar.MINUTE) == date2.get(Calendar.MINUTE) &&
               date1.get(Calendar.SECOND) == date2.get(Calendar.SECOND) &&
               date1.get(Calendar.AM_PM) == date2.get(Calendar.AM_PM);
    }

    /*
     * Adds an ISO 8601 duration to the calendar.
     * Structure: [-]P[n]Y[n]M[n]DT[n]H[n]M[n]S
     * A leading '-' subtracts the duration. Strings that do not match are ignored.
     */
    public static Calendar addDuration(Calendar c, String duration)
    {
		// Groups are 1 sign, 2 years, 3 months, 4 days, 6 hours, 7 minutes, 9 whole seconds and 10
		// the fraction with its dot. A string that does not match leaves c untouched, and "P"
		// alone matches and changes nothing. Each number must fit an int, or parseInt throws.
		String regex = "(-?)P([0-9]+Y)?([0-9]+M)?([0-9]+D)?(T([0-9]+H)?([0-9]+M)?(([0-9]+)(\\.[0-9]+)?+S)?)?";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);
		java.util.regex.Matcher m = p.matcher(duration);
		int sign = 1;
		if (m.matches())
		{
		    String substr;
		    // A leading '-' negates every part: "-P1DT2H30.5S" subtracts 1 day, 2 hours, 30
		    // seconds and 500 ms.
		    if ( (substr = m.group(1)) != null && substr.equals("-")) sign*=-1;
		    // Fields are added largest first, and the order changes results: 31 January plus
		    // "P1M1D" clamps to 28 February and then gives 1 March in a non-leap year.
		    if ( (substr = m.group(2)) != null)
			c.add(Calendar.YEAR,  sign * Integer.parseInt(substr.substring(0, substr.length()-1)));
		    if ( (substr = m.group(3)) != null)
			c.add(Calendar.MONTH, sign * Integer.parseInt(substr.substring(0, substr.length()-1)));
		    if ( (substr = m.group(4)) != null)
			c.add(Calendar.DATE,  sign * Integer.parseInt(substr.substring(0, substr.length()-1)));
		    if ( (substr = m.group(6)) != null)
			c.add(Calendar.HOUR_OF_DAY,  sign * Integer.parseInt(substr.substring(0, substr.length()-1)));
		    if ( (substr = m.group(7)) != null)
			c.add(Calendar.MINUTE,  sign * Integer.parseInt(substr.substring(0, substr.length()-1)));
		    if ( (substr = m.group(9)) != null)
			c.add(Calendar.SECOND,  sign * Integer.parseInt(substr));
		    // The fraction includes its dot, so ".5" parses as 0.5 and rounds to 500 ms.
		    if ( (substr = m.group(10)) != null)
			c.add(Calendar.MILLISECOND, sign * (int) Math.round(1000*Double.parseDouble(substr)));
		}

		// The calendar passed in is modified and also returned.
		return c;
    }

	/**
	 * The text is read as an instant by parseISO8601Date. The result is printed in the default
	 * zone without seconds.
	 */
	public static String addDuration(String datetime, String duration) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtilities.parseISO8601Date(datetime));
		return DateUtilities.calendarToISO8601Date(DateUtilities.addDuration(c,duration));
	}

    /**
     * Method to determine if two formatted date strings in ISO8601 Date format
     * have the same time of day.
     */
    public static boolean isSameTime(String inputDate1, String inputDate2)
    {
		long date1 = parseISO8601Date(inputDate1);
    	long date2 = parseISO8601Date(inputDate2);

        // -1 when either text does not match parseISO8601Date.
        if (date1 == -1 || date2 == -1){
            return false;
        }
        return isSameTime(date1, date2);
    }

    /**
     * Method to determine if the first date is before the second, formatted date strings in
     * ISO8601 Date format.
     */
    public static boolean isBefore(String inputDate1, String inputDate2)
    {
        // Compares instants. Unparsable text takes part as the -1 that parseISO8601Date returns.
        long date1 = parseISO8601Date(inputDate1);
    	long date2 = parseISO8601Date(inputDate2);

        return date1 < date2;
    }

    /**
     * Method to determine if the first date is before the second, dates in milliseconds.
     */
    public static boolean isBefore(long inputDate1, long inputDate2)
    {
        return inputDate1 < inputDate2;
    }

    /**
     * Method to determine if the first date (in milliseconds) is before the second
     * (formatted date string in ISO8601 Date format).
     */
    public static boolean isBefore(long inputDate1, String inputDate2)
    {
    	long date2 = parseISO8601Date(inputDate2);

        return inputDate1 < date2;
    }

    /**
     * Method to determine if the first date (formatted date string in ISO8601 Date format)
     * is before the second (in milliseconds).
     */
    public static boolean isBefore(String inputDate1, long inputDate2)
    {
    	long date1 = parseISO8601Date(inputDate1);

        return date1 < inputDate2;
    }

   /**
     * Method to determine if the first date is after the second, formatted date strings in
     * ISO8601 Date format.
     */
    public static boolean isAfter(String inputDate1, String inputDate2)
    {
        long date1 = parseISO8601Date(inputDate1);
    	long date2 = parseISO8601Date(inputDate2);

        return date1 > date2;
    }

    /**
     * Method to determine if the first date is after the second, dates in milliseconds.
     */
    public static boolean isAfter(long inputDate1, long inputDate2)
    {
        return inputDate1 > inputDate2;
    }

    /**
     * Method to determine if the first date (in milliseconds) is after the second
     * (formatted date string in ISO8601 Date format).
     */
    public static boolean isAfter(long inputDate1, String inputDate2)
    {
    	long date2 = parseISO8601Date(inputDate2);

        return inputDate1 > date2;
    }

    /**
     * Method to determine if the first date (formatted date string in ISO8601 Date format)
     * is after the second (in milliseconds).
     */
    public static boolean isAfter(String inputDate1, long inputDate2)
    {
    	long date1 = parseISO8601Date(inputDate1);

        return date1 > inputDate2;
    }

    /**
     * Method to determine the number of days dates are apart, formatted date strings in
     * ISO8601 Date format.
     *
     * @param	inputDate1	String representation of a date in ISO8601 format.
     * @param	inputDate2	String representation of a date in ISO8601 format.
     * @return	Returns a long value that indicates how many days are between two dates.
     */
    public static long daysBetween(String inputDate1, String inputDate2)
    {
	// parseOTADate reads fixed positions in GMT and ignores any zone suffix. hoursBetween and
	// minutesBetween instead apply zones through parseISO8601Date. Both texts need at least
	// "yyyy-MM-dd".
	GregorianCalendar from = parseOTADate(inputDate1);
	GregorianCalendar to = parseOTADate(inputDate2);

	long date1 = from.getTime().getTime();
	long date2 = to.getTime().getTime();
	return daysBetween(date1, date2);
    }

    /**
     * Method to determine the number of days dates are apart.
     *
     * @param	inputDate1	Long date in milliseconds.
     * @param	inputDate2	String Short date formatted into ISO8601 format.
     * @return	Returns a long value that indicates how many days are between two dates.
     */
    public static long daysBetween(long inputDate1, String inputDate2)
    {
	GregorianCalendar to = parseOTADate(inputDate2);

	long date1 = inputDate1;
	long date2 = to.getTime().getTime();
	return daysBetween(date1, date2);
    }
    /**
     * Method to determine the number of days dates are apart.
     *
     * @param	inputDate1	String format of date time in ISO8601 format.
     * @param	inputDate2	Long Short date in milliseconds.
     * @return	Returns a long value that indicates how many days are between two dates.
     */
    public static long daysBetween(String inputDate1, long inputDate2)
    {
	GregorianCalendar from = parseOTADate(inputDate1);

	long date1 = from.getTime().getTime();
	long date2 = inputDate2;
	return daysBetween(date1, date2);
    }
    /**
     * Method to determine the number of days dates are apart.
     *
     * @param	inputDate1	Long date in milliseconds.
     * @param	inputDate2	Long date in milliseconds.
     * @return	Returns a long value that indicates how many days are between two dates.
     */
    public static long daysBetween(long inputDate1, long inputDate2)
    {
	// Absolute difference truncated to whole 24-hour periods: 47 hours gives 1.
	return (diffDates(inputDate1, inputDate2) / LMSPERDAY);
    }


    /**
     * Returns an ISO8601 formatted date which is the day before the input date.
     *
     * @param	inputDate	String formatted date time in ISO8601 format.
     * @return	Returns a String formatted date time in ISO8601 format of the day before the input date.
     */
    public static String dayBefore(String inputDate)
    {
        // The time of day is kept, unlike in changeDateByDays.
        long date = parseISO8601Date(inputDate);

        return decrementDay(date);
    }

    /**
     * Returns an ISO8601 formatted date which is the day before the input date.
     *
     * @param	inputDate	long formatted date time in milliseconds from epochs.
     * @return	Returns a String formatted date time in ISO8601 format of the day before the input date.
     */
    public static String dayBefore(long inputDate)
    {
        return decrementDay(inputDate);
    }
    /**
     * Returns an ISO8601 formatted date which is the day after the input date.
     *
     * @param	inputDate	String formatted date time in ISO8601 format.
     * @return	Returns a String formatted date time in ISO8601 format of the day after the input date.
     */
    public static String dayAfter(String inputDate)
    {
        long date = parseISO8601Date(inputDate);

        return incrementDay(date);
    }

    /**
     * Returns an ISO8601 formatted date which is the day after the input date.
     *
     * @param	inputDate	long formatted date in milliseconds from epochs.
     * @return	Returns a String formatted date time in ISO8601 format of the day after the input date.
     */
    public static String dayAfter(long inputDate)
    {
        return incrementDay(inputDate);
    }

    /**
     * Method to determine the number of hours dates are apart.
     *
     * @param	inputDate1	Long format of date in milliseconds.
     * @param	inputDate2	Long format of date in milliseconds.
     * @return	Returns a long value that indicates how many hours are between two dates.
     */
    public static long hoursBetween(long inputDate1, long inputDate2)
    {
	// Absolute and truncated: 119 minutes gives 1.
	return (diffDates(inputDate1, inputDate2) / MSPERHOUR);
    }

    /**
     * Method to determine the number of hours dates are apart, formatted date strings in
     * ISO8601 Date format.
     *
     * @param	inputDate1	String representation of a date in ISO8601 format.
     * @param	inputDate2	String representation of a date in ISO8601 format.
     * @return	Returns a long value that indicates how many hours are between two dates.
     */
    public static long hoursBetween(String inputDate1, String inputDate2)
    {
        long date1 = parseISO8601Date(inputDate1);
    	long date2 = parseISO8601Date(inputDate2);
	return (diffDates(date1, date2) / MSPERHOUR);
    }


    /**
     * Method to determine the number of minutes dates are apart.
     *
     * @param	inputDate1	Long format of date in milliseconds.
     * @param	inputDate2	Long format of date in milliseconds.
     * @return	Returns a long value that indicates how many minutes are between two dates.
     */
    public static long minutesBetween(long inputDate1, long inputDate2)
    {
	// Absolute and truncated: 119 seconds gives 0 and 120 seconds gives 2.
	return (diffDates(inputDate1, inputDate2) / MSPERMINUTE);
    }
    /**
     * Method to determine the number of minutes dates are apart, formatted date strings in
     * ISO8601 Date format.
     *
     * @param	inputDate1	String representation of a date in ISO8601 format.
     * @param	inputDate2	String representation of a date in ISO8601 format.
     * @return	Returns a long value that indicates how many minutes are between two dates.
     */
    public static long minutesBetween(String inputDate1, String inputDate2)
    {
        long date1 = parseISO8601Date(inputDate1);
    	long date2 = parseISO8601Date(inputDate2);
	return (diffDates(date1, date2) / MSPERMINUTE);
    }

    /**
     * Days between the given date and the current date and time.
     * @param date1
     * @return long No of days from current date time.
     */
    public static long fromToday(String date1)
    {
        // The difference is absolute, so past and future dates both count up, and partial days are
        // dropped: a date 36 hours ahead gives 1.
        Calendar today = new GregorianCalendar();
	return daysBetween(today.getTimeInMillis(), parseISO8601Date(date1));
    }

    /**
     * Days between the given date and the current date and time.
     * @param date1 Date
     * @return long No of days between given date and current date.
     */
    public static long fromToday(long date1)
    {
        Calendar today = new GregorianCalendar();
	return daysBetween(today.getTimeInMillis(), date1);
    }

    /**
     * Returns the day of the week of the inputted date in the form of a string. For example,
     * an ISO8601 date value of "2003-02-14T19:20" will return "FRIDAY" back to the caller.
     *
     * @param	inputDate1	String representation of a date in ISO8601 format.
     * @return	Returns a String that represents the day of the week that the inputted date represents.
     */
    public static String dayOfWeek(String inputDate1)
    {
		// The new calendar is discarded in favour of parseDate's result, which is null when the
		// text does not match.
		Calendar date = new GregorianCalendar();
		date = parseDate(inputDate1);
        if (date != null){
            return getDay(date);

        }
        else{
            return "NO DAY";
        }
	}

    /**
     * Returns the day of the week of the inputted date in the form of a string. For example,
     * an ISO8601 date value of "2003-02-14T19:20" will return "FRIDAY" back to the caller.
     *
     * @param	inputDate1	Long format of date in milliseconds.
     * @return	Returns a String that represents the day of the week that the inputted date represents.
     */
    public static String dayOfWeek(long inputDate1){
       	Date theDate = new Date(inputDate1);
		Calendar date = new GregorianCalendar();
		date.setTime(theDate);
        if (date != null){
            return getDay(date);
        }
        else{
            return "NO DAY";
        }
	}

    /**
     * Returns the day of the week of the inputted date in the form of a string. For example,
     * an ISO8601 date value of "2003-02-14T19:20" will return "FRIDAY" back to the caller.
     *
     * @param	date	Calendar holding the date.
     * @return	Returns a String that represents the day of the week that the inputted date represents.
     */
    public static String getDay(Calendar date){
        // The name comes from DAY_OF_WEEK in the calendar's own zone; "NO DAY" is returned for
        // null.
        if (date != null){
            if (date.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY){
                return "MONDAY";

            }
            else if (date.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY){
                return "TUESDAY";
            }
            else if (date.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY){
                return "WEDNESDAY";

            }
            else if (date.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY){
                return "THURSDAY";

            }
            else if (date.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY){
                return "FRIDAY";

            }
            else if (date.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY){
                return "SATURDAY";

            }
            else if (date.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY){
                return "SUNDAY";

            }
            else{
                return "NO DAY";
            }
        }
        else{
            return "NO DAY";
        }
    }

    /**
     * Returns the week of the year of a particular day in the form of an integer. For example,
     * an ISO8601 date value of "2003-11-09T19:20" would return 46 meaning that 09 Nov. 2003 occurs
     * in the 46th seven-day period.
     *
     * @param	date	String format of date in ISO8601 format.
     * @return	Returns a int that represents the week of the year of the particular date.
     */

    public static int getWeekNum(String date){

        long datetime = parseISO8601Date(date);
        return getWeekNum(datetime);
    }

    /**
     * Returns the week of the year of a particular day in the form of an integer. For example, an
     * inputed value of "2003-11-09T19:20" would return 46 meaning that 09 Nov. 2003 occurs
     * in the 46th seven-day period.
     *
     * @param	date	Long format of date in milliseconds.
     * @return	Returns a int that represents the week of the year of the particular date.
     */
    public static int getWeekNum(long date){
        int week = 0;

       	Date date1 = new Date(date);
		Calendar cal = new GregorianCalendar();
		cal.setTime(date1);
        // WEEK_OF_YEAR follows the default locale's first day of week and minimal days in the
        // first week, so the number can differ between locales.
        week = cal.get(Calendar.WEEK_OF_YEAR);
        return week;
    }

    /**
     * Method to determine if time is inbetween a startTime and endTime time.
     * Time is determined to be between the start and end time only using HOURS and MINUTES.
     * Seconds and milliseconds are not used in the determination.
     * The inputted times are expected to be in format "hh:mm" using the
     * 24 hour clock.  For example 6:48 pm would be represented as "18:48".
     *
     * @param	time	ISO 8601 Date Time Format
     * @param	startTime	String representing start time.
     * @param	endTime	String representing end time.
     * @return	Returns booleen that is true if the individual time if between the two inputted times
     * or false if not.
     */
    public static boolean isTimeBetween(String time, String startTime, String endTime)
    {
    	return isTimeBetween(time, startTime, endTime, false);
    }

    /**
     * Method to determine if time is inbetween a startTime and endTime time
     * and is after or equal to the startTime and/or before or equal to the endTime
     * depending on inputted boolean value.
     * Time is determined to be between the start and end time only using HOURS and MINUTES.
     * Seconds and milliseconds are not used in the determination.
     * The inputted times are expected to be in format "hh:mm" using the
     * 24 hour clock.  For example 6:48 pm would be represented as "18:48".
     *
     * @param	time	ISO 8601 Date Time Format
     * @param	startTime	String representing start time.
     * @param	endTime	String representing end time.
	 * @param	isInclusive	True indicates that the time can be equal to the start or end time.
     * @return	Returns booleen that is true if the individual time is inbetween the two inputted times
     * or false if not.
     */
    public static boolean isTimeBetween(String time, String startTime, String endTime, boolean isInclusive)
    {
        try {
			// The hour and minute are cut from fixed positions, so time needs "yyyy-MM-ddThh:mm"
			// and startTime and endTime need "hh:mm". Any parse failure returns false through the
			// catch.
			int hours = Integer.parseInt(parseISO8601Date(time, "Hour"));
			int mins = Integer.parseInt(parseISO8601Date(time, "Minute"));
			int totalTime = (hours*60) + mins;

	    	if(debug)
	    		cat.debug("Time = "+hours+":"+mins+", Converted to minutes: "+totalTime);

			hours = Integer.parseInt(startTime.substring(0,2));
			mins = Integer.parseInt(startTime.substring(3,5));
			int totalStartTime = (hours*60) + mins;

	    	if(debug)
	    		cat.debug("Start Time = "+hours+":"+mins+", Converted to minutes: "+totalStartTime);

			hours = Integer.parseInt(endTime.substring(0,2));
			mins = Integer.parseInt(endTime.substring(3,5));
			int totalEndTime = (hours*60) + mins;
			// An end earlier than the start is taken as the next day: "22:00" to "02:00" becomes
			// 1320 to 1560 minutes, so 23:30 (1410) is inside.
			if(totalEndTime < totalStartTime) {
				totalEndTime = ((hours + 24) * 60) + mins;	// Add a day.
				// A time before the start is on the next day too: 01:00 is 1500 minutes.
				if(totalTime < totalStartTime) {
					totalTime += 24 * 60;
				}
			}

	    	if(debug)
	    		cat.debug("End Time = "+hours+":"+mins+", Converted to minutes: "+totalEndTime);

			// The start is always inclusive; the end is inclusive only when isInclusive is set.
			if (isInclusive) {
				if(totalStartTime <= totalTime && totalTime <= totalEndTime) {
					return true;
				} else {
					return false;
				}
	    	} else {
				if(totalStartTime <= totalTime && totalTime < totalEndTime) {
					return true;
				} else {
					return false;
				}
	    	}
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Method to determine if time is inbetween a startTime and endTime time.
     * Time is determined to be between the start and end time only using HOURS and MINUTES.
     * Seconds and milliseconds are not used in the determination.
     * The inputted times are expected to be in HOURS and MINUTES
     *
     * @param	time	Long format of time in milliseconds.
     * @param	startTime	String representing start time.
     * @param	endTime	String representing end time.
     * @return	Returns booleen that is true if the individual time if between the two inputted times
     * or false if not.
     */
    public static boolean isTimeBetween(long time, String startTime, String endTime)
    {
		return isTimeBetween(time, startTime, endTime, false);
    }

    /**
     * Method to determine if time is inbetween a startTime and endTime time.
     * Time is determined to be between the start and end time only using HOURS and MINUTES.
     * Seconds and milliseconds are not used in the determination.
     * The inputted times are expected to be in HOURS and MINUTES
     *
     * @param	time	Long format of time in milliseconds.
     * @param	startTime	String representing start time.
     * @param	endTime	String representing end time.
     * @return	Returns booleen that is true if the individual time if between the two inputted times
     * or false if not.
     */
    public static boolean isTimeBetween(long time, String startTime, String endTime, boolean isInclusive)
    {
    	// Hour and minute are read in the default zone. Without isInclusive both ends are
    	// exclusive, whereas the String overload always includes the start. An end before the
    	// start is not moved to the next day.
    	Date theDate = new Date(time);
		Calendar date = new GregorianCalendar();
		date.setTime(theDate);
        try {
			int hours = date.get(Calendar.HOUR_OF_DAY);
			int mins = date.get(Calendar.MINUTE);
			int totalTime = (hours*60) + mins;

			hours = Integer.parseInt(startTime.substring(0,2));
			mins = Integer.parseInt(startTime.substring(3,5));
			int totalStartTime = (hours*60) + mins;

			hours = Integer.parseInt(endTime.substring(0,2));
			mins = Integer.parseInt(endTime.substring(3,5));
			int totalEndTime = (hours*60) + mins;

	    	if(debug)
	    	{
	    		cat.debug("Time = "+hours+":"+mins);
	    		cat.debug("Start Time = "+hours+":"+mins);
	    		cat.debug("End Time = "+hours+":"+mins);
	    	}

			if (isInclusive) {
				if(totalStartTime <= totalTime && totalTime <= totalEndTime) {
					return true;
				} else {
					return false;
				}
	    	} else {
				if(totalStartTime < totalTime && totalTime < totalEndTime) {
					return true;
				} else {
					return false;
				}
	    	}
        } catch (Exception e){
            return false;
        }
    }

    /*
     * Format: "P{#D}" Ex. "P3D" = 3 days, "P10D" = 10 days, "P3M20D" = 3 months 20 days
     */
    public static long daysInWindow(String window) {

      // Only the first 'D' is used. The number is the digits between it and the nearest 'M' or 'P'
      // before it: "P3M20D" gives 20 and "P10D" gives 10. A 'D' that is first or absent gives 0.
      int dayIndex = window.indexOf("D");
      if(dayIndex == 0 || dayIndex == -1) return (long)0;

      int startIndex = dayIndex;
      while(startIndex >= 0){
          startIndex--;
          if(window.charAt(startIndex) == 'M' || window.charAt(startIndex) == 'P'){
            break;
          }

      }

      String dayValue = window.substring(startIndex+1, dayIndex);
	  return (Long.parseLong(dayValue));
    }

    public static String decrementDaysInWindow(String window) {
      // "P3M20D" becomes "P3M19D", and "P0D" becomes "P-1D". Returns null when there is no day
      // part.
      int dayIndex = window.indexOf("D");
      if(dayIndex == 0 || dayIndex == -1) return null;

      int startIndex = dayIndex;
      while(startIndex >= 0){
          startIndex--;
          if(window.charAt(startIndex) == 'M' || window.charAt(startIndex) == 'P'){
            break;
          }
      }

      String dayValue = window.substring(startIndex+1, dayIndex);
	  long decDay = Long.parseLong(dayValue) - 1;
	  String newDayString = Long.toString(decDay);
	  StringBuilder newString = new StringBuilder(window.substring(0,startIndex+1));
      newString.append(newDayString);
      newString.append(window.substring(dayIndex));
	  return newString.toString();
    }

    public static String calculateNumDaysBetween(String firstDate, String secondDate) {
        // Rounds partial days down.
        return calculateNumDaysBetween(firstDate, secondDate, false);
    }

    public static GregorianCalendar parseOTADate(String date) {
	// Fixed positions read in GMT, with any zone suffix ignored. "yyyy-MM-dd" alone gives midnight
	// GMT.
	TimeZone gmt = TimeZone.getTimeZone("GMT");
	GregorianCalendar cal = new GregorianCalendar(gmt);

	// 2003-02-07T17:45
	// get year, month, day
	int year = Integer.parseInt(date.substring(0,4));
	int month = Integer.parseInt(date.substring(5,7));
	int day = Integer.parseInt(date.substring(8,10));
	cal.set(Calendar.YEAR, year);
	cal.set(Calendar.MONTH, month - 1);
	cal.set(Calendar.DATE, day);
	// The calendar starts at the current instant. Every field down to milliseconds is overwritten,
	// so nothing of the current time remains.
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);
	cal.set(Calendar.MILLISECOND, 0);

	// get hour, minute, ...
	if (date.length() > 11)
	{
	    // A time is read only when the text goes past the 'T': "2003-02-07T17:45" gives 17:45.
	    // Seconds are read only from texts longer than 16 characters.
	    int hour = Integer.parseInt(date.substring(11,13));
	    int minute = Integer.parseInt(date.substring(14, 16));
	    cal.set(Calendar.HOUR_OF_DAY, hour);
	    cal.set(Calendar.MINUTE, minute);
	    if (date.length() > 16)
	    {
		// get seconds
		int seconds = Integer.parseInt(date.substring(17, 19));
		cal.set(Calendar.SECOND, seconds);
	    }
	}

	return cal;
    }

    /**
     * This method returns the days between two dates.
     * It takes the date up to the day, discarding hours, minutes and seconds.
     */
    public static long daysBetweenNoHours(String firstDate, String secondDate) {
        try {
            // Text after the day is dropped, so both sides are midnight GMT and the absolute
            // result is a whole-day count. On failure it logs and returns 0.
            String year1, month1, day1, year2, month2, day2;

            // firstDate will be in an XMLDateTime format
            year1 = firstDate.substring(0,4);
            month1 = firstDate.substring(5,7);
            day1 = firstDate.substring(8,10);

            year2 = secondDate.substring(0,4);
            month2 = secondDate.substring(5,7);
            day2 = secondDate.substring(8,10);

            String date1 = DateUtilities.getISODate(year1, month1, day1);
            String date2 = DateUtilities.getISODate(year2, month2, day2);
            return daysBetween(date1, date2);
        }
        catch (Exception e) {
            cat.error("Error calculating days between "+firstDate+" and "+secondDate);
            return 0;
        }
    }

    public static String getISODate(String year, String month, String date) {

        // Month and day are padded to two digits and the year is used as given. A non-numeric
        // month or day gives "".
        try {
            String isoString="";
            isoString = year+"-"+DateUtilities.addLeadingZero(Integer.parseInt(month))+"-"+DateUtilities.addLeadingZero(Integer.parseInt(date));
            return isoString;
        }
        catch (Exception e) {
            return "";
        }
    }

    private static String addLeadingZero(int number) {
        if(number < 10) {
            return "0"+number;
        }

        return ""+number;
    }

    public static String calculateNumDaysBetween(String firstDate, String secondDate, boolean roundUp) {
        try {
			GregorianCalendar from = parseOTADate(firstDate);
			GregorianCalendar to = parseOTADate(secondDate);

			long date1 = from.getTime().getTime();
			long date2 = to.getTime().getTime();

			// Signed, second minus first, truncated toward zero. GMT has no daylight-saving hours,
			// and MSPERDAY = 86,400,000 fits an int. "2003-02-07T10:00" to "2003-02-09T09:00" is
			// 47 hours, giving 1, or 2 with roundUp.
			int days = (int)((date2 - date1)/MSPERDAY);

            if (roundUp) {
	            if (((date2 - date1) % MSPERDAY) != 0) {
	                days++;
		    }
	    }
	    return (""+days);
		} catch(Exception e) {
			// Any parse failure gives "0".
			return "0";
		}
    }

	public static String incrementTime(String date, String mins) {
		if(debug)
			cat.debug("(incrementTime)Start Date = "+date);
		long startTime = parseISO8601Date(date);
		// mins is text in minutes: "90" becomes 5,400,000 ms.
		long addMins = Long.parseLong(mins)*MSPERMINUTE;

		return incrementTime(startTime, addMins);
	}

	public static String incrementTime(long date, String mins) {
		long addMins = Long.parseLong(mins)*MSPERMINUTE;
		return incrementTime(date, addMins);
	}

	/**
	 * The long parameter named mins is added as milliseconds; the String overloads convert minutes
	 * first. The result is printed in the default zone without seconds.
	 */
	public static String incrementTime(long startTime, long mins) {

		long newTime = startTime + mins;

        Date theDate = new Date(newTime);
		Calendar date1 = new GregorianCalendar();
		date1.setTime(theDate);
		Date theDate2 = new Date(startTime);
		Calendar date2 = new GregorianCalendar();
		date2.setTime(theDate2);

        if(debug)
        {
        	cat.debug("\n\n\n\nOLD TIME: "+calendarToISO8601Date(date2));
        	cat.debug("NEW DATE: "+calendarToISO8601Date(date1)+"\n\n\n\n");
        }

		return calendarToISO8601Date(date1);
	}

	public static String decrementTime(String date, String mins) {
		if(debug)
			cat.debug("(decrementTime)Start Date = "+date);
		long startTime = parseISO8601Date(date);
		// mins is text in minutes, converted to milliseconds.
		long subMins = Long.parseLong(mins)*MSPERMINUTE;

		return decrementTime(startTime, subMins);
	}

	public static String decrementTime(long date, String mins) {
		long subMins = Long.parseLong(mins)*MSPERMINUTE;
		return decrementTime(date, subMins);
	}

	/**
	 * The long parameter named mins is subtracted as milliseconds.
	 */
	public static String decrementTime(long startTime, long mins) {

		long newTime = startTime - mins;

        Date theDate = new Date(newTime);
		Calendar date1 = new GregorianCalendar();
		date1.setTime(theDate);
		Date theDate2 = new Date(startTime);
		Calendar date2 = new GregorianCalendar();
		date2.setTime(theDate2);

        if(debug)
        {
            cat.debug("\n\n\n\nOLD DATE: "+calendarToISO8601Date(date2));
            cat.debug("NEW DATE: "+calendarToISO8601Date(date1)+"\n\n\n\n");
        }

		return calendarToISO8601Date(date1);
	}

        public static String parseISO8601Date(String dateStr, String field) {
            // Uses fixed positions of "yyyy-MM-ddThh:mm" and matches field names ignoring case. An
            // unknown field, null text or text too short gives "".
            try {
                if (field.equalsIgnoreCase("Year")) {
                    return dateStr.substring(0, 4);
                } else if (field.equalsIgnoreCase("Month")) {
                    return dateStr.substring(5, 7);
                } else if (field.equalsIgnoreCase("Day")) {
                    return dateStr.substring(8, 10);
                } else if (field.equalsIgnoreCase("Hour")) {
                    return dateStr.substring(11, 13);
                } else if (field.equalsIgnoreCase("Minute")) {
                    return dateStr.substring(14, 16);
                } else {
                    return "";
                }
            } catch (Exception e) {
                return "";
            }
        }

	/**
	 * Parse the digits of a non-negative integer number.
	 *
	 * @param text formatted number
	 * @param offset index of the first digit
	 * @param length number of digits
	 *
	 * @return integer
	 *
	 * @throws Exception thrown if input is not a valid integer number
	 */
	private static int parseDigits(String text,int offset,int length)
    throws Exception
    {
       int value = 0;
       // Nine digits always fit an int (at most 999,999,999), so they are accumulated directly.
       // Longer runs go through Integer.parseInt, which throws on overflow.
       if (length > 9)
       {
          try
          {
             value = Integer.parseInt(text.substring(offset, offset + length));
          }
          catch (NumberFormatException ex)
          {
             // The NumberFormatException is rethrown as a plain Exception carrying the same
             // message.
             throw new Exception(ex.getMessage());
          }
      }
		else
      {
         int limit = offset + length;
			while (offset < limit)
         {
				char chr = text.charAt(offset++);
				//single digits only
				if (chr < '0' || chr > '9')
            {
            	// Only ASCII digits are accepted; a sign or a space inside the run throws.
            	throw new Exception("Non-digit in number value");
            }
				value = 10 * value + (chr - '0');
			}
		}
		return (value);
	}

	/**
	 * Parse a number (integer) in xsd format.
	 *
	 * @param text formatted number
	 *
	 * @return integer
	 *
	 * @throws Exception thrown if input is not a valid integer number
	 */
	public static int parseInt(String text)
    throws Exception
    {
		// Surrounding whitespace is dropped first, so a blank string counts as empty and throws.
		text = text.trim();
		int offset = 0;
    	int limit = text.length();
		if (limit == 0)
      {
			throw new Exception("Empty number value");
		}

		boolean negate = false;
	 	char chr = text.charAt(0);
      if (chr == '-')
      {
      	//use Integer.parseInt if the text is longer than nine characters
      	if(limit > 9){

      		// Negative text longer than nine characters is parsed whole. The digit loop builds the
      		// magnitude in an int, and "-2147483648" has a magnitude one above Integer.MAX_VALUE.
      		try{
				return Integer.parseInt(text);
			} catch (NumberFormatException ex)    {
				throw new Exception(ex.getMessage());
			}
      	}

			negate = true;
			offset++;
		}
		else if (chr == '+')
      {
			offset++;
		}

      // A lone "-" or "+" leaves no digits and is rejected here.
      if (offset >= limit)
      {
      	throw new Exception("Invalid number format");
      }

      int value = parseDigits(text,offset,limit - offset);
      if (negate)
      {
      	return (-value);
      }
      else
      {
      	return (value);
      }
	}
    
    /**
     * Parse string representation of an OTA date format into a Java date.
     * Java dates are represented as the number of milliseconds from the
     * zero base year (January 1, 1970).
     * 
     * @param text formatted date string of the form yyyy-mm-dd
     * 
     * @return Java date format as the number of milliseconds from the java
     *     base year (January 1, 1970 = 0)
     * 
     * @throws Exception thrown if input is not a valid date
     */
    public static long parseJavaDate(String text)
    throws Exception 
    {
        // "yyyy-MM-dd" gives midnight GMT; a time part, if present, is read at fixed positions.
        GregorianCalendar cal = DateUtilities.parseOTADate(text);
        return cal.getTime().getTime();
    }
    
    /**
     * The method takes a XMLSchema Date format and returns it into a java Date.
     */
    public static Date deserializeDate(String text)
    throws Exception
    {
        // Null text gives null rather than throwing.
        if (text == null)
        {
            return null;
        }
        return new java.util.Date(parseJavaDate(text));
    }
    
     /**
     * Parse a date time value in xsd format.
     * 
     * @param text formatted date and time string
     * 
     * @return Java time value (just like new Date())
     * 
     * @throws Exception not thrown
     */
    public static long parseXMLDateTime(String text)
    throws Exception
    {
		// Unparsable text returns -1 instead of throwing.
		return parseISO8601Date(text);
   }
   
   /**
    * Deserialize a XML date/time string to a Date
    * 
    * @param text XML formatted Date/Time text
    * 
    * @return Date object
    * 
    * @throws Exception not thrown
    */
   public static Date deserializeDateTime(String text)
   throws Exception
   {
       if (text == null)
       {
           return null;
       }
       return new Date(parseXMLDateTime(text));
   }

    public static String formatDate(String iso8601DateTime, String pattern) {
        return formatDate(iso8601DateTime, pattern, (String)null, null);
    }

    public static String formatDate(String iso8601DateTime, String pattern, String language) {
        return formatDate(iso8601DateTime, pattern, language, null);
    }

    public static String formatDate(String iso8601DateTime, String pattern, Locale locale) {
        return formatDate(iso8601DateTime, pattern, locale, null);
    }

    public static String formatDate(String iso8601DateTime, String pattern, TimeZone outTimeZone) {
        return formatDate(iso8601DateTime, pattern, (String)null, outTimeZone);
    }

    public static String formatDate(String iso8601DateTime, String pattern, String language, TimeZone outTimeZone) {
        Locale currentLocale = null;
        // The language is lower-cased: "EN" becomes locale "en".
        if(language != null && !"".equals(language)) {
            currentLocale = new Locale(language.toLowerCase());
        }
        return formatDate(iso8601DateTime, pattern, currentLocale, outTimeZone);
    }

    public static String formatDate(
        // XMLDateTime
        String iso8601DateTime,
        // e.g "MM/dd/yyyy h:mm a"
        String pattern,
        // e.g. "EN" or "DE"
        Locale locale,
        /**
         * @param outTimeZone The TimeZone in which the time according to the pattern will be displayed.
         */
        TimeZone outTimeZone)
    {
        // Null or empty text gives "".
        if (iso8601DateTime == null || "".equals(iso8601DateTime)){
            return "";
        }

        if(debug)
        {
            cat.debug("Date Entry :"+iso8601DateTime);
        }

        // Parsed with zones applied, then printed in the default zone unless outTimeZone is given.
        Date tempd = new Date(DateUtilities.parseISO8601Date(iso8601DateTime));

        try{
            SimpleDateFormat df = null;
            if (locale == null) {
                df = new SimpleDateFormat(pattern);
            } else {
                df = new SimpleDateFormat(pattern, locale);
            }
            if (outTimeZone != null) {
                df.setTimeZone(outTimeZone);
            }
            return df.format(tempd);
        }catch(Exception e){
            // An invalid pattern is reported as "Date Format Error".
            cat.error("Error while formatting date", e);
            return "Date Format Error";
        }
    }
    
      /**
     * Helper method for formatting years.
     *
     * @param year     Year to format.
     * @param buff     String buffer to format to.
     */
    protected static void formatYearNumber(long year, StringBuffer buff)
    {
        // Year 0 prints as "-0001" and year -1 as "-0002", because a non-positive year is shifted
        // by one before the sign is written.
        if (year <= 0)
        {
            buff.append('-');
            year = -(year-1);
        }

        // Pads to at least four digits: 7 becomes "0007", while 12345 is printed unchanged.
        if (year < 1000)
        {
            buff.append('0');
            if (year < 100)
            {
                buff.append('0');
                if (year < 10)
                {
                    buff.append('0');
                }
            }
        }
        buff.append(year);
    }
    
      /**
     * Helper method for formatting integers that require two digits.
     *
     * @param value    Value to format.
     * @param buff     String buffer to format to.
     */
    protected static void formatTwoDigits(int value, StringBuffer buff)
    {
        // Expects 0..99; at most one leading zero is added.
        if (value < 10)
        {
            buff.append('0');
        }
        buff.append(value);
    }

    /**
     * Format a year from a time value. Note that the year is formatted as a 4
     * digit number.
     *
     * @param value    time value to convert
     * @param buff     string buffer to format date to
     */
    protected static void formatYear(long value, StringBuffer buff)
    {
        // Get the year from the time

        long time = value + (long)MSPERDAY*306 + (long)MSPERHOUR*18;
        // time shifts the value forward 306 days and 18 hours so that each computed year starts on
        // 1 March and any leap day falls at the end of it. Dividing by the 365.25-day average
        // counts a leap day every fourth year. Adding (century - century/4) days per century
        // corrects for three of every four century years having none.
        long century = time / MSPERCENTURY;
        long adjusted = time + ((century-century/4)*(long)MSPERDAY);
        int year = (int)(adjusted / MSPERAVGYEAR);
        // Integer division truncates toward zero, so a negative adjusted time is stepped down one
        // more year to round toward minus infinity.
        if (adjusted < 0)
        {
            year--;
        }

        long yms = adjusted + (MSPERHOUR*6)-(((year*365)+(year/4))*(long)MSPERDAY);
        int yday = (int)(yms / (long)MSPERDAY);
        // This maps a March-based day number to a month: yday 1 and 31 give 3, 32 gives 4, 306
        // gives 12 and 307 gives 13.
        int month = (5*yday + 456) / 153;

        // Round to next year, if needed

        if (month > 12)
        {
            // Months 13 and 14 are January and February, which belong to the next calendar year.
            year++;
        }

        // Format the year

        formatYearNumber(year, buff);
    }
    
       /**
     * Format a year and month value from a time value. The time value should be
     * a non-negative integer. Formatting produces a 7 character string of the
     * format: [-]YYYY-MM.
     *
     * @param value    time value to format
     * @param buff     string buffer to format into
     *
     * @return milliseconds that remain (trimming year and month from the value)
     */
    protected static long formatYearMonth(long value, StringBuffer buff)
    {
        // Determine the year and get the rest of the milliseconds

        long time = value + (long)MSPERDAY*306 + (long)MSPERHOUR*18;
        // Same year computation as formatYear; the (long) casts keep the day products out of int
        // overflow.
        long century = time / MSPERCENTURY;
        long adjusted = time + ((century-century/4)*(long)MSPERDAY);
        int year = (int)(adjusted / MSPERAVGYEAR);
        if (adjusted < 0)
        {
            year--;
        }
        // yms is the milliseconds into the March-based year. With the six hours added here, yday
        // counts from 1, so 1 March is day 1. The month formula then gives 3 for days 1 to 31, 4
        // from day 32, 12 up to day 306, and 13 or 14 after that.
        long yms = adjusted + (MSPERHOUR*6)-(((year*365)+(year/4))*(long)MSPERDAY);

        // Get the current day of year

        int yday = (int)(yms / (long)MSPERDAY);

        // A yday of 0 is the last day of the previous March-based year. The year is stepped back
        // and that year's length (366 when year % 4 == 0) is added, which puts yday back in
        // 1..366. For negative years the step comes before the leap test; for the others it comes
        // after.
        if (yday == 0)
        {
            boolean bce = (year < 0);

            if (bce)
            {
                year--;
            }

            int dcnt = (((year%4)==0) ? 366 : 365);

            if (!bce)
            {
                year--;
            }
            yms += (dcnt * (long)MSPERDAY);
            yday += dcnt;
        }

        // 3 (March) .. 14 (February of the following year)
        int month = (5*yday + 456) / 153;

        // Get the full number of milliseconds in the current (partial) month

        long rem = yms - BIAS_MONTHMS[month] - (long)MSPERDAY;

        // Round to next year (BCE year to return closest year to zero) if needed

        if (month > 12)
        {
            // Months 13 and 14 become January and February of the following calendar year;
            // subtracting 12 gives 1 and 2.
            year++;
            month -= 12;
        }

        formatYearNumber(year, buff);
        buff.append('-');
        formatTwoDigits(month, buff);

        // rem counts from 0 at the first of the month, because one day is subtracted to match yday
        // counting from 1. formatYearMonthDay adds that day back when it prints the day number.
        return (rem);
    }
    
       /**
     * Format year, month, day string representation from value (in GMT time).
     *
     * @param value    time value
     * @param buff     char buffer to format into
     *
     * @return remaining milliseconds (after stripping year, month, and day)
     */
    protected static int formatYearMonthDay(long value, StringBuffer buff)
    {
        // The day is extra / MSPERDAY + 1. The remainder returned is below 86,400,000, so the cast
        // to int cannot overflow.
        long extra = formatYearMonth(value, buff);

        // Get the day of the month

        int day = ((int)(extra / (long)MSPERDAY))+1;

        // Format the first set: yyyy-MM-dd

        buff.append('-');
        formatTwoDigits(day, buff);
        return ((int)(extra % (long)MSPERDAY));
    }
    
     /**
     * Format a year from a time value. Note that the year is formatted as a 4 digit number.
     *
     * @param time     time value to format
     *
     * @return formatted year value
     *
     * @throws Exception not thrown
     */
    public static String serializeYear(long time)
    throws Exception
    {
        StringBuffer buff = new StringBuffer(6);

        // Convert to a zero-base based time.

        formatYear(time+TIME_BASE, buff);

        return (buff.toString());
    }
    
        /**
     * Serialize a year from a date value. Intended to provide a common method
     * for date formatting.
     *
     * @param date date to serialize
     *
     * @return formatted year
     *
     * @throws Exception not thrown
     */
    public static String serializeYear(Date date)
    throws Exception
    {
        return (serializeYear(date.getTime()));
    }

    /**
     * Format a year and month from a time value. Formatting
     * produces a 7 characater string of the format: [-]YYYY-MM.
     *
     * @param time     time value to format
     *
     * @return formatted year and month value
     *
     * @throws Exception not thrown
     */
    public static String serializeYearMonth(long time)
    throws Exception
    {
        StringBuffer buff = new StringBuffer(12);

        // Convert to a zero-base based time.

        formatYearMonth(time+TIME_BASE, buff);

        return (buff.toString());
    }
    
       /**
     * Serialize a year and month from a date value. Intended to provide a
     * common method for date formatting.
     *
     * @param date date to serialize
     *
     * @return formatted year and month
     *
     * @throws Exception not thrown
     */
    public static String serializeYearMonth(Date date)
    throws Exception
    {
        return (serializeYearMonth(date.getTime()));
    }
    
      /**
     * Serialize a date value. Formatting produce a 10 character string of
     * the format: [-]YYYY-MM-DD
     *
     * @param date     date to serialize
     *
     * @return serialized string representation of value
     */
    public static String serializeDate(Date date)
    {
        return (serializeDate(date.getTime()));
    }

    /**
     * Format a date as YYYY-MM-DD (ISO8601). Formatting
     * produce a 10 character string of the form: [-]YYYY-MM-DD. The date is
     * formatted in UTC; callers must apply any offsets from UTC if needed.
     *
     * @param time     time value to format
     *
     * @return formatted date string
     */
    public static String serializeDate(long time)
    {
        StringBuffer buff = new StringBuffer(12);

        // Convert to a zero-base based time.

        formatYearMonthDay(time+TIME_BASE, buff);

        return (buff.toString());
    }
    
    /**
     * Formats in UTC as [-]YYYY-MM-DDThh:mm:ss[.fff] with no zone designator, computed purely by
     * arithmetic on the value.
     */
    public static String serializeDateTime(long time,
                                                 boolean ignoreDecimals)
    {
        StringBuffer buff = new StringBuffer(24);

        // Convert to a zero-base based time. Format date portion

        int extra = formatYearMonthDay(time+TIME_BASE, buff);

        // Get hours, minutes, seconds, and milliseconds

        buff.append('T');
        // extra is the milliseconds into the day, 0..86,399,999. For example, 45,296,789 splits
        // into 12 hours, 34 minutes, 56 seconds and 789 ms.
        formatTwoDigits(extra / MSPERHOUR, buff);
        extra %= MSPERHOUR;

        buff.append(':');
        formatTwoDigits(extra / MSPERMINUTE, buff);
        extra %= MSPERMINUTE;

        buff.append(':');
        formatTwoDigits(extra / 1000, buff);
        extra %= 1000;

        // Generate the milliseconds, if needed

        if (!ignoreDecimals && extra > 0)
        {
            // Trailing zeros of the millisecond part are dropped: 789 prints ".789", 50 prints
            // ".05" and 500 prints ".5". Zero milliseconds print no fraction at all.
            buff.append('.');
            buff.append(extra / 100);
            extra %= 100;
            if (extra > 0)
            {
                buff.append(extra / 10);
                extra %= 10;
                if (extra > 0)
                {
                    buff.append(extra);
                }
            }
        }
        return (buff.toString());
    }

    /**
     * Given a date value, format a string in XSD DateTime format. If the
     * ignoreDecimals flag is set to false, the milliseconds are appended as a
     * decimal fraction of the seconds when they are not zero. If the ignoreDecimals
     * flag is set to true, the milliseconds are always left out.
     *
     * @param date date to serialize
     * @param ignoreDecimals set to true if decimal value is to be ignored
     *
     * @return serialized string representation of value
     */
    public static String serializeDateTime(Date date, boolean ignoreDecimals)
    {
        return (serializeDateTime(date.getTime(), ignoreDecimals));
    }

        /**
     * Given a date value, format a string in XSD DateTime format. The date
     * value is formatted in GMT. Milliseconds that are not zero are appended as a
     * decimal fraction of the seconds.
     *
     * @param time     date value to serialize
     *
     * @throws Exception not thrown
     */
    public static String serializeDateTime(long time)
    throws Exception
    {
        return (serializeDateTime(time, false));
    }

    /**
     * Given a date value, format a string in XSD DateTime format. 
     * The date value is formatted in GMT. Milliseconds that are not zero are
     * appended as a decimal fraction of the seconds.
     *
     * @param date     date value to serialize
     *
     * @throws Exception not thrown
     */
    public static String serializeDateTime(Date date)
    throws Exception
    {
        return (serializeDateTime(date.getTime(), false));
    }
    
    public static String getCurrentDateTime()
    {
    	// UTC to the second, with no zone designator.
    	return serializeDateTime(new Date(), true);
    }
    
    public static String getCurrentDateTime(TimeZone outTimeZone)
    {
  	  // The 'Z' pattern letter appends a numeric offset such as "-0500". The default zone is used
  	  // when outTimeZone is null.
  	  DateFormat outdfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
  	  if (outTimeZone != null) {
  		  outdfm.setTimeZone(outTimeZone);
  	  }
  	  
  	  String returnDate = outdfm.format(new Date());
  	  return returnDate;
    }

    public static String getCurrentDateTimeSeconds() throws Exception
    {
        Calendar calendar = Calendar.getInstance();
        // Epoch milliseconds as decimal text.
        return Long.toString(calendar.getTimeInMillis());
    }

    /**
     * Returns current Date in ISO8601 Format.
     * @return Current Date.
     * @throws Exception
     */
    public static String getCurrentDate()
    throws Exception
    {
        // The UTC date as "yyyy-MM-dd".
        return serializeDate(new Date());
    }
    
    /**
     * Calculates the number of nights between date1 and date2.
     * (date1 and date2 can be specified in any order)
     * 
     * @param date1
     * @param date2
     * @return number of nights between the two dates
     */
    public static String calculateNumNightsBetween(String date1, String date2)
    {
        // Counts changes of calendar date in the default zone, ignoring times; argument order does
        // not matter. 30 December to 2 January counts 3.
        int nights = 0;
        Calendar arrival  = Calendar.getInstance();
        Calendar departure = Calendar.getInstance();
        arrival.setTimeInMillis(parseISO8601Date(date1));
        departure.setTimeInMillis(parseISO8601Date(date2));
        
        if (arrival.after(departure)) {
            arrival.setTimeInMillis(parseISO8601Date(date2));
            departure.setTimeInMillis(parseISO8601Date(date1));
        }
        
        while (arrival.get(Calendar.YEAR) != departure.get(Calendar.YEAR)){

            // Moves arrival to 1 January of the next year. 30 December is day 364 of a 365-day
            // year, so this adds 2 nights.
            int diff = 1+arrival.getActualMaximum(arrival.DAY_OF_YEAR)-arrival.get(Calendar.DAY_OF_YEAR);
            arrival.add(Calendar.DAY_OF_YEAR, diff);
            nights+=diff;
        }
        while (arrival.get(Calendar.MONTH) != departure.get(Calendar.MONTH)) {

            // Adds the nights up to the first of the next month. The day is then reset to the
            // first, so clamping by add(MONTH) has no effect.
            nights+=arrival.getActualMaximum(arrival.DAY_OF_MONTH)-arrival.get(Calendar.DAY_OF_MONTH)+1;
            arrival.add(Calendar.MONTH, 1);
            arrival.set(Calendar.DAY_OF_MONTH, arrival.getActualMinimum(arrival.DAY_OF_MONTH));
        }
        // Arrival and departure now share year and month, so the day numbers give the remaining
        // nights.
        nights+=departure.get(Calendar.DAY_OF_MONTH)-arrival.get(Calendar.DAY_OF_MONTH);  
        
        return ""+nights;
    }
    
    /**
     * This will take the date IN THE GIVEN FORMAT and convert it to
     * the REQUESTED FORMAT.
     */
    public static String convertDateFormat(String date, String inputPattern, String outputPattern)
    {
    	// Every 'T' is quoted so it is matched literally; unquoted, SimpleDateFormat rejects it as
    	// a reserved letter. "yyyy-MM-ddTHH:mm" becomes "yyyy-MM-dd'T'HH:mm". An invalid pattern
    	// throws IllegalArgumentException here, outside the try.
    	SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern.replaceAll("T", "'T'"));
    	SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern.replaceAll("T", "'T'"));

    	Date tempd = null;
    	String returnString = "";
    	try{
		    tempd = inputFormat.parse(date);
	    	returnString = outputFormat.format(tempd);
		    return returnString;
		}catch(ParseException pe){
	        cat.warn("ERROR: Cannot parse \""+date+"\" with pattern \""+inputPattern+"\" and output pattern \""+outputPattern+"\"", pe);
	        return "Invalid input date";
		}
    }
    
     /**
     * Removed the time from the calendar.
     *
     * This effectively turns the calendar into just a date.
     *
     * @param	cal		Calendar object to modify. Nothing is done if it is null.
     */
    public static void removeTimeInfo(Calendar cal) {
      if (cal != null) {
      	// The calendar passed in is changed in place to midnight of its own zone.
      	cal.set(Calendar.HOUR_OF_DAY, 0);
      	cal.set(Calendar.MINUTE, 0);
      	cal.set(Calendar.SECOND, 0);
      	cal.set(Calendar.MILLISECOND, 0);
      }
    }

	 /** 
     * Removed the time from the date.
     *
     * This effectively turns the date into just a date without time.
     *
     * @param	date		Date object to modify. Nothing is done if it is null.
     */
    public static void removeTimeInfo(Date date) {
		if (date != null) {
			// Sets the date to midnight in the default zone, changing the given Date in place.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			removeTimeInfo(cal);
			date.setTime(cal.getTimeInMillis());
		}
    }
	
	/**
	 * Utility method that will convert a GDS style date (ddMMM) into an OTA style date (yyyy-MM-dd)
	 * the conversion assumes that the year will be the current year, unless the date is before today's date,
	 * in which case the year will be the next year.
	 */
	public static String gds2ota(String date)
	{
		// Expects "ddMMM", such as "05FEB"; text shorter than five characters gives "".
		if(date == null || date.length() < 5) return "";
		String day = date.substring(0,2);
		int dayofmonth = 0;
		try {
			dayofmonth = Integer.parseInt(day);
		} catch (Throwable thr) {
			cat.error("Unable to parse day field "+day+" of GDS date "+date);
			return "";
		}
		String mon = date.substring(2).toUpperCase();
		Integer month = (Integer)GDS_MONTHS.get(mon);
		if(month == null) {
			cat.error("Unable to parse month "+mon+" of GDS date "+date);
			return "";
		}

		// cal keeps the current time of day and is created after today. Today's own date is
		// therefore not before today and stays in the current year.
		// cal is in UTC, the zone serializeDate writes in, so the day set is the day written.
		Calendar today = Calendar.getInstance();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.MONTH, month.intValue());
		// Calendar is lenient, so "31FEB" rolls into March instead of failing.
		cal.set(Calendar.DATE, dayofmonth);
		if(cal.before(today)) cal.set(Calendar.YEAR,cal.get(Calendar.YEAR)+1);

		return serializeDate(cal.getTime());
	}

	static {
		// Keys are upper-case three-letter month names and values are Calendar month numbers, with
		// 0 for January. gds2ota upper-cases its input before the lookup.
		GDS_MONTHS = new HashMap();
		GDS_MONTHS.put("JAN",new Integer(Calendar.JANUARY));
		GDS_MONTHS.put("FEB",new Integer(Calendar.FEBRUARY));
		GDS_MONTHS.put("MAR",new Integer(Calendar.MARCH));
		GDS_MONTHS.put("APR",new Integer(Calendar.APRIL));
		GDS_MONTHS.put("MAY",new Integer(Calendar.MAY));
		GDS_MONTHS.put("JUN",new Integer(Calendar.JUNE));
		GDS_MONTHS.put("JUL",new Integer(Calendar.JULY));
		GDS_MONTHS.put("AUG",new Integer(Calendar.AUGUST));
		GDS_MONTHS.put("SEP",new Integer(Calendar.SEPTEMBER));
		GDS_MONTHS.put("OCT",new Integer(Calendar.OCTOBER));
		GDS_MONTHS.put("NOV",new Integer(Calendar.NOVEMBER));
		GDS_MONTHS.put("DEC",new Integer(Calendar.DECEMBER));
		// The synchronized wrapper replaces the raw map, so every later lookup goes through the
		// wrapper.
		GDS_MONTHS = Collections.synchronizedMap(GDS_MONTHS);
	}
	
        /**
         * Calculates the number of nights between date1 and departure.
         * (date1 and departure can be specified in any order)
         * 
         * @param date1
         * @param departure
         * @return number of nights between the two dates
         */
        public static int calculateNumNightsBetween(Calendar date1, Calendar departure)
        {
            int nights = 0;
            // Both calendars are cloned so the swap and the stepping below leave the caller's
            // objects unchanged.
            Calendar arrival  = (Calendar)date1.clone();
            departure = (Calendar)departure.clone();

            if (arrival.after(departure)) {
                long arrivalTime = arrival.getTimeInMillis();
                arrival.setTimeInMillis(departure.getTimeInMillis());
                departure.setTimeInMillis(arrivalTime);
            }

            while (arrival.get(Calendar.YEAR) != departure.get(Calendar.YEAR)){

                    int diff = 1+arrival.getActualMaximum(arrival.DAY_OF_YEAR)-arrival.get(Calendar.DAY_OF_YEAR);
                    arrival.add(Calendar.DAY_OF_YEAR, diff);
                    nights+=diff;
            }
            while (arrival.get(Calendar.MONTH) != departure.get(Calendar.MONTH)) {

                    nights+=arrival.getActualMaximum(arrival.DAY_OF_MONTH)-arrival.get(Calendar.DAY_OF_MONTH)+1;
                    arrival.add(Calendar.MONTH, 1);
                    arrival.set(Calendar.DAY_OF_MONTH, arrival.getActualMinimum(arrival.DAY_OF_MONTH));
            }
            nights+=departure.get(Calendar.DAY_OF_MONTH)-arrival.get(Calendar.DAY_OF_MONTH);  

            return nights;
        }	

     /**
      * Returns true if cal1 is after cal2 day, disregarding time
      * @param	cal1		Calendar object to use. Cannot be null.
      * @param	cal2		Calendar object to use. Cannot be null.
      * @throws	IllegalArgumentException if a Calendar object is null.
     */
    public static boolean isAfterDayNoTime(Calendar cal1, Calendar cal2) {

        // Compares year, then day of year, each in its own calendar's zone; the same day gives
        // false.
        if (cal1 != null && cal2 != null){
            if (cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR))
                return false;
            else if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR))
                return true;
            else // cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                return (cal1.get(Calendar.DAY_OF_YEAR) > cal2.get(Calendar.DAY_OF_YEAR));
        }
        throw new IllegalArgumentException("The Calendar's must not be null");

    }

   /**
     * Returns true if cal1 is before cal2 day, disregarding time
     * @param	cal1		Calendar object to use. Cannot be null.
     * @param	cal2		Calendar object to use. Cannot be null.
     * @throws	IllegalArgumentException if a Calendar object is null.
     */
    public static boolean isBeforeDayNoTime(Calendar cal1, Calendar cal2) {

        // Compares year, then day of year, each in its own calendar's zone; the same day gives
        // false.
        if (cal1 != null && cal2 != null){
            if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR))
                return false;
            else if (cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR))
                return true;
            else // cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                return (cal1.get(Calendar.DAY_OF_YEAR) < cal2.get(Calendar.DAY_OF_YEAR));
        }
        throw new IllegalArgumentException("The Calendar's must not be null");

    }

    /**
     * method to calculate the day of the week
     * @param dateIn date in the format yyyy-MM-dd
     * @return day of the week
     */
    public static int getDayOfWeekFromDate(String dateIn) throws ParseException
    {
        // Parsed in the default zone. The result is a Calendar constant, 1 = SUNDAY to 7 =
        // SATURDAY, and text after the date is ignored by parse.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Date date = format.parse(dateIn);
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek;
    }

    /**
     * This gives the raw offset in minutes of the timeZone passed in, negated when
     * the current time in that zone compares after the current UTC time.
     * @param currentTimeZone - String value like "GMT-5"
     * @return int - minutes difference between the two time zones
     */
    public static int minutesBetweenTwoTimeZones(String currentTimeZone)
    {
        TimeZone tz = TimeZone.getTimeZone(currentTimeZone);
        // The raw offset ignores daylight saving: "GMT-5" gives -300 minutes.
        long rawOffset = tz.getRawOffset(); //in milli seconds
        int minutesOffset = (int) (rawOffset / MSPERMINUTE); //to get mins we have to convert it to mins
        String currentDateTime = DateUtilities.getCurrentDateTime(tz);
        String UTCDateTime = DateUtilities.getCurrentDateTime(TimeZone.getTimeZone("GMT"));

        // Both strings carry their offset and are read with it, whatever the default zone.
        if(DateUtilities.isAfter(currentDateTime, UTCDateTime))
        {
            return -minutesOffset;
        }
        else
        {
            return minutesOffset;
        }
    }
	
}
