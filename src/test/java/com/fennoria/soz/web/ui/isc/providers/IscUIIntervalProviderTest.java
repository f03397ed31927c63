/*
 * Sends preSave requests to the interval editor's provider, each built from alternating name and
 * value strings, and reads the outcome either from the response map or from the interval object
 * the wrapper holds. The first test sends a start date two days in the past twice and expects an
 * "ajaxResponse" entry both times. The second test shows that choosing the day list (weekDayType_2
 * "1") clears the first-working-day flag that weekDayType_2 "3" had set.
 */
package com.fennoria.soz.web.ui.isc.providers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapperWeekly;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIIntervalWrapper;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The interval editor's "preSave": the check of the entered start date and the weekly rules it keeps. */
public class IscUIIntervalProviderTest {

    /**
     * Adds the offset to the current date and formats it the way the interval fields expect, so
     * day(-2) is two days ago and day(7) a week ahead. The tests therefore hold whatever day they
     * run on.
     */
    private static String day(int daysFromToday) {
        return DateTimeUtils.intervalDateFormat().format(DateTimeUtils.add(new Date(), Calendar.DAY_OF_YEAR, daysFromToday));
    }

    /**
     * Reads params in pairs, name then value, so an odd count throws
     * ArrayIndexOutOfBoundsException when it reaches the last name.
     */
    private static SOZResponse preSave(IscUIIntervalProvider provider, String... params) throws Exception {
        SOZRequest request = new SOZRequest();
        request.put("_operationType", "preSave");
        for (int index = 0; index < params.length; index += 2) {
            request.put(params[index], params[index + 1]);
        }
        return provider.performAction(request);
    }

    @Test
    public void aPastStartOfANewIntervalIsRefusedEachTimeItIsSent() throws Exception {
        IscUIIntervalProvider provider = new IscUIIntervalProvider(new UIIntervalWrapper("interval"));
        assertTrue(preSave(provider, "repeatUnit", "0", "startDate", day(-2), "endDate", day(7)).containsKey("ajaxResponse"));
        // Repeats the first call on the same provider, showing that the refusal does not depend on
        // whether an attempt has already been made.
        assertTrue(preSave(provider, "repeatUnit", "0", "startDate", day(-2), "endDate", day(7)).containsKey("ajaxResponse"));
    }

    @Test
    public void aWeeklyIntervalSwitchedToTheDayListKeepsNoWorkingDayRule() throws Exception {
        UIIntervalWrapper wrapper = new UIIntervalWrapper("interval");
        IscUIIntervalProvider provider = new IscUIIntervalProvider(wrapper);
        preSave(provider, "repeatUnit", "2", "startDate", day(7), "frequency_2", "1", "weekDayType_2", "3");
        // Keeps a reference to the weekly object taken after the first preSave; the later
        // assertion reads this same reference, so it fails if the second preSave swaps in a new
        // object instead of updating this one.
        UcExtIntervalWrapperWeekly weekly = (UcExtIntervalWrapperWeekly) wrapper.getData().getIntervalWrapper();
        assertTrue(weekly.getFirstWorkingDay());
        // the day list chosen with no day ticked yet
        preSave(provider, "repeatUnit", "2", "startDate", day(7), "frequency_2", "1", "weekDayType_2", "1", "weekDay_2", "");
        assertFalse(weekly.getFirstWorkingDay());
    }
}
