/*
 * Drives the order controller in the running application through OrderServer, either as "uibOrder"
 * data requests or by reading objects from its own entity manager, then checks the outcome in the
 * database with value queries. Most tests follow one chain: saveIncident stores a rule-1 incident,
 * startIncident starts it on a copy of its template order, and saveStepState, reset or close act
 * on that copy, which processingOrder reloads and links to the incident. The responsibility tests
 * first delete the stored defaults of the order, save a new time window, and then move its end
 * date around the deadline check. The controller's state values are compared as query strings.
 */
package com.fennoria.uib.server.controller;

import static com.fennoria.soz.web.AppSession.update;
import static com.fennoria.soz.web.AppSession.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.upperlevel.UserController;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The server side of the order jobs that the incident screens and the auto-registration form call
 * ("uibOrder" data requests: get, start, save of a step, reset, close, save of responsibility
 * durations) and the check of the auto-registration deadlines, on incidents made here through the
 * incident controller and the orders of seed-orders.sql.
 */
public class OrderControllerTest {

    /**
     * Template order that rule-1 incidents are linked to on save; the new-incident test asserts
     * this link in uib_incident.iorder.
     */
    private static final String MALWARE_ORDER = "1110001";
    /**
     * Group object set on the order at start; the incident then shows it under the name "ГРИИБ
     * регламентов ЦБИ".
     */
    private static final String GRIIB = "1110501";
    /**
     * User id used as responsible for orders and steps, and as the recipient looked up in
     * notification queries.
     */
    private static final String ADMIN = "1510";

    /** A new incident of category "Вредоносное ПО" by rule 1, as the incident form saves it. */
    private static UibIncident saveIncident(String description, int influence) throws Exception {
        // Builds the incident from an empty object of the domain class, so every field exists
        // before the list fields are set by index.
        UibIncident incident = (UibIncident) OrderServer.orderController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_Incident");
        incident.getShortDescription().setText(description);
        incident.getOrgunit().setValue(1);
        incident.getCategory().setValue(0);
        incident.getInfluence().setValue(influence);
        incident.getState().setValue(0);
        incident.getSource().setValue(0);
        incident.getType().setValue(0);
        incident.getRuleNumber().setText("1");
        incident.getEventtime().setValue(new Date());
        // Returns the incident from the response rather than the local object, since only the
        // saved one can be relied on to carry the id and the iorder link that startIncident reads.
        return (UibIncident) OrderServer.perform("uibIncident", "save", "dataObject", incident).get("dataObject");
    }

    /** Starts the incident on its order as the registration form does: the admin responsible for it and every step. */
    private static String startIncident(UibIncident incident) throws Exception {
        OrderController orders = OrderServer.orderController();
        // Loads the incident's template order and makes it its own main order; the start then
        // creates the processing copy, whose mainorderid the new-incident test compares with
        // MALWARE_ORDER.
        UibOrder order = orders.getUibOrder(incident.getIorder().getObjectId());
        order.getMainOrderId().setObject(order);
        order.getIncident().setObjectId(incident.getId());
        order.getResponsible().setObjectId(ADMIN);
        order.getGriibId().setObject((UibGriib) orders.getUcObject(GRIIB));
        // Gives each template step the admin as responsible before the start, as the registration
        // form sends them.
        List<UcObject> steps = orders.getOrderStepsList(order.getId());
        for (UcObject step : steps) {
            ((UibStep) step).getResponsible().setObjectId(ADMIN);
        }
        OrderServer.perform("uibOrder", "start", "dataObject", order, "incident", incident, "steps", steps);
        // Reads the processing order id from the database because the start response is not
        // inspected.
        return value("select processingorder from uib_incident where objectid = ?", incident.getId());
    }

    /** The processing order of an incident as its screen holds it. */
    private static UibOrder processingOrder(String orderId, String incidentId) throws Exception {
        // Sets the incident link on the reloaded order, because save, reset and close are passed
        // this order object.
        UibOrder order = OrderServer.orderController().getUibOrder(orderId);
        order.getIncident().setObjectId(incidentId);
        return order;
    }

    /** Moves a step of the processing order to a state as the step dialogs do. */
    private static void saveStepState(String orderId, String incidentId, String description, int state, String report) throws Exception {
        OrderController orders = OrderServer.orderController();
        // Finds the step of the processing order by its description, so the description must name
        // one step of that order.
        String stepId = value("select objectid from uib_step where sorder = ? and description = ?", orderId, description);
        UibStep step = orders.getUibStep(stepId);
        // the screen offers the users of the group as the responsible list of each step
        UserController users = ControllerFactory.getController("User", UserController.class);
        users.setEntityManager(orders.getEntityManager());
        // Builds the responsible list from the admin alone, so choosing index 0 makes the admin
        // responsible for the step.
        step.getResponsibleList(users.convertToUcObjects(users.getUsersByIds(ADMIN))).setValue(0);
        step.getState().setValue(state);
        // Leaves the report untouched when it is null, as the start and in-work transitions send
        // no report.
        if (report != null) {
            step.getReport().setText(report);
        }
        OrderServer.perform("uibOrder", "save", "order", processingOrder(orderId, incidentId), "dataObject", step);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchFindsAnOrderByItsNameInAnyLetterCase() throws Exception {
        UibOrder criteria = (UibOrder) OrderServer.orderController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_Order");
        // Uses upper case and a trailing "*" while the stored name is "Реагирование на вредоносное
        // ПО", so a match proves both case-insensitive and prefix search.
        criteria.getName().setText("РЕАГИРОВАНИЕ НА ВРЕДОНОСНОЕ*");
        List<String> ids = (List<String>) OrderServer.perform("uibOrder", "search", "criteriaOrder", criteria).get("objectIds");
        assertTrue(ids.contains(MALWARE_ORDER), ids.toString());
    }

    @Test
    public void getLoadsTheOrder() throws Exception {
        UibOrder order = (UibOrder) OrderServer.perform("uibOrder", "get", "id", MALWARE_ORDER).get("dataObject");

        assertEquals("Реагирование на вредоносное ПО", order.getName().getText());
        assertEquals(2, order.getState().getSingleListItem().getIndex());
    }

    @Test
    public void newIncidentGetsTheOrderOfItsRuleAndStartsOnACopyOfIt() throws Exception {
        UibIncident incident = saveIncident("Заражение АРМ бухгалтерии", 2);
        assertEquals(MALWARE_ORDER, value("select iorder from uib_incident where objectid = ?", incident.getId()));

        String processingOrder = startIncident(incident);

        assertNotNull(processingOrder);
        assertEquals(MALWARE_ORDER, value("select mainorderid from uib_iorder where objectid = ?", processingOrder));
        assertTrue(value("select protocol from uib_iorder where objectid = ?", processingOrder).endsWith("зарегистрировал инцидент"));
        // Counts the copy's steps against the template's, showing that the start copies every
        // template step.
        assertEquals(value("select count(*) from uib_step where sorder = ?", MALWARE_ORDER), value("select count(*) from uib_step where sorder = ?", processingOrder));
        assertEquals("1", value("select state from uib_incident where objectid = ?", incident.getId()));
        assertEquals("ГРИИБ регламентов ЦБИ", value("select griib from uib_incident where objectid = ?", incident.getId()));
        // Expects a notification of type 1090001 that points at the incident and is addressed to
        // the admin.
        assertNotNull(value("select objectid from soz_notificationitem where notificationtypeid = '1090001' and refobjectid = ? and deliveryuserid = ?", incident.getId(), ADMIN));
    }

    @Test
    public void stepsStartedAndCompletedInTurnMoveTheIncidentToTheNextPhase() throws Exception {
        UibIncident incident = saveIncident("Вирус на сервере печати", 2);
        String order = startIncident(incident);

        // Saves states 1 then 2 on the same step, in that order, before the incident is expected
        // in the deterrence phase.
        saveStepState(order, incident.getId(), "Отключить заражённый узел от сети", 1, null);
        saveStepState(order, incident.getId(), "Отключить заражённый узел от сети", 2, null);
        assertEquals("2", value("select state from uib_incident where objectid = ?", incident.getId()), "deterrence");
        // Completes both steps of the deterrence phase with a report, which moves the incident on
        // to elimination; each save also appends an entry to the step protocol that the final
        // assertion reads.
        saveStepState(order, incident.getId(), "Отключить заражённый узел от сети", 3, "Узел переведён в карантин");
        saveStepState(order, incident.getId(), "Сдерживание", 3, "Сдерживание выполнено");

        assertEquals("3", value("select state from uib_incident where objectid = ?", incident.getId()), "elimination");
        String protocol = value("select protocol from uib_step where sorder = ? and description = 'Отключить заражённый узел от сети'", order);
        assertTrue(protocol.contains("направил задание в группу") && protocol.contains("начал работу над заданием")
                && protocol.contains("завершил работу над заданием, Отчет: \nУзел переведён в карантин"), protocol);
    }

    @Test
    public void resetReturnsCompletedStepsToWork() throws Exception {
        UibIncident incident = saveIncident("Троян на ноутбуке", 2);
        String order = startIncident(incident);
        // Completes one step with state 3 so that reset has something to return; the check expects
        // it back at state 2.
        saveStepState(order, incident.getId(), "Удалить вредоносное ПО", 3, "Удалено");
        UibOrder orderWithComment = processingOrder(order, incident.getId());
        // Puts the text in the order protocol field; reset adds it as the comment after "вернул
        // инцидент в работу".
        orderWithComment.getProtocol().setText("Заражение повторилось");

        OrderServer.perform("uibOrder", "reset", "dataObject", orderWithComment, "incidentId", incident.getId());

        assertEquals("2", value("select state from uib_step where sorder = ? and description = 'Удалить вредоносное ПО'", order));
        assertTrue(value("select protocol from uib_iorder where objectid = ?", order).endsWith("вернул инцидент в работу, комментарий: \nЗаражение повторилось"));
    }

    @Test
    public void closeClosesEveryStepAndTheIncident() throws Exception {
        UibIncident incident = saveIncident("Шифровальщик на файловом сервере", 2);
        String order = startIncident(incident);

        OrderServer.perform("uibOrder", "close", "dataObject", processingOrder(order, incident.getId()), "incidentId", incident.getId(),
                "closure\u0421omment", "Ложное срабатывание исключено", "solution", "Сервер восстановлен из копии", "avoidRepeatedHint", "Обновить антивирус");

        // Counts the steps not in state 4; zero means close changed every step of the processing
        // order.
        assertEquals("0", value("select count(*) from uib_step where sorder = ? and state <> 4", order));
        assertEquals("7", value("select state from uib_incident where objectid = ?", incident.getId()));
        assertEquals("Сервер восстановлен из копии", value("select solution from uib_incident where objectid = ?", incident.getId()));
        assertNotNull(value("select closuretime from uib_incident where objectid = ?", incident.getId()));
    }

    /** Responsibility of the admin's group for the whole order 1110001 on all influence levels, saved as the auto-registration form saves it. */
    private static void saveResponsibility(Date start, Date end) throws Exception {
        // Puts one duration for the whole order in an inner map keyed by the order id, and that
        // map in an outer map under key -1.
        ResponsibilityDuration orderDuration = new ResponsibilityDuration(0, MALWARE_ORDER, GRIIB, ADMIN, start, end, MALWARE_ORDER, -1, 1, true, null);
        Map<String, ResponsibilityDuration> influenceDurations = new HashMap<String, ResponsibilityDuration>();
        influenceDurations.put(MALWARE_ORDER, orderDuration);
        Map<Integer, Map<String, ResponsibilityDuration>> durations = new HashMap<Integer, Map<String, ResponsibilityDuration>>();
        durations.put(-1, influenceDurations);
        OrderServer.perform("uibOrder", "save", "orderId", MALWARE_ORDER, "responsibilityDurations", durations);
    }

    @Test
    public void activeResponsibilityRegistersANewIncidentAutomatically() throws Exception {
        // Removes earlier defaults of the order so that only the window saved below applies; the
        // delete at the end runs only if every assertion passes.
        update("delete from uib_defaultresponsibility where orderid = ?", MALWARE_ORDER);
        // Milliseconds in a day, 86,400,000; the long literal keeps the products such as 5 * day
        // in long arithmetic.
        long day = 24L * 60 * 60 * 1000;
        // Sets a window from one day ago to five days ahead, so the current time falls inside it
        // and auto-registration is active.
        saveResponsibility(new Date(System.currentTimeMillis() - day), new Date(System.currentTimeMillis() + 5 * day));
        assertEquals("ЦБИ: Для всех уровней влияния", value("select autoregister from uib_iorder where objectid = ?", MALWARE_ORDER));
        UibIncident incident = saveIncident("Вредоносная рассылка", 1);

        // Starts the incident from its id alone, so the admin found on the processing order must
        // come from the saved responsibility.
        UibIncident started = (UibIncident) OrderServer.perform("uibIncident", "start", "id", incident.getId()).get("dataObject");

        assertEquals(1, started.getState().getSingleListItem().getIndex());
        String order = value("select processingorder from uib_incident where objectid = ?", incident.getId());
        assertEquals(ADMIN, value("select responsible from uib_iorder where objectid = ?", order));
        // a medium influence incident keeps only registration, elimination and closing
        assertEquals("0", value("select count(*) from uib_step where sorder = ? and type not in (0, 2, 5)", order));
        update("delete from uib_defaultresponsibility where orderid = ?", MALWARE_ORDER);
    }

    @Test
    public void deadlineCheckNotifiesTheGroupAndEndsExpiredResponsibility() throws Exception {
        update("delete from uib_defaultresponsibility where orderid = ?", MALWARE_ORDER);
        long day = 24L * 60 * 60 * 1000;
        saveResponsibility(new Date(System.currentTimeMillis() - 10 * day), new Date(System.currentTimeMillis() + 5 * day));
        String appointment = value("select description from soz_notificationitem where notificationtypeid = '1110601' and deliveryuserid = ?", ADMIN);
        assertTrue(appointment.contains("влияния: все уровни, согласно регламента Реагирование на вредоносное ПО в период"), appointment);

        // Moves the end to one day ahead; the check then sends the expiring notification and sets
        // state 1.
        update("update uib_defaultresponsibility set enddate = now() + interval '1 day' where orderid = ?", MALWARE_ORDER);
        OrderServer.callWithSession("uibOrder", "checkAutoRegisterSettings");
        String expiring = value("select description from soz_notificationitem where notificationtypeid = '1110603' and deliveryuserid = ?", ADMIN);
        assertTrue(expiring.contains("заканчивается автоматическая регистрация инцидентов уровня (-ей) влияния: все уровни, для отработки в рабочей группе ГРИИБ регламентов ЦБИ"), expiring);
        assertEquals("1", value("select state from uib_defaultresponsibility where orderid = ?", MALWARE_ORDER));

        // Moves the end into the past; this second check sets state 2, clears the autoregister
        // text to an empty string and sends the expired notification.
        update("update uib_defaultresponsibility set enddate = now() - interval '1 day' where orderid = ?", MALWARE_ORDER);
        OrderServer.callWithSession("uibOrder", "checkAutoRegisterSettings");

        assertEquals("2", value("select state from uib_defaultresponsibility where orderid = ?", MALWARE_ORDER));
        assertEquals("", value("select autoregister from uib_iorder where objectid = ?", MALWARE_ORDER));
        String expired = value("select description from soz_notificationitem where notificationtypeid = '1110604' and deliveryuserid = ?", ADMIN);
        assertTrue(expired.contains("Закончилась автоматическая регистрация инцидентов уровня (-ей) влияния: все уровни, для отработки в рабочей группе ГРИИБ регламентов ЦБИ"), expired);
    }
}
