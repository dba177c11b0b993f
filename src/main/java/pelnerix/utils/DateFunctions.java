/*
 * Static helpers that turn fixed-position date and time strings into java.util.Date values, format
 * dates and the current clock as strings, convert between java.util.Date and the java.sql types,
 * and compute ages and a veteran flag. The parsers check the length, read digits at fixed offsets,
 * and build the result with GregorianCalendar in the default time zone. That calendar is lenient,
 * so out-of-range parts roll over instead of failing. getWidgetDate and currentDate build their
 * results through encodeDate, which takes a one-based month. isVeteraan is the only method that
 * reads outside state: the reference date of the selected run in TModel.
 */
package pelnerix.utils;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.DateTime;

import pelnerix.uvp.dto.TModel;

public final class DateFunctions {
	
	private static Logger LOG = Logger.getLogger(DateFunctions.class);

	/**
	 * These are patterns for SimpleDateFormat; DATEFORMAT_NL is the day-first layout that
	 * stringToDateNL reads by position, and DATETIMEFORMAT_NL3 matches the 23-character layout
	 * that stringToDateTimeNL expects.
	 */
	public static final String DATETIMEFORMAT_SQL = "yyyy-MM-dd";
	public static final String DATEFORMAT_SQL = "yyyy-MM-dd";
	public static final String DATEFORMAT_NL = "dd-MM-yyyy";
	public static final String TIMEFORMAT_NL3 = "HH:mm:ss.SSS";
	public static final String TIMEFORMAT_NL2 = "HH:mm:ss";
	public static final String TIMEFORMAT_NL = "HH:mm";
	public static final String DATETIMEFORMAT_NL = "yyyyMMddHHmmss";
	public static final String DATETIMEFORMAT_NL3 = "yyyy-MM-dd HH:mm:ss.SSS";
	
	/**
	 * Throwing here makes even reflective instantiation fail, since every member of the class is
	 * static.
	 */
	private DateFunctions()
	{
		// Not called
		throw new java.lang.AssertionError("Should not be instantiated");
	}

	
	/**
	 * Reads dd-MM-yyyy by position, so any single separator character works; for example
	 * "17-03-2010" gives 17 March 2010 at local midnight, another length gives null, and
	 * non-digits throw NumberFormatException.
	 */
	public static Date stringToDateNL(String value) {
		// Omzet string naar datum
		if (value.length() != 10) return null;
		int day = Integer.parseInt(value.substring(0, 2));
		int month = Integer.parseInt(value.substring(3, 5));
		int year = Integer.parseInt(value.substring(6, 10));
		GregorianCalendar g = new GregorianCalendar(year, month - 1, day);
		return g.getTime();
	}
	   
	/**
	 * Accepts a day and month of one or two digits and a four-digit year, choosing the offsets
	 * from where the dashes fall; k2 is searched from index 3 so that it finds the second dash.
	 * For "2-04-2009", k1 is 1 and k2 is 4, which gives day "2", month "04" and year "2009".
	 */
	public static Date stringToDateExcel(String value) {
	
		// String naar datum, waarbij rekeningen wordt gehouden met ingevoerde datums als 17-3-2010, 17-03-2010, 2-4-2009, 07-09-2010
		// op jaar 4-vormig. 

		if (value.length() == 0) return null;
		 String text = value;
		 int day = 0;
		 int month = 0;
		 int year = 0;
		 int k1 = text.indexOf("-");
		 int k2 = text.indexOf("-",3);
		 
		 if ( k1 == 1) { // dan is de 1e 1-vormig
			 if (k2 == 3) { // dan is de 2e 1-vormig
				 day = Integer.parseInt(value.substring(0, 1));
				 month = Integer.parseInt(value.substring(2, 3));
				 year = Integer.parseInt(value.substring(4, 8));
			 } else {   // de 2e is 2-vormig
				 day = Integer.parseInt(value.substring(0, 1));
				 month = Integer.parseInt(value.substring(2, 4));
				 year = Integer.parseInt(value.substring(5, 9));
			 }
		 } else { // de 1e is 2-vormig
			 if (k2 == 4) { // dan is de 2e 1-vormig
				 day = Integer.parseInt(value.substring(0, 2));
				 month = Integer.parseInt(value.substring(3, 4));
				 year = Integer.parseInt(value.substring(5, 9));
			 } else {   // de 2e is 2-vormig
				 day = Integer.parseInt(value.substring(0, 2));
				 month = Integer.parseInt(value.substring(3, 5));
				 year = Integer.parseInt(value.substring(6, 10));
			 }
				 
		 }
		GregorianCalendar g = new GregorianCalendar(year, month - 1, day);
		return g.getTime();
	}

	/**
	 * Returns text, not a Date: "17-03-2010" becomes "2010-3-17" because the ints are joined
	 * without zero padding, and empty input gives the literal text "null".
	 */
	public static String stringToDateSQL(String value) {
		// Omzet string naar datum, waarbij jaar-maand-dag logica wordt gehanteerd (voor SQL uitvraag)
		String opVoorSQLValue = "";
		if (value.length() == 0) return "null";
		int day = Integer.parseInt(value.substring(0, 2));
		int month = Integer.parseInt(value.substring(3, 5));
		int year = Integer.parseInt(value.substring(6, 10));

		opVoorSQLValue = year + "-" + month + "-" + day;
		return opVoorSQLValue;
	}

	/**
	 * The result is that time of day on 1 January 1970 in the local time zone; "14:05:09" parses,
	 * while "14:05" has length 5 and gives null.
	 */
	public static Date stringToTimeNL(String value) {
		// String naar tijd, waarbij format hh:mm:ss wordt gehanteerd
		if (value.length() != 8) return null;
		int hh = Integer.parseInt(value.substring(0, 2));
		int mm = Integer.parseInt(value.substring(3, 5));
		int ss = Integer.parseInt(value.substring(6, 8));
		GregorianCalendar g = new GregorianCalendar(1970, 0, 1, hh, mm, ss);
		return g.getTime();
	}

	/**
	 * For "2010-03-17 14:05:09.123", the separators at indexes 4, 7, 10, 13, 16 and 19 are
	 * skipped, and the milliseconds are set separately because the six-argument constructor has no
	 * millisecond field.
	 */
	public static Date stringToDateTimeNL(String value) {
		// Uit de string wordt achtereenvolgens de datum gehaald (yyyy-MM-dd) gevolgd door de tijd (HH:mm:ss.SSS)
		// aanname: het zijn geheeltallige waarden
		// !!! datum komt eerst daarna tijd
		if (value.length() != 23) return null;
		int yy = Integer.parseInt(value.substring(0, 4));
		int month = Integer.parseInt(value.substring(5, 7));
		int dd = Integer.parseInt(value.substring(8, 10));
		int hh = Integer.parseInt(value.substring(11, 13));
		int mm = Integer.parseInt(value.substring(14, 16));
		int ss = Integer.parseInt(value.substring(17, 19));
		int millis = Integer.parseInt(value.substring(20, 23));
		GregorianCalendar g = new GregorianCalendar(yy, month - 1, dd, hh, mm, ss);
		g.set(Calendar.MILLISECOND, millis);
		return g.getTime();
	}

	/**
	 * Reads the same fields as stringToDateNL but in yyyy-MM-dd order, e.g. "2010-03-17".
	 */
	public static Date stringToDateUSA(String value) {
		if (value.length() != 10) return null;
		int day = Integer.parseInt(value.substring(8, 10));
		int month = Integer.parseInt(value.substring(5, 7));
		int year = Integer.parseInt(value.substring(0, 4));
		GregorianCalendar g = new GregorianCalendar(year, month - 1, day);
		return g.getTime();
	}

	/**
	 * Each now method builds a new SimpleDateFormat on every call and formats the current local
	 * time: now gives HH:mm:ss, now2 the compact yyyyMMddHHmmss, and now_withdate dd-MM-yyyy
	 * HH:mm:ss.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(cal.getTime());
	}
	
	public static String now2() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(cal.getTime());
	}

	public static String now_withdate() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");  
		return sdf.format(cal.getTime());
	}

	/**
	 * SWT DateTime reports a zero-based month, so 1 is added here and encodeDate subtracts it
	 * again.
	 */
	public static Date getWidgetDate(DateTime d) {
		int day = d.getDay();
		int month = d.getMonth() + 1;
		int year = d.getYear();
		int hours = d.getHours();
		int minutes = d.getMinutes();
		int seconds = d.getSeconds();
		return encodeDate(day, month, year, hours, minutes, seconds);
	}

	/**
	 * A null date gives an empty string instead of an exception, and the pattern is compiled on
	 * each call.
	 */
	public static String formatDate3(Date d, String pattern) {
		if (d == null)
		{
			String s = "";
			return s;
		}
		// pattern bijvoorbeeld: "yyyy-MM-dd HH:mm:ss.SSS"
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(d);
	}

	/**
	 * Both time formatters use the default locale's SHORT or MEDIUM style, so the exact text
	 * depends on the locale.
	 */
	public static String formatTime (Date d) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
	}

	public static String formatTimeHMS (Date d) {
		return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(d);
	}

	/**
	 * Treats val as epoch milliseconds and returns the instant 3,600,000 ms, or one hour, earlier.
	 */
	public static Date convertLongToTime(long val)  {
		return new Date(val - (	60*60*1000 )); // aftrekken van een 1 uur
	}

	
    public static Integer getYear(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		return cal.get(Calendar.YEAR);
		
    }
    
    /**
     * Calendar.MONTH is zero-based, so a March date gives 2; callers that need the calendar month
     * add 1, as isVeteraan does.
     */
    public static Integer getMonth(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		return cal.get(Calendar.MONTH);
    }
    
    public static Integer getDay(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		return cal.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * Gives the hour in 24-hour form, from 0 to 23.
     */
    public static Integer getHours(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		return cal.get(Calendar.HOUR_OF_DAY);
    }

    public static Integer getMinutes(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		return cal.get(Calendar.MINUTE);
    }

	/**
	 * Gives today's date at 00:00:00 local time; the month is made one-based for encodeDate, which
	 * makes it zero-based again.
	 */
	public static Date currentDate() {
		GregorianCalendar g = new GregorianCalendar();
		int year = g.get(Calendar.YEAR);
		int month = g.get(Calendar.MONTH) + 1;
		int day = g.get(Calendar.DATE);
		return encodeDate(day, month, year, 0, 0, 0);
	}

	/**
	 * Gives today as yyyy-MM-dd with a zero-padded month and day, e.g. 2010-03-07.
	 */
	public static String today() {
	   	GregorianCalendar g = new GregorianCalendar();
	   	int year = g.get(Calendar.YEAR);
	   	int month = g.get(Calendar.MONTH) + 1;
	   	int day = g.get(Calendar.DATE);
	   	String today;

	   	today = String.valueOf(year) + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
	   	return today;
	}
	
	/** Gives back date of the day after current date */
	public static Date tomorrowDate() {
		Date now = currentDate();
	  	Calendar c;
	  	    	
	  	c = new GregorianCalendar();
	  	c.setTime(now);
	  	// Adding one DATE to today's midnight gives tomorrow's midnight, rolling into the next
	  	// month or year when needed.
	  	c.add(Calendar.DATE,1);
		return c.getTime();
	}

	
	public static Date currentTime() {
	    return Calendar.getInstance().getTime();
	}

	/**
	 * Takes a one-based month mm; the result has whole seconds and zero milliseconds.
	 */
	public static Date encodeDate(int dd, int mm, int yyyy, int hh, int min, int ss) {
		GregorianCalendar g = new GregorianCalendar(yyyy, mm - 1, dd, hh, min, ss);
		return g.getTime();
	}

	/*
	 * sqlDateToUtilDate
	 * @param date SQL date
	 * @return equivalent utility date
	 */
	public static Date sqlDateToUtilDate (Date date) {
		if (date == null)
			return null;

		// Copies the millisecond value into a new plain java.util.Date, so a java.sql.Date that is
		// passed in comes back as its superclass type.
		return new Date(date.getTime());
	}

	/*
	 * UtilDateToSqlDate
	 * @param date utility date
	 * @return equivalent SQL date
	 */
	public static java.sql.Date UtilDateToSqlDate (Date date) {
		return date == null ? null : new java.sql.Date(date.getTime());
	}

	public static Time UtilDateToSqlTime (Date date) {
		return new Time(date.getTime());
	}

	public static Timestamp UtilDateToSqlTimestamp (Date date) {
		return new Timestamp(date.getTime());
	}
	
	public static GregorianCalendar dateToGregorianCalendar (Date date) {
		GregorianCalendar result = new GregorianCalendar();
		result.setTimeInMillis(date.getTime());
		
		return result;
	}
	
	/**
	 * Counts whole years by stepping the birth date one year at a time until it is after
	 * peildat. A peildat 2 years and 1 day after gebdat gives 2. A peildat before gebdat
	 * gives -1, and a null gebdat gives 0.
	 */
	public static int getLeeftijdOpPeildatum(Date gebdat, Date peildat) {
		if (gebdat == null)
			return 0;

		Calendar geboortedatum = Calendar.getInstance();
		geboortedatum.clear();
		geboortedatum.setTime(gebdat);

		Calendar peildatum = Calendar.getInstance();
		peildatum.clear();
		peildatum.setTime(peildat);

		int elapsedYear = -1;

		// An equal date is not before the birth date, so the birthday itself counts: someone born
		// 2000-05-10 has age 10 on a peildat of 2010-05-10.
		while (!peildatum.before( geboortedatum )) {
			geboortedatum.add(Calendar.YEAR, 1);
			elapsedYear++;
		}

		return elapsedYear;
	}
	
	/**
	 * Null or empty counts as valid. Otherwise the text must be eight characters of HH:mm:ss
	 * digits: a wrong length gives null, and non-digits throw an exception that is caught. Values
	 * such as 25:00:00 still pass because the calendar rolls them over.
	 */
	public static boolean isValidTimeOrNull(String time) {
		if (time == null || time.length() == 0)
			return true;
		
		try {
			Date result = stringToTimeNL(time);
			
			if (result != null)
				return true;
			else
				return  false;
		}
		catch (Exception e) {
				return false;
		}	
		
		
	}

	/**
	 * Compares the birth year against the year of the selected run's peildatum minus
	 * veteranenLeeftijd: a birth before September of that threshold year, or in any earlier year,
	 * gives true. With a reference year of 2024 and an age of 45 the threshold is 1979, so August
	 * 1979 and any date in 1978 give true, while September 1979 gives false.
	 */
	public static boolean isVeteraan(Date gebdat, int veteranenLeeftijd) 
	{
		// Als er geen geboortedatum "aangeleverd" is, dan geven we terug niets, dus false.
		if (gebdat == null) return false;

		boolean res = false;	
		Date peildatum = TModel.getinstance().getSelRun().getPeilDatum();
		int refjaar = DateFunctions.getYear(peildatum);
		
		int jaar = refjaar;
		int maand = 1;			

		jaar = DateFunctions.getYear(gebdat);
		maand = DateFunctions.getMonth(gebdat) + 1;
			
		if (jaar == refjaar - veteranenLeeftijd) 
		{
			if (maand < 9)  // < september
				res = true;
		} 
		else if (jaar < refjaar - veteranenLeeftijd ) 
			{
				res = true;
			}

		return res;
	}

	/**
	 * Prepends "0" until the length reaches max, so "7" with max 3 gives "007"; input that is
	 * already max characters or longer comes back unchanged, and an empty string gives null.
	 */
	public static String addTrailingZeros(String input, int max) {
		if (input.length() != 0 ) {

			int diff = max - input.length();
			for (int k = 0; k < diff; k++) {
				input = "0" + input;
			}

			return input;
		}
		return null;
	}

	/**
	 * Calendar.add carries across minute, hour and day boundaries, so 00:00:00 becomes 23:59:59 on
	 * the previous day.
	 */
	public static Date timeMinusOneSec(Date value) {
		// convert date to calendar
		Calendar cal = Calendar.getInstance();
		cal.setTime(value);

		// MINUS 1 sec
		cal.add(Calendar.SECOND, -1);
		return cal.getTime();
	}
	
}
