/*
 * Checks that the application starts the system-indicator tracker and that the tracker keeps
 * appending CPU load readings, each a fraction between 0 and 1, to the shared indicator history.
 */
package com.fennoria.soz.server.utils.scheduler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.common.utils.SystemIndicators;
import com.fennoria.soz.web.AppSession;

import java.util.List;

import org.junit.jupiter.api.Test;

public class SystemIndicatorsTrackerScheduledTaskTest {

    /**
     * Counts only the non-null entries, so slots the history holds without a reading do not count
     * as recorded.
     */
    private static long recorded(List<String> history) {
        return history.stream().filter(value -> value != null).count();
    }

    @Test
    public void theApplicationStartsTheTrackerThatRecordsIndicatorsEveryPeriod() throws Exception {
        AppSession.baseUrl();
        assertTrue(SystemIndicatorsTrackerScheduledTask.isRunning());
        // the live history of the CPU load; only the tracker records into it while the test waits
        List<String> cpuLoads = SystemIndicators.getSystemIndicators().getSystemIndicatorHistoryValues().get("SystemCpuLoad");
        long before = recorded(cpuLoads);
        // 9.5 seconds are waited so that at least one tracker period passes and adds a reading.
        Thread.sleep(9500);
        assertTrue(recorded(cpuLoads) > before, cpuLoads.toString());
        String last = cpuLoads.get(cpuLoads.size() - 1);
        assertTrue(Double.parseDouble(last) >= 0 && Double.parseDouble(last) <= 1, last);
    }
}
