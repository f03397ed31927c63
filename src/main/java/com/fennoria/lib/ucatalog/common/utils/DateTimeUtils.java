/*
 * Provides date pattern constants and factories that build a new SimpleDateFormat on each call,
 * moved to a GMT offset from application properties when one is set, plus helpers that read, set,
 * add, floor and ceil date fields in the JVM default zone or in a named zone. A working-day
 * calendar is built lazily per year from three semicolon-separated properties and cached in static
 * maps, which isWorkingDay and isShortDay read under the class lock. The two work-time calculators
 * build on these: calculateExpectedEndDate advances a start instant through working hours until a
 * duration is used up, and calculateHoursAmount sums working time between two instants. Both skip
 * non-working days, move times that fall outside the working window, deduct a one-hour break tied
 * to 13:00–14:00, and end short days one hour early.
 */
package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and is
 * used through its static methods.
 */
public abstract class DateTimeUtils {
	/**
	 * Used only by main, to log a parse failure.
	 */
	private static Logger logger = Logger.getLogger(DateTimeUtils.class);
    
	/**
	 * Patterns used by the factories below and by callers. The JS patterns quote everything except
	 * the date fields, so 1 May 2017 under DATE_JSDATE_FORMAT becomes new Date(2017, (05 - 1),
	 * 01), and the month is reduced by one inside the emitted text. JSON_DATETIME_FORMAT uses a
	 * 12-hour clock with an am/pm marker. DATETIME_INPUT_FORMAT_WO_SEC and
	 * DATE_INPUT_FORMAT_WITH_HOUR_MIN hold the same pattern.
	 */
	public static final String DATE_INPUT_FORMAT = "dd.MM.yyyy",
			DATE_INPUT_FORMAT_WITH_HOUR = "dd.MM.yyyy HH",
			DATE_INPUT_FORMAT_WITH_HOUR_MIN = "dd.MM.yyyy HH:mm",
			DATETIME_INPUT_FORMAT_WO_SEC = "dd.MM.yyyy HH:mm",
			DATETIME_INPUT_FORMAT_GMT_WO_SEC_ISC="yyyy-MM-dd'T'HH:mm:ss",
			DATE_INPUT_FORMAT_ISC = "yyyy-MM-dd",
			DATE_FORMAT = "dd MMMMM yyyy",
			DATETIME_FORMAT = "dd.MM.yyyy HH:mm:ss",
			DATETIME_FORMAT_JSON = "yyyy-MM-dd HH:mm:ss",
			DATETIME_PROTOCOL_FORMAT = "dd/MM/yyyy HH:mm:ss",
			DATETIME_FORMAT_FILE_SUFFIX = "yyyyMMdd_HH_mm_ss",
			DATETIME_FORMAT_MONTHWORD = "dd MMMMM yyyy HH:mm:ss",
			DATETIME_FORMAT_DISPLAY = "dd MMMMM yyyy HH:mm",
			TIME_FORMAT = "HH:mm:ss",
			TIME_FORMAT_WO_SEC = "HH:mm",
			MONTH_FORMAT = "MMMMM",
			MONTH_SHORTFORMAT = "MMM",
			DB_DATE_FORMAT = "yyyyMMdd",
			INTERVAL_DATE_FORMAT = "dd.MM.yyyy",
			DATETIME_JSDATE_FORMAT = "'new Date('yyyy', ('MM' - 1), 'dd', 'HH', 'mm', 'ss')'",
			DATE_JSDATE_FORMAT = "'new Date('yyyy', ('MM' - 1), 'dd')'",
			YEAR_WEEK_FORMAT = "yyyy-ww",
			INCIDENT_ATTACHMENT_DATETIME_FORMAT = "dd.MM.yyyy HH:mm:ss",
			JSON_DATETIME_FORMAT = "MMM dd, yyyy hh:mm:ss aa";
	
	/**
	 * Each factory below returns a new instance on every call, so no instance is shared between
	 * callers. When soz_settings.timeZoneShift is set, its value is appended to "GMT+", so a value
	 * of 3 gives zone GMT+3; when it is not set, the JVM default zone applies. The property is
	 * read twice: once for the check and once for the value.
	 */
	public static SimpleDateFormat intervalDateFormat() {
		SimpleDateFormat intervalDateFormat = new SimpleDateFormat(INTERVAL_DATE_FORMAT);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			intervalDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return intervalDateFormat;
	}
	
	public static SimpleDateFormat dateTimeFormat() {
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATETIME_FORMAT, new Locale("RU"));
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateTimeFormat;
	}
	
	public static SimpleDateFormat dateTimeFormatJson() {
		// Gives the same fields as dateTimeFormat in year-first order with hyphens, e.g.
		// 2017-05-01 09:05:00.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATETIME_FORMAT_JSON, new Locale("RU"));
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateTimeFormat;
	}
	
	public static SimpleDateFormat jsonDateTimeFormat() {
		// The Russian locale decides the text of the month abbreviation produced by MMM and of the
		// am/pm marker produced by aa.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(JSON_DATETIME_FORMAT, new Locale("RU"));
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateTimeFormat;
	}	
	
	public static SimpleDateFormat dbDateFormat() {
		// Eight digits with no separators, e.g. 20170501; main parses with this format.
		SimpleDateFormat dbDateFormat = new SimpleDateFormat(DB_DATE_FORMAT);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dbDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		
		return dbDateFormat;
	}
	
	public static SimpleDateFormat dateInputFormat() {
		// A date parsed with this pattern gets midnight of the shift zone, or of the default zone
		// when the property is absent.
		SimpleDateFormat dateInputFormat = new SimpleDateFormat(DATE_INPUT_FORMAT);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateInputFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateInputFormat;
	}

	public static SimpleDateFormat dateTimeInputFormatWoSec() {
		// Parsing with this pattern leaves seconds and milliseconds at zero.
		SimpleDateFormat dateTimeInputFormatWoSec = new SimpleDateFormat(DATETIME_INPUT_FORMAT_WO_SEC);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateTimeInputFormatWoSec.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateTimeInputFormatWoSec;
	}
	
	public static SimpleDateFormat dateTimeInputFormatGMTWoSecIsc() {
		// The zone here is set only from the shift property, as in the other factories, so without
		// that property the default zone applies despite GMT in the method name.
		SimpleDateFormat dateTimeInputFormatGMTWoSecIsc = new SimpleDateFormat(DATETIME_INPUT_FORMAT_GMT_WO_SEC_ISC);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateTimeInputFormatGMTWoSecIsc.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateTimeInputFormatGMTWoSecIsc;
	}
	
	public static SimpleDateFormat dateInputFormatIsc() {
		SimpleDateFormat dateInputFormatIsc = new SimpleDateFormat(DATE_INPUT_FORMAT_ISC);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateInputFormatIsc.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateInputFormatIsc;
	}
	
	public static SimpleDateFormat dateTimeInputFormat() {
		SimpleDateFormat dateTimeInputFormat = new SimpleDateFormat(DATETIME_FORMAT);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateTimeInputFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateTimeInputFormat;
	}
	
	public static SimpleDateFormat dateTimeFileSuffixFormat(){
	    // Produces a value such as 20170501_09_05_00.
	    SimpleDateFormat dateTimeFileSuffixFormat = new SimpleDateFormat(DATETIME_FORMAT_FILE_SUFFIX);
        if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
        	dateTimeFileSuffixFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
        }
        return dateTimeFileSuffixFormat;
	}
	
	public static SimpleDateFormat dateTimeMonthWordFormat() {
		SimpleDateFormat dateTimeMonthWordFormat = new SimpleDateFormat(DATETIME_FORMAT_MONTHWORD);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateTimeMonthWordFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateTimeMonthWordFormat;
	}
	
	public static SimpleDateFormat timeInputFormat() {
		SimpleDateFormat timeInputFormat = new SimpleDateFormat(TIME_FORMAT);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			timeInputFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return timeInputFormat;
	}

	public static SimpleDateFormat timeInputFormatWoSec() {
		SimpleDateFormat timeInputFormatWoSec = new SimpleDateFormat(TIME_FORMAT_WO_SEC);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			timeInputFormatWoSec.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return timeInputFormatWoSec;
	}
	
	public static SimpleDateFormat dateTimeDisplayFormat() {
		SimpleDateFormat dateTimeDisplayFormat = new SimpleDateFormat(DATETIME_FORMAT_DISPLAY);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateTimeDisplayFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateTimeDisplayFormat;
	}
	
	public static SimpleDateFormat dateFormat() {
		// MMMMM gives the full month name in Russian, because the formatter is built with the
		// Russian locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, new Locale("RU"));
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return dateFormat;
	}
	
	public static SimpleDateFormat monthFormat() {
		SimpleDateFormat monthFormat = new SimpleDateFormat(MONTH_FORMAT, new Locale("RU"));
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			monthFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return monthFormat;
	}
	
	public static SimpleDateFormat monthShortFormat() {
		SimpleDateFormat monthShortFormat = new SimpleDateFormat(MONTH_SHORTFORMAT, new Locale("RU"));
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			monthShortFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return monthShortFormat;
	}
	
	public static SimpleDateFormat yearWeekFormat() {
		// ww follows the week rules of the default locale, since no locale is passed; yyyy is the
		// calendar year of the date, not a week-based year.
		SimpleDateFormat yearWeekFormat = new SimpleDateFormat(YEAR_WEEK_FORMAT);
		if (ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift") != null) {
			yearWeekFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
		}
		return yearWeekFormat;
	}
	
	/**
	 * Works in the JVM default zone and gives local midnight of the same day, e.g. 15:42:10.500
	 * becomes 00:00:00.000. Unlike floorHourMinSec, it does not check for a null date.
	 */
	public static Date clearHH_MM_SS(Date date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * Changes the given calendar in its own zone and returns nothing.
	 */
	public static void clearHH_MM_SS(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Calendar.add carries overflow into larger fields, so adding 1 to DAY_OF_MONTH on 31 January
	 * gives 1 February; this overload uses the JVM default zone.
	 */
	public static Date add(Date date, int field, int value) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(field, value);
        return calendar.getTime();
    }	
	
	/**
	 * Field arithmetic is done in the named zone, so adding a day keeps the same wall time there.
	 * A zone ID that TimeZone does not recognise resolves to GMT.
	 */
	public static Date add(Date date, int field, int value, String timeZone) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        calendar.setTime(date);
        calendar.add(field, value);
        
        return calendar.getTime();
    }

	/**
	 * Calendar is lenient by default, so an out-of-range value rolls into the next field, e.g.
	 * HOUR_OF_DAY 24 becomes 00:00 of the next day.
	 */
	public static Date set(Date date, int field, int value) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(field, value);
        return calendar.getTime();
    }
	
	public static Date set(Date date, int field, int value, String timeZone) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        calendar.setTime(date);
        calendar.set(field, value);
        
        return calendar.getTime();
    }	
	
	/**
	 * Reads the field in the JVM default zone; MONTH comes back zero-based, as in Calendar.
	 */
	public static int get(Date date, int field) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar.get(field);
    }
	
	/**
	 * The work-time calculators use this to read HOUR_OF_DAY in the caller's zone.
	 */
	public static int get(Date date, int field, String timeZone) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        calendar.setTime(date);
        
        return calendar.get(field);
    }
	
	/**
	 * Builds the calendar in the JVM default zone, so the lookup uses the default-zone date, which
	 * can differ from the date in the zone passed to the calculators.
	 */
	public static boolean isWorkingDay(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return isWorkingDay(calendar);
	}
	
	public static boolean isShortDay(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return isShortDay(calendar);
	}
	
	/**
	 * Per-year sets of day keys in the form month_day, with the month one-based and neither part
	 * zero-padded, e.g. 5_1 for 1 May. loadYearDaysExceptions fills all three maps together, and
	 * they are read or written only inside the synchronized methods of this class.
	 */
	private static Map<Integer, Set<String>> nonWorkingDayExceptions = new HashMap<Integer, Set<String>>(), 
												workingDayExceptions = new HashMap<Integer, Set<String>>(),
												shortDays = new HashMap<Integer, Set<String>>();
	
	/**
	 * A year being present in nonWorkingDayExceptions stands for all three maps being loaded,
	 * which holds because loadYearDaysExceptions puts a set into each map. A Monday to Friday
	 * counts as working unless it is listed as non-working. A key in the working exceptions makes
	 * any day working, e.g. a Saturday listed as 4_28 in that year's property.
	 */
	public static synchronized boolean isWorkingDay(Calendar date) {
		int year = date.get(Calendar.YEAR);
		if (!nonWorkingDayExceptions.containsKey(year)){
			loadYearDaysExceptions(year);
		}

		return 
				(date.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.SUNDAY 
					&& date.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.SATURDAY 
					&& !nonWorkingDayExceptions.get(year).contains(""+(date.get(Calendar.MONTH) + 1)+"_"+date.get(Calendar.DAY_OF_MONTH)))
				|| workingDayExceptions.get(year).contains(""+(date.get(Calendar.MONTH) + 1)+"_"+date.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * A short day is one listed in the shortDays property for its year, and the calculators take
	 * one hour off the end of such a day. Being short does not by itself make a day working.
	 */
	public static synchronized boolean isShortDay(Calendar date) {
		int year = date.get(Calendar.YEAR);
		if (!shortDays.containsKey(year)){
			loadYearDaysExceptions(year);
		}

		return shortDays.get(year).contains(""+(date.get(Calendar.MONTH) + 1)+"_"+date.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Null comes back as null; any other date becomes default-zone midnight of the same day.
	 */
	public static Date floorHourMinSec(Date sourceDate) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(sourceDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
	}
	
	/**
	 * Midnight is taken in the named zone, so for the same instant the result can fall on a
	 * different day than in the one-argument form.
	 */
	public static Date floorHourMinSec(Date sourceDate, String timeZone) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
		calendar.setTime(sourceDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
	}
	
	/**
	 * Gives the last millisecond of the day, 23:59:59.999, in the default zone, usable as an
	 * inclusive upper bound.
	 */
	public static Date ceilHourMinSec(Date sourceDate) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(sourceDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		
		return calendar.getTime();
	}
	
	public static Date ceilHourMinSec(Date sourceDate, String timeZone) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
		calendar.setTime(sourceDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		
		return calendar.getTime();
	}
	
	/**
	 * Truncates to the start of the hour, e.g. 10:47:12.300 becomes 10:00:00.000.
	 */
	public static Date floorMinSec(Date sourceDate) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(sourceDate);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
	}
	
	/**
	 * Using the named zone matters for zones whose offset is not a whole number of hours, where
	 * hour boundaries fall differently.
	 */
	public static Date floorMinSec(Date sourceDate, String timeZone) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
		calendar.setTime(sourceDate);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
	}
	
	/**
	 * Gives the last millisecond of the same hour, e.g. 10:47 becomes 10:59:59.999.
	 */
	public static Date ceilMinSec(Date sourceDate) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(sourceDate);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		
		return calendar.getTime();
	}
	
	public static Date ceilMinSec(Date sourceDate, String timeZone) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
		calendar.setTime(sourceDate);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		
		return calendar.getTime();
	}
	
	public static Date floorSec(Date sourceDate) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(sourceDate);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
	}
	
	/**
	 * The calculators use this to drop milliseconds from their inputs, so sums and differences are
	 * whole seconds.
	 */
	public static Date floorMilliSec(Date sourceDate) {
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(sourceDate);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
	}
	
	public static Date ceilSec(Date sourceDate){
		if (sourceDate == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(sourceDate);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		
		return calendar.getTime();
	}
	
	/**
	 * Converts whole hours to milliseconds, e.g. 8 hours gives 28,800,000. The first two
	 * multiplications are done in int before 1000L widens the result, so the hour count times 3600
	 * must stay within int range.
	 */
	public static Date calculateExpectedEndDate(Date startDate, int amountOfHours, int startWorkingHour, int endWorkingHour, int breakHours, String timeZone) {
		startDate = floorMilliSec(startDate);
		
		long leftAmountOfMillis = amountOfHours * 60 * 60 * 1000L;
		
		return calculateExpectedEndDate(startDate, leftAmountOfMillis, startWorkingHour, endWorkingHour, breakHours, timeZone);
	}
	
	/**
	 * Walks forward one day at a time. Each pass moves startDate to a working moment, measures how
	 * much working time that day has left, and then either uses it up and moves to the next
	 * midnight or places the end inside the day. Hours are read in timeZone, while working-day and
	 * short-day lookups use the default zone. Example with a 9 to 18 window and two hours starting
	 * 09:00 on a working day: the hour is below 13, so the start moves to 10:00; the day has 8
	 * hours left; the end is 12:00; and since 12 is at most 13, an hour is taken back, giving
	 * 11:00.
	 */
	public static Date calculateExpectedEndDate(Date startDate, long leftAmountOfMillis, int startWorkingHour, int endWorkingHour, int breakHours, String timeZone) {
		
		Date endDate = null;
		long amountOfDayWorkingMillis;
		while (endDate == null) {
			//если не рабочий день, то переходим на начало следующего дня
			if (!isWorkingDay(startDate)) {
				// Moves to the next midnight in timeZone; the next pass then raises it to
				// startWorkingHour.
				startDate = add(floorHourMinSec(startDate, timeZone), Calendar.DAY_OF_MONTH, 1, timeZone);
				continue;
			} else {
				//проверка на время в рабочий день начала работы
				
				//начало дня - приходим на начало рабочего дня
				if (get(startDate, Calendar.HOUR_OF_DAY, timeZone) < startWorkingHour) {
					// floorMinSec clears the minutes too, so 07:40 becomes startWorkingHour:00
					// exactly.
					startDate = set(floorMinSec(startDate, timeZone), Calendar.HOUR_OF_DAY, startWorkingHour, timeZone);
				
				//конец дня - с утра начнем
				} else if (get(startDate, Calendar.HOUR_OF_DAY, timeZone) >= endWorkingHour) {
					// A start at or after endWorkingHour has no working time left that day.
					startDate = add(floorHourMinSec(startDate, timeZone), Calendar.DAY_OF_MONTH, 1, timeZone);
					continue;
				}
				
				//проверка на обед
				if (get(startDate, Calendar.HOUR_OF_DAY, timeZone) < 14) {
					
					//если начало до 13 часов, сдвигаем на час обеда
					if (get(startDate, Calendar.HOUR_OF_DAY, timeZone) < 13) {
						// Before 13:00 the break still lies ahead, so its hour is charged in
						// advance by moving the start one hour later; the end-date step below
						// takes it back when the end lands at 13:xx or earlier.
						startDate = add(startDate, Calendar.HOUR_OF_DAY, 1, timeZone);
						
					//иначе сдвигаем на конец обеда (14 часов)
					} else {
						// A start between 13:00 and 13:59 is moved to exactly 14:00 by adding the
						// gap in milliseconds, e.g. 13:30 gets 1,800,000 ms added.
						startDate = add(startDate, Calendar.MILLISECOND, (int) (set(floorMinSec(startDate, timeZone), Calendar.HOUR_OF_DAY, 14, timeZone).getTime() - startDate.getTime()));
					}
				}
				
				//количество оставшихся часов для работы в текущий день
				amountOfDayWorkingMillis = set(floorHourMinSec(startDate, timeZone), Calendar.HOUR_OF_DAY, isShortDay(startDate) ? endWorkingHour - 1 : endWorkingHour, timeZone).getTime() - startDate.getTime();
				
				// amountOfDayWorkingMillis runs from startDate to the day's end hour, one hour
				// earlier on a short day, e.g. 10:00 to 18:00 gives 28,800,000. The test is
				// strictly greater, so a duration that exactly fills the day ends that day instead
				// of rolling over.
				if (leftAmountOfMillis > amountOfDayWorkingMillis) {
					leftAmountOfMillis -= amountOfDayWorkingMillis;
					// The used time is subtracted and the search resumes at the next midnight.
					startDate = add(floorHourMinSec(startDate, timeZone), Calendar.DAY_OF_MONTH, 1, timeZone);
				} else {
					// The cast fits in int because leftAmountOfMillis is at most the time left in
					// one day at this point.
					endDate = add(startDate, Calendar.MILLISECOND, (int) leftAmountOfMillis, timeZone);
					// An end at 13:xx or earlier never reached the break whose hour was added
					// earlier, so that hour is removed again.
					if (get(endDate, Calendar.HOUR_OF_DAY, timeZone) <= 13) {
						endDate = add(endDate, Calendar.HOUR_OF_DAY, -1, timeZone);
					}
					break;
				}
			}
		}
		
		return endDate;
	}
	
	/**
	 * Counts whole 24-hour spans by integer division, which truncates toward zero: 1 May 09:00 to
	 * 2 May 08:00 gives 0, and to 2 May 10:00 gives 1, while an end before the start gives zero or
	 * a negative count. Days of 23 or 25 hours across a daylight-saving change still count by
	 * elapsed milliseconds.
	 */
	public static long calculateDaysAmount(Date startDate, Date endDate) {
		startDate = floorMilliSec(startDate);
		endDate = floorMilliSec(endDate);
		
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(endDate);
        long endDateMillis = calendar.getTimeInMillis();
		calendar.setTime(startDate);
        long startDateMillis = calendar.getTimeInMillis();
        
        return (endDateMillis - startDateMillis)/(1000 * 60 * 60 * 24);
	}
	
	/**
	 * Applies the same start adjustments as calculateExpectedEndDate but adds up working time
	 * instead of using up a budget. Each day before the end's day adds its full remainder; the
	 * end's day adds the span from the adjusted start to the end, with the end held at the day's
	 * end hour. Example with a 9 to 18 window, 10:00 to 15:00 on one working day: the start moves
	 * to 11:00 for the break, the end hour 15 is past 13 so nothing is given back, and the result
	 * is 4.0 hours.
	 */
	public static double calculateHoursAmount(Date startDate, Date endDate, int startWorkingHour, int endWorkingHour, int breakHours, String timeZone) {
		startDate = floorMilliSec(startDate);
		endDate = floorMilliSec(endDate);
		
		// Kept for the fallback after the loop, since startDate is moved forward inside it.
		Date originalStartDate = startDate;
		
		int dayEndWorkingHour;
		long amountOfDayWorkingMillis;
		long amountOfMillis = 0;
		
		// Each pass ends by moving startDate to the next midnight, so once the end's day has been
		// handled, startDate lies after endDate and the loop stops.
		while (!startDate.after(endDate)) {
			//если не рабочий день, то переходим на начало следующего дня
			if (!isWorkingDay(startDate)) {
				startDate = add(floorHourMinSec(startDate, timeZone), Calendar.DAY_OF_MONTH, 1, timeZone);
				continue;
			} else {
				//проверка на время в рабочий день начала работы
				
				//начало дня - приходим на начало рабочего дня
				if (get(startDate, Calendar.HOUR_OF_DAY, timeZone) < startWorkingHour) {
					startDate = set(floorMinSec(startDate, timeZone), Calendar.HOUR_OF_DAY, startWorkingHour, timeZone);
				
				//конец дня - с утра начнем
				} else if (get(startDate, Calendar.HOUR_OF_DAY, timeZone) >= endWorkingHour) {
					startDate = add(floorHourMinSec(startDate, timeZone), Calendar.DAY_OF_MONTH, 1, timeZone);
					continue;
				}
				
				//проверка на обед
				if (get(startDate, Calendar.HOUR_OF_DAY, timeZone) < 14) {
					
					//если начало до 13 часов, сдвигаем на час обеда
					if (get(startDate, Calendar.HOUR_OF_DAY, timeZone) < 13) {
						startDate = add(startDate, Calendar.HOUR_OF_DAY, 1, timeZone);
						
					//иначе сдвигаем на конец обеда (14 часов)
					} else {
						startDate = add(startDate, Calendar.MILLISECOND, (int) (set(floorMinSec(startDate, timeZone), Calendar.HOUR_OF_DAY, 14, timeZone).getTime() - startDate.getTime()));
					}
				}
				
				amountOfDayWorkingMillis = 0;
				// The same-day test uses default-zone midnights, while the remaining hours are
				// measured in timeZone.
				if (floorHourMinSec(startDate).before(floorHourMinSec(endDate))) {
					//количество рабочих часов текущего дня
					amountOfDayWorkingMillis = set(floorHourMinSec(startDate, timeZone), Calendar.HOUR_OF_DAY, isShortDay(startDate) ? endWorkingHour - 1 : endWorkingHour, timeZone).getTime() - startDate.getTime();
				} else {
					//количество рабочих часов оставшееся от текущего дня
					dayEndWorkingHour = endWorkingHour - (isShortDay(endDate) ? 1 : 0);
					// An end later than the day's working end is held to it, e.g. 19:30 on a 9 to
					// 18 day becomes 18:00. The held value stays in endDate for the loop test and
					// for the fallback.
					if (endDate.after(set(floorHourMinSec(endDate, timeZone), Calendar.HOUR_OF_DAY, dayEndWorkingHour, timeZone))) {
						endDate = set(floorHourMinSec(endDate, timeZone), Calendar.HOUR_OF_DAY, dayEndWorkingHour, timeZone);
					}
					
					//проверка на обед
					if (get(endDate, Calendar.HOUR_OF_DAY, timeZone) <= 13) {
						// With the end at 13:xx or earlier, the break hour added to the start is
						// given back, e.g. a start moved from 10:00 to 11:00 with an end of 12:00
						// returns to 10:00 and yields 2 hours.
						startDate = add(startDate, Calendar.HOUR_OF_DAY, -1, timeZone);
					}
					
					// An end earlier than the adjusted start, such as one before the working day
					// begins, adds nothing.
					if (endDate.after(startDate)) {
						amountOfDayWorkingMillis = endDate.getTime() - startDate.getTime();
					}
				}
				
				amountOfMillis += amountOfDayWorkingMillis;
				
				startDate = add(floorHourMinSec(startDate, timeZone), Calendar.DAY_OF_MONTH, 1, timeZone);
			}
		}
        
		// When no working time was found, e.g. both instants fall on one non-working day, the raw
		// elapsed time from the original start to the possibly held end is used instead.
		if (amountOfMillis == 0 && endDate.after(originalStartDate))
			amountOfMillis = endDate.getTime() - originalStartDate.getTime();
		
        // Converts to fractional hours, e.g. 5,400,000 ms gives 1.5.
        return ((double)amountOfMillis)/(1000D * 60D * 60D);
	}
	
	/**
	 * Reads yearNonWorkingDayExceptions_<year>, yearWorkingDayExceptions_<year> and
	 * shortDays_<year>, each a semicolon-separated list. StringTokenizer skips empty entries but
	 * does not trim spaces, so each entry must match the month_day key exactly. Each set is put
	 * into its map before it is filled, so a missing property still caches an empty set and that
	 * year is not read again.
	 */
	private static void loadYearDaysExceptions(int year){
		String yearNonWorkingDayExceptions = ApplicationProperties.getSystemProperty("yearNonWorkingDayExceptions_" + year);
		Set<String> yearNonWorkingDayExceptionsSet = new HashSet<String>();
		nonWorkingDayExceptions.put(year, yearNonWorkingDayExceptionsSet);
		if (yearNonWorkingDayExceptions != null) {
			StringTokenizer yearNonWorkingDayExceptionsTokenizer = new StringTokenizer(yearNonWorkingDayExceptions, ";");
			while (yearNonWorkingDayExceptionsTokenizer.hasMoreTokens()){
				yearNonWorkingDayExceptionsSet.add(yearNonWorkingDayExceptionsTokenizer.nextToken());
			}
		}
		
		String yearWorkingDayExceptions = ApplicationProperties.getSystemProperty("yearWorkingDayExceptions_" + year);
		Set<String> yearWorkingDayExceptionsSet = new HashSet<String>();
		workingDayExceptions.put(year, yearWorkingDayExceptionsSet);
		if (yearWorkingDayExceptions != null) {
			StringTokenizer yearWorkingDayExceptionsTokenizer = new StringTokenizer(yearWorkingDayExceptions, ";");
			while (yearWorkingDayExceptionsTokenizer.hasMoreTokens()){
				yearWorkingDayExceptionsSet.add(yearWorkingDayExceptionsTokenizer.nextToken());
			}
		}
		
		String yearShortDays = ApplicationProperties.getSystemProperty("shortDays_" + year);
		Set<String> shortDaysSet = new HashSet<String>();
		shortDays.put(year, shortDaysSet);
		if (yearShortDays != null) {
			StringTokenizer yearShortDaysTokenizer = new StringTokenizer(yearShortDays, ";");
			while (yearShortDaysTokenizer.hasMoreTokens()){
				shortDaysSet.add(yearShortDaysTokenizer.nextToken());
			}
		}
	}

	/**
	 * Prints the week number, under default-locale rules, of the date parsed from 20170501 with
	 * the db format; a parse failure is logged instead of thrown.
	 */
	public static void main(String[] args) {
		try {
			System.out.println(DateTimeUtils.get(dbDateFormat().parse("20170501"), Calendar.WEEK_OF_YEAR));
		} catch (ParseException e) {
			logger.error("error", e);
		}
	}
}
