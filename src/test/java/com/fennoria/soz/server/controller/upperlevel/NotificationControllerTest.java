/*
 * Saves a ready step for a test order through SOZManager's data controller and reads
 * SOZ_NOTIFICATIONITEM over JDBC to see whether the step's responsible user got a notification
 * item. Setup inserts an incident object whose order is ORDER_ID, so every step saved against that
 * order belongs to a known incident. newReadyStep builds the order and step with
 * createEmptyUcObject and saves them with saveStep, each through call and performDataController.
 */
package com.fennoria.soz.server.controller.upperlevel;

import static com.fennoria.soz.web.AppSession.onWebapp;
import static com.fennoria.soz.web.AppSession.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.ejb.SOZManager;
import com.fennoria.soz.web.AppSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Notification items made by an event that the code notifies about: a new step of an incident's order that is
 * ready for work notifies its responsible user (OrderController.saveStep), as the user's notification settings
 * say.
 */
public class NotificationControllerTest {

    private static final String ORDER_ID = "1090300";
    /**
     * Set only after both setup inserts ran; the expected description is built from it.
     */
    private static String incidentNumber;

    @BeforeAll
    public static void incidentOfTheOrder() throws Exception {
        try (Connection connection = AppSession.db(); Statement statement = connection.createStatement()) {
            // The object row carries the class id of Class_Incident read from UC_CLASS, and the
            // incident row below reuses its id 1090301.
            statement.executeUpdate("insert into UC_OBJECT (OBJECTID, CLASSID, CREATEDATE, UPDATEDATE, CHANGECOUNTER) values ('1090301', '"
                    + value("select CLASSID from UC_CLASS where NAME = 'Class_Incident'") + "', now(), now(), 0)");
            // IORDER ties the incident to ORDER_ID, the order the steps are saved against.
            statement.executeUpdate("insert into UIB_INCIDENT (OBJECTID, INUMBER, UIBNUMBER, IORDER, STATE, SHORTDESCRIPTION) values ('1090301', 'T-ИНЦ-1', 'T-ИНЦ-1', '" + ORDER_ID + "', 1, 'Заражение узла')");
        }
        incidentNumber = "T-ИНЦ-1";
    }

    /** The order's new step, ready for work (state 1), for the responsible user, saved as the step form saves it. */
    static void newReadyStep(String responsibleUserId, String stepNumber) throws Exception {
        onWebapp(() -> {
            SOZManager sozManager = new SOZManager((EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory"));
            // A key made unique with System.nanoTime gives each call a session of its own for the
            // admin login.
            SOZSessionData session = sozManager.obtainSessionData("t-" + System.nanoTime(), "admin", true, true);
            UibOrder order = (UibOrder) call(sozManager, "createEmptyUcObject", Constants.UIB_DOMAINID, "Class_Order");
            // The empty order takes ORDER_ID, so the saved step belongs to the order the incident
            // points to.
            order.setId(ORDER_ID);
            UibStep step = (UibStep) call(sozManager, "createEmptyUcObject", Constants.UIB_DOMAINID, "Class_Step");
            step.getStepNumber().setText(stepNumber);
            step.getState().setValue(1);
            // the step form's list of users to choose from: left empty, the responsible is set directly
            step.getResponsibleList(new java.util.ArrayList<>());
            step.getResponsible().setObjectId(responsibleUserId);
            return call(sozManager, "saveStep", session, order, step);
        });
    }

    static Object call(SOZManager sozManager, String method, Object... params) {
        // Each call is wrapped by AppSession.methodCall for the uibOrder controller and run
        // through performDataController; the result comes back as a plain Object.
        return sozManager.performDataController(AppSession.methodCall("uibOrder", method, params));
    }

    @Test
    public void aReadyStepNotifiesItsResponsibleUser() throws Exception {
        newReadyStep("1090501", "T-ИНЦ-1-001");
        // The same query serves value, which gives the first column, the description, and the JDBC
        // read of the other columns by position.
        String item = "select DESCRIPTION, REFOBJECTID, USERID, DELIVERYTYPE, DELIVERYSCHEDULETYPE, ISSENT, ISMESSAGESENT, NOTIFICATIONTYPEID from SOZ_NOTIFICATIONITEM where DELIVERYUSERID = ?";
        assertEquals("Задание по отработке инцидента (Номер: " + incidentNumber + ", номер наряда: T-ИНЦ-1-001) готово к работе (ответственному за выполнение задания)",
                value(item, "1090501"));
        try (Connection connection = AppSession.db(); PreparedStatement statement = connection.prepareStatement(item)) {
            statement.setString(1, "1090501");
            try (ResultSet resultSet = statement.executeQuery()) {
                // One row must exist; columns 2 to 8 are then joined with spaces, starting with
                // the incident's id 1090301 as REFOBJECTID.
                assertTrue(resultSet.next());
                // the general setting of the operation: e-mail and message, immediately
                assertEquals("1090301 1510 2 10 false false 1090003", resultSet.getString(2) + " " + resultSet.getString(3) + " " + resultSet.getInt(4) + " "
                        + resultSet.getInt(5) + " " + resultSet.getBoolean(6) + " " + resultSet.getBoolean(7) + " " + resultSet.getString(8));
            }
        }
    }

    @Test
    public void aUserWhoTurnedTheNotificationOffGetsNone() throws Exception {
        newReadyStep("1090502", "T-ИНЦ-1-002");
        // One saved step with that number shows saveStep ran, so the zero count below comes from
        // the user's setting and not from a failed save.
        assertEquals("1", value("select count(*) from UIB_STEP s join UC_OBJECT o on o.OBJECTID = s.OBJECTID where s.STEPNUMBER = 'T-ИНЦ-1-002'"));
        assertEquals("0", value("select count(*) from SOZ_NOTIFICATIONITEM where DELIVERYUSERID = '1090502'"));
    }
}
