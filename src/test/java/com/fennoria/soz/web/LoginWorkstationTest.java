/*
 * Drives the running application over HTTP through AppSession to check the login and the uib
 * workstation. It also checks a few session-level endpoints: the availability probe before and
 * after logoff, the admin-only data controller path, and the client error log. Each test opens its
 * own session, either anonymous or logged in, so no state passes between tests except what the
 * database and the log file keep.
 */
package com.fennoria.soz.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The login, the uib workstation with its menu, and the small session paths of the dispatcher.
 */
public class LoginWorkstationTest {

    @Test
    public void adminLogsInAndGetsTheWorkstationWithEveryTask() throws Exception {
        // Without a session, /go answers with the container's login form (j_security_check)
        // instead of the workstation.
        assertTrue(AppSession.anonymous().get("/go").body().contains("j_security_check"));

        String workstation = AppSession.login("admin", "admin").lastPage;
        // Each controller must appear in the page's script as a 'controller', '<name>' pair.
        for (String controller : new String[] {"uibIncident", "uibIncidentRule", "uibOrder", "uibRule", "uibDocCatalogue",
                "uibGriib", "uibStatistics", "uibNode", "uibPasswordLevel", "Notification", "uibSystem", "sopkaGeneral", "sopkaType"}) {
            // The controller name is the failure message, so a failing run says which menu entry
            // is missing.
            assertTrue(workstation.contains("'controller', '" + controller + "'"), controller);
        }
    }

    @Test
    public void loginInCapitalsIsTheSameUserAndCountsNoFailure() throws Exception {
        // The login is sent in capitals while the password stays lower-case.
        String workstation = AppSession.login("USER1", "user1").lastPage;
        assertTrue(workstation.contains("'controller', 'uibIncident'"), workstation);
        // The counter is read under the lower-case login; 0 shows that the capitals neither failed
        // the login nor went to a different user.
        assertEquals("0", AppSession.value("select passwordviolationattempts from users where login = 'user1'"));
    }

    @Test
    public void availabilityAnswersForTheSessionUntilLogoff() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        // The same session object answers status 1 here and status 0 after logoff, so the probe
        // follows the server session.
        assertEquals("<response><status>1</status></response>", admin.get("/ajaxCheckAvailability").body().trim());
        // the workstation's own "Выход" link
        String logoff = AppSession.find(admin.lastPage, "<a href=\"[^\"]*(/utils/logoff\\.jsp)\">Выход</a>");
        // find returns the captured path of logoff.jsp; following it ends the session and shows
        // the login form again.
        assertTrue(admin.get(logoff).body().contains("j_security_check"));
        assertEquals("<response><status>0</status></response>", admin.get("/ajaxCheckAvailability").body().trim());
    }

    @Test
    public void performDataControllerRefusesAnyoneButAdmin() throws Exception {
        String page = AppSession.login("user1", "user1").get("/performDataController?controller=uibIncident").body();
        // user1 is not the administrator, and the refusal page it gets carries 10080.
        assertTrue(page.contains("10080"), page);
    }

    @Test
    public void clientErrorsGoToTheirLog() throws Exception {
        AppSession.anonymous().post("/trackJSErrors", "error_message", "probe-error-text");
        // The log directory comes from the log.dir system property, so the run must set it.
        Path log = Path.of(System.getProperty("log.dir"), "trackJSErrors.log");
        assertTrue(Files.readString(log).contains("probe-error-text"));
    }
}
