package com.fennoria.soz.web.ui.isc.providers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIIntervalWrapper;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The interval editor's "preSave": the check of the entered start date. */
public class IscUIIntervalProviderTest {

    private static String day(int daysFromToday) {
        return DateTimeUtils.intervalDateFormat().format(DateTimeUtils.add(new Date(), Calendar.DAY_OF_YEAR, daysFromToday));
    }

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
        assertTrue(preSave(provider, "repeatUnit", "0", "startDate", day(-2), "endDate", day(7)).containsKey("ajaxResponse"));
    }
}
