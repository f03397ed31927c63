/*
 * Exercises the SOZ manager bean of the running web application: screen requests through perform,
 * data-controller method calls through performDataController, and the per-session data read back
 * with obtainSessionData. The BeforeAll looks the manager up and sends one plain request for
 * SESSION, which every later call() reuses. request() builds screen requests from name/value
 * pairs, and call() builds method-call requests for the shared session. Each other test makes its
 * own session id from System.nanoTime, so tests do not see each other's session data.
 */
package com.fennoria.soz.server.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.web.AppSession;

/** How the SOZ manager of the running application dispatches screen requests and data-controller calls. */
public class SOZManagerTest {

    /**
     * Shared by the BeforeAll and every call(); the nanoTime suffix keeps it apart from sessions
     * left by earlier runs.
     */
    private static final String SESSION = "t-soz-" + System.nanoTime();

    private static ISOZManager manager;

    @BeforeAll
    public static void managerOfTheApplication() throws Exception {
        // JNDI (the manager, the data sources) answers the class loader of the web application
        Thread.currentThread().setContextClassLoader(AppSession.webappClassLoader());
        manager = (ISOZManager) InitialContextManager.lookup("SOZManagerLocal");
        // A request with no arm is accepted for a new session id, as the first test shows, so this
        // registers SESSION before the data-controller calls name it.
        manager.perform(request(SESSION));
    }

    private static SOZRequest request(String sessionId, String... nameValues) {
        SOZRequest request = new SOZRequest();
        request.setSessionId(sessionId);
        request.setUserName("admin");
        // Values are read as name/value pairs, and a trailing unpaired value is dropped by the i +
        // 1 bound: ("a", "1", "b") puts only a=1.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            request.put(nameValues[i], nameValues[i + 1]);
        }
        return request;
    }

    private static Object call(String controller, String method, Object... params) throws SOZException {
        SOZRequest request = AppSession.methodCall(controller, method, params);
        request.setSessionId(SESSION);
        request.setUserName("admin");
        return manager.performDataController(request);
    }

    @Test
    public void requestWithoutArmOpensTheArmChoiceAndKeepsOnlyTheTimeOffset() throws Exception {
        String sessionId = "t-noarm-" + System.nanoTime();
        // With no "arm" parameter the manager answers with the arm list, clears the request's
        // "id", and stores only the time offset of 180 in the new session.
        SOZRequest request = request(sessionId, "controller", "uibOrder", "action", "delete", "id", "1", "mskTimeZoneOffset", "180");
        Object arms = manager.perform(request).get("arms");
        assertTrue(((Collection<?>) arms).contains("uib_1"), String.valueOf(arms));
        assertNull(request.get("id"));
        assertEquals(180, manager.obtainSessionData(sessionId, "admin", false).getUcSession().getMskTimeZoneOffset());
    }

    @Test
    public void eachArmKeepsItsOwnSessionDataAndAnUnknownSessionIsRefused() throws Exception {
        String sessionId = "t-arm-" + System.nanoTime();
        manager.perform(request(sessionId));
        // The unknown controller makes perform return null, but the arm has already been recorded
        // in the session data read below.
        assertNull(manager.perform(request(sessionId, "arm", "uib_1", "controller", "noSuchController")));
        SOZSessionData session = manager.obtainSessionData(sessionId, "admin", false);
        assertEquals("uib_1", session.get("currentArm"));
        SOZSessionData armSession = (SOZSessionData) session.get("uib_1");
        assertEquals("uib_1", armSession.get("arm"));
        assertEquals("admin", armSession.getUcSession().getUserName());

        SOZException expired = assertThrows(SOZException.class,
                () -> manager.perform(request("t-none-" + System.nanoTime(), "arm", "uib_1", "controller", "uibOrder")));
        // 10000 is the code for a session id the manager does not know when the request names an
        // arm, and the exception carries that arm back.
        assertEquals(10000, expired.getCode());
        assertEquals("uib_1", expired.getCurrentArm());
    }

    @Test
    public void dataControllerMethodsAreFoundByTheirArgumentsAndKeepTheirErrorCodes() throws Exception {
        assertTrue(call("uibOrder", "createEmptyUcObject", Constants.UIB_DOMAINID, "Class_Order") instanceof UibOrder);
        // "sessionData" stands for the caller's session
        assertTrue(call("uibIncident", "getTaskAmount", "sessionData") instanceof Integer);
        assertNull(call("noSuchController", "anything"));

        // An unknown class name passes the argument match but fails inside the method with 10020,
        // while an int argument that fits no method fails with 10010.
        assertEquals(10020, assertThrows(SOZException.class, () -> call("uibOrder", "createEmptyUcObject", Constants.UIB_DOMAINID, "Class_NoSuch")).getCode());
        assertEquals(10010, assertThrows(SOZException.class, () -> call("uibOrder", "noSuchMethod", 70)).getCode());
    }
}
