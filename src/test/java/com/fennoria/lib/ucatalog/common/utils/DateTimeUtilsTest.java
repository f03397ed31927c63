/*
 * Checks that calculateDaysAmount gives the number of days from the start date to the end date.
 */
package com.fennoria.lib.ucatalog.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

public class DateTimeUtilsTest {

    @Test
    public void daysAmountCountsTheDaysFromTheStartToTheEnd() {
        assertEquals(10, DateTimeUtils.calculateDaysAmount(
                new GregorianCalendar(2026, 2, 1).getTime(), new GregorianCalendar(2026, 2, 11).getTime()));
        // Calendar months count from zero, so this runs from 1 April to 1 May, which is 30 days
        // because April has 30 days.
        assertEquals(30, DateTimeUtils.calculateDaysAmount(
                new GregorianCalendar(2026, 3, 1).getTime(), new GregorianCalendar(2026, 4, 1).getTime()));
    }
}
