/*
 * Drives the running application through AppSession logins and form posts and checks both the
 * pages and the users table. The lock test follows the wrong-password counter down to a lock, and
 * the recovery test counts wrong e-mails before checking that the mailed one-time password
 * replaces the old one. startSmtp starts a GreenMail SMTP server and mailTo polls it for a mail to
 * one address.
 */
package com.fennoria.soz.server.controller.upperlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.fennoria.soz.web.AppSession;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** The login path of the user jobs: /loginError counting wrong passwords, codes 10090 and 10100, /forgotpassword. */
public class LoginPasswordRulesTest {

    private static String userColumn(String login, String column) throws Exception {
        // The column name is joined into the SQL text while the login is bound as a parameter; the
        // result comes back as a string.
        return AppSession.value("select " + column + " from users where login = ?", login);
    }

    /** A local SMTP server on the settings' port (localhost:3025); another run may hold the port a moment. */
    public static GreenMail startSmtp() throws Exception {
        // Its result is discarded; it runs before the SMTP server is started.
        AppSession.baseUrl();
        for (int attempt = 0; ; attempt++) {
            try {
                GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
                greenMail.start();
                return greenMail;
            } catch (RuntimeException exc) {
                // Attempts 0 to 60 give up to 61 starts with a one-second pause after each
                // failure, so about a minute of retries before the last exception is rethrown.
                if (attempt >= 60) {
                    throw exc;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** The body of the first mail to the address, waiting up to 10 s for it. */
    public static String mailTo(GreenMail greenMail, String address) throws Exception {
        for (int wait = 0; wait < 100; wait++) {
            for (MimeMessage mail : greenMail.getReceivedMessages()) {
                // Only the first recipient is compared, with equals, so the address must match in
                // case too.
                if (address.equals(mail.getAllRecipients()[0].toString())) {
                    return (String) mail.getContent();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail to " + address);
    }

    @Test
    public void wrongPasswordsAreCountedThenTheAccountIsLockedForTheLevelsTime() throws Exception {
        // level "высокий": 3 attempts, 60 minutes
        String page = AppSession.login("lockuser", "wrong").lastPage;
        assertTrue(page.contains("Осталось попыток входа: 2."), page);
        // Each wrong password raises the counter by one and lowers the attempts left: 1 stored, 2
        // left.
        assertEquals("1", userColumn("lockuser", "passwordviolationattempts"));
        page = AppSession.login("lockuser", "wrong").lastPage;
        assertTrue(page.contains("Осталось попыток входа: 1."), page);
        page = AppSession.login("lockuser", "wrong").lastPage;
        assertTrue(page.contains("заблокирована на 60 мин"), page);
        // The third miss locks the account: the counter goes back to 0 and a lock end date is
        // stored.
        assertEquals("0", userColumn("lockuser", "passwordviolationattempts"));
        assertNotNull(userColumn("lockuser", "accountlockedtilldate"));

        // the right password now meets code 10090 with the minutes left
        page = AppSession.login("lockuser", "Lock1pass").lastPage;
        // Either 59 or 60 minutes may show, depending on the time passed since the lock; (?s) lets
        // .* cross line breaks in the page.
        assertTrue(page.matches("(?s).*заблокирована на (59|60) мин.*"), page);
    }

    @Test
    public void lockedAccountAndExpiredPasswordReachTheLoginErrorPage() throws Exception {
        // Each case reaches its own marker element on the login error page.
        String page = AppSession.login("lockeduser", "Locked1pass").lastPage;
        assertTrue(page.contains("id=\"lockUserTimeMin\""), page);

        page = AppSession.login("expireduser", "Expire1pass").lastPage;
        assertTrue(page.contains("id=\"passwordExpired\""), page);

        page = AppSession.login("nosuchuser", "x").lastPage;
        assertTrue(page.contains("id=\"wrongLogin\""), page);
    }

    @Test
    public void forgottenPasswordIsReplacedAndMailed() throws Exception {
        GreenMail greenMail = startSmtp();
        try {
            AppSession anonymous = AppSession.anonymous();
            // An unknown login is rejected as a wrong login, whatever e-mail is given.
            assertTrue(anonymous.post("/forgotpassword", "username", "nosuchuser", "email", "forgotuser@sec.local").body().contains("id=\"wrongLogin\""));
            String page = anonymous.post("/forgotpassword", "username", "forgotuser", "email", "other@sec.local").body();
            // A known login with a wrong e-mail counts one recovery attempt.
            assertTrue(page.contains("Осталось попыток восстановления пароля: 2."), page);
            assertEquals("1", userColumn("forgotuser", "passwordrecoveryattempts"));

            page = anonymous.post("/forgotpassword", "username", "forgotuser", "email", "ForgotUser@sec.local").body();
            assertTrue(page.contains("id=\"passwordSent\""), page);
            // The mail is looked up by the exact spelling posted, since mailTo compares recipients
            // case-sensitively.
            String body = mailTo(greenMail, "ForgotUser@sec.local");
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("Одноразовый пароль: (\\S+)").matcher(body);
            assertTrue(matcher.find(), body);

            assertEquals("t", userColumn("forgotuser", "changepassword"));
            // A successful recovery sets the recovery counter back to 0.
            assertEquals("0", userColumn("forgotuser", "passwordrecoveryattempts"));
            assertEquals("1", AppSession.value("select count(*) from uib_passwordhistory where userid = 1080004"));
            // the old password no longer opens the account, the mailed one does
            assertTrue(AppSession.login("forgotuser", "Forgot1pass").lastPage.contains("id=\"wrongLogin\""));
            // The mailed password is the first run of non-space characters after the label, and it
            // opens the main page.
            assertTrue(AppSession.login("forgotuser", matcher.group(1)).lastPage.contains("smartClientMainObject"));
        } finally {
            // The server is stopped even when an assertion fails, so the port is free for the next
            // start.
            greenMail.stop();
        }
    }
}
