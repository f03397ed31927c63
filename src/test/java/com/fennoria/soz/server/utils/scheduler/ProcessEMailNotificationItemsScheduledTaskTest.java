package com.fennoria.soz.server.utils.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.server.controller.upperlevel.LoginPasswordRulesTest;
import com.fennoria.soz.web.AppSession;
import com.icegreen.greenmail.util.GreenMail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scheduled task that mails the pending SOZ_NOTIFICATIONITEM rows, run once per check on the application
 * started for the test, with its mail going to a GreenMail SMTP server on localhost:3025 (the settings' mail.*).
 */
public class ProcessEMailNotificationItemsScheduledTaskTest {

    private static GreenMail greenMail;
    private static int nextId = 1090200;

    @BeforeAll
    public static void startSmtpAndStopTheTimer() throws Exception {
        greenMail = LoginPasswordRulesTest.startSmtp();
        // the test runs the task itself: no timer runs between the checks; pending items of other tests do not
        // use up the mail limit of a run
        ProcessEMailNotificationItemsScheduledTask.initialize(null).stop();
        System.setProperty("sopka_send.mail.limit", "1000");
        while (ProcessEMailNotificationItemsScheduledTask.isCurrentlyRunning()) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    public static void stopSmtp() {
        System.clearProperty("sopka_notification.send.time");
        System.setProperty("sopka_notification.send", "true");
        System.setProperty("sopka_send.mail.limit", "9");
        ProcessEMailNotificationItemsScheduledTask.initialize(null).start();
        greenMail.stop();
    }

    /** One run of the task, as its timer runs it: on a thread of the web application. */
    static void runTask() throws Exception {
        AppSession.runTimerTask(ProcessEMailNotificationItemsScheduledTask.class);
    }

    /** A pending e-mail notification for a user, sent by the administrator; returns its id. */
    static String pendingItem(String deliveryUserId, int deliveryScheduleType, String description) throws Exception {
        String id = String.valueOf(nextId++);
        AppSession.update("insert into UC_OBJECT (OBJECTID, CLASSID, CREATEDATE, UPDATEDATE, CHANGECOUNTER) values (?, '103', now(), now(), 0)", id);
        AppSession.update("insert into SOZ_NOTIFICATIONITEM (OBJECTID, NOTIFICATIONTYPEID, USERID, DESCRIPTION, EVENTDATE, DELIVERYUSERID, DELIVERYTYPE, DELIVERYSCHEDULETYPE, ISSENT, ISMESSAGESENT)"
                + " values (?, '1090003', '1510', ?, now(), ?, 0, ?, false, false)", id, description, deliveryUserId, deliveryScheduleType);
        return id;
    }

    static boolean isSent(String id) throws Exception {
        try (Connection connection = AppSession.db(); PreparedStatement statement = connection.prepareStatement("select ISSENT, SENDDATE from SOZ_NOTIFICATIONITEM where OBJECTID = ?")) {
            statement.setString(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                assertEquals(resultSet.getBoolean(1), resultSet.getTimestamp(2) != null);
                return resultSet.getBoolean(1);
            }
        }
    }

    /** Bodies of the mails received for the address whose body mentions the marker. */
    static List<String> mails(String to, String marker) throws Exception {
        List<String> bodies = new ArrayList<>();
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            String body = (String) message.getContent();
            if (message.getAllRecipients()[0].toString().equals(to) && body.contains(marker)) {
                bodies.add(message.getSubject() + "\n" + body);
            }
        }
        return bodies;
    }

    @Test
    public void immediateItemsAreMailedAndMarkedSent() throws Exception {
        System.setProperty("sopka_notification.send.time", "23:59");
        String first = pendingItem("1511", 10, "T-now-1 задание готово");
        String second = pendingItem("1511", 10, "T-now-2 задание готово");
        runTask();
        assertTrue(isSent(first));
        assertTrue(isSent(second));
        // the two items of one user go in one message, to the user's address
        List<String> mails = mails("user1@localhost", "T-now-");
        assertEquals(1, mails.size(), mails.toString());
        String mail = mails.get(0);
        assertTrue(mail.startsWith("КЦ СОПКА: сервис уведомлений: "), mail);
        assertTrue(mail.contains("T-now-1") && mail.contains("T-now-2") && mail.contains("Пользователь: Админов Алексей Петрович"), mail);
    }

    @Test
    public void dailyAndWeeklyItemsWaitForTheirTime() throws Exception {
        System.setProperty("sopka_notification.send.time", "23:59");
        String daily = pendingItem("1511", 20, "T-daily-1");
        String weekly = pendingItem("1511", 30, "T-weekly-1");
        runTask();
        // before the sending time of the day only immediate items go
        assertEquals(false, isSent(daily));
        assertEquals(false, isSent(weekly));

        System.setProperty("sopka_notification.send.time", "00:00");
        runTask();
        assertTrue(isSent(daily));
        assertTrue(mails("user1@localhost", "T-daily-1").get(0).startsWith("КЦ СОПКА: сервис ежедневных уведомлений: "));
        // weekly items go from friday to sunday
        int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean weekEnd = weekDay == Calendar.FRIDAY || weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY;
        assertEquals(weekEnd, isSent(weekly));
        assertEquals(weekEnd ? 1 : 0, mails("user1@localhost", "T-weekly-1").size());

        // a daily item of a user who has had the daily mail today waits for the next day
        String laterDaily = pendingItem("1511", 20, "T-daily-2");
        runTask();
        assertEquals(false, isSent(laterDaily));
        assertEquals(0, mails("user1@localhost", "T-daily-2").size());
    }

    @Test
    public void itemsOfAUserWithoutAddressAreMarkedSentWithoutMail() throws Exception {
        System.setProperty("sopka_notification.send.time", "23:59");
        int before = greenMail.getReceivedMessages().length;
        String item = pendingItem("999999", 10, "T-nobody");
        runTask();
        assertTrue(isSent(item));
        assertEquals(before, greenMail.getReceivedMessages().length);
    }

    @Test
    public void nothingIsSentWhileSendingIsOff() throws Exception {
        System.setProperty("sopka_notification.send", "false");
        try {
            String item = pendingItem("1511", 10, "T-off");
            runTask();
            assertEquals(false, isSent(item));
            System.setProperty("sopka_notification.send", "true");
            runTask();
            assertTrue(isSent(item));
        } finally {
            System.setProperty("sopka_notification.send", "true");
        }
    }
}
