/*
 * Checks the weekly interval wrapper's first- and last-working-day rules through
 * checkDateIsSuitable, and that each check leaves the caller's calendar on the date it was given.
 * Each date is a fresh US-locale calendar, compared by getTime with a second calendar built for
 * the same day.
 */
package com.fennoria.lib.ucatalog.server.persistence.extra.interval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Weekly rules on a calendar whose weeks begin on Sunday: checking a day must not move the scan. */
public class UcExtIntervalWrapperWeeklyTest {

    private static Calendar day(int year, int month, int dayOfMonth) {
        Calendar calendar = new GregorianCalendar(Locale.US);
        // Clearing first zeroes the time fields, so two calendars for the same day have equal
        // getTime values.
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        return calendar;
    }

    private static UcExtIntervalWrapperWeekly weekly() throws Exception {
        return new UcExtIntervalWrapperWeekly(new UcExtInterval());
    }

    @Test
    public void lastWorkingDayCheckLeavesTheCalendarOnTheCheckedDay() throws Exception {
        UcExtIntervalWrapperWeekly weekly = weekly();
        weekly.setLastWorkingDay(true);
        Calendar friday = day(2030, Calendar.JANUARY, 4);
        assertTrue(weekly.checkDateIsSuitable(friday));
        assertEquals(day(2030, Calendar.JANUARY, 4).getTime(), friday.getTime());
        Calendar thursday = day(2030, Calendar.JANUARY, 3);
        // The Thursday before that Friday is not the last working day of the week.
        assertFalse(weekly.checkDateIsSuitable(thursday));
        assertEquals(day(2030, Calendar.JANUARY, 3).getTime(), thursday.getTime());
    }

    @Test
    public void firstWorkingDayCheckOfAWorkingSundayLeavesTheCalendarOnIt() throws Exception {
        // Sunday 6 January 2041 is made a working day
        System.setProperty(com.fennoria.lib.ucatalog.common.Constants.WEBAPP_NAME + "_yearWorkingDayExceptions_2041", "1_6");
        // The system property was set before the wrapper is built and stays set for the rest of
        // the test run.
        UcExtIntervalWrapperWeekly weekly = weekly();
        weekly.setFirstWorkingDay(true);
        Calendar sunday = day(2041, Calendar.JANUARY, 6);
        assertFalse(weekly.checkDateIsSuitable(sunday));
        assertEquals(day(2041, Calendar.JANUARY, 6).getTime(), sunday.getTime());
    }
}
