/*
 * Checks that the shared Constants.dateTimeFormatter stays correct while four threads format and
 * parse through it at the same time. A private formatter in each thread serves as the reference,
 * and each mismatch or exception is added to one counter that must end at zero.
 */
package com.fennoria.lib.ucatalog.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class ConstantsTest {

    @Test
    public void sharedFormattersGiveTheRightDatesToThreadsUsingThemAtOnce() throws Exception {
        final AtomicInteger wrong = new AtomicInteger();
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            // The threads start 10950, 14600, 18250 and 21900 days after the epoch. 20000 steps of
            // 3601 s cover about 834 days, so the spans never overlap.
            final long start = 86400000L * 365 * (30 + 10 * t);
            threads.add(new Thread(new Runnable() {
                public void run() {
                    SimpleDateFormat own = new SimpleDateFormat(Constants.DATETIME_FORMAT);
                    for (int i = 0; i < 20000; i++) {
                        Date date = new Date(start + 3601000L * i);
                        try {
                            String text = Constants.dateTimeFormatter.format(date);
                            if (!text.equals(own.format(date)) || !Constants.dateTimeFormatter.parse(text).equals(date)) {
                                wrong.incrementAndGet();
                            }
                        } catch (Exception exc) {
                            // An uncaught exception in a worker thread would not fail the test, so
                            // it is counted instead.
                            wrong.incrementAndGet();
                        }
                    }
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        // Joining every thread first makes all increments visible before the assertion.
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }
}
