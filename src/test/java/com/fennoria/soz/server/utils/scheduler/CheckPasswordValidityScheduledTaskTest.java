package com.fennoria.soz.server.utils.scheduler;

import static com.fennoria.soz.web.AppSession.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.server.controller.upperlevel.LoginPasswordRulesTest;
import com.fennoria.soz.web.AppSession;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.jupiter.api.Test;

/**
 * One run of the password validity check, as its timer runs it. Seed users (seed-users.sql), level
 * "низкий" (365 days, warned 7 days ahead): staleuser set 400 days ago, warnuser set 361 days ago.
 */
public class CheckPasswordValidityScheduledTaskTest {

    @Test
    public void expiredPasswordLocksTheAccountAndOneAboutToExpireIsWarnedOnce() throws Exception {
        GreenMail greenMail = LoginPasswordRulesTest.startSmtp();
        try {
            AppSession.runTimerTask(CheckPasswordValidityScheduledTask.class);

            assertEquals("true false", value("select accountlocked || ' ' || passwordexpirenotified from users where login = 'staleuser'"));
            assertEquals("false true", value("select accountlocked || ' ' || passwordexpirenotified from users where login = 'warnuser'"));
            assertEquals("false", value("select accountlocked::text from users where login = 'user1'"));
            String body = LoginPasswordRulesTest.mailTo(greenMail, "warnuser@sec.local");
            assertTrue(body.contains("Срок действия пароля для Вашей учетной записи warnuser истекает через"), body);
            // the administrators get both events
            assertTrue(Integer.parseInt(value("select count(*) from soz_notificationitem where deliveryuserid = '1510'"
                    + " and description like '%нарушение срока смены пароля%staleuser%'")) > 0);
            assertTrue(Integer.parseInt(value("select count(*) from soz_notificationitem where deliveryuserid = '1510'"
                    + " and description like '%warnuser истекает%'")) > 0);

            // the locked account is refused at login
            assertTrue(AppSession.login("staleuser", "Stale1pass").lastPage.contains("id=\"lockUserTimeMin\""));
        } finally {
            greenMail.stop();
        }
    }
}
