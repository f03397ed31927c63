/*
 * Drives two incident flows end to end over HTTP through Screen and OrderScreens, and checks each
 * result directly in the database with AppSession.value and update. The first test registers an
 * incident and reads a step copied from its processing order. It gives that step a responsible
 * user in SQL, then answers yes in the start-step dialog and expects state 2, the same responsible
 * and a start time. The second test builds a new order as admin, adds a step under one of its
 * phases and sets the order to state 2. It then processes a new incident in the same session and
 * expects that order to be chosen and the added step to be listed.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.soz.web.AppSession.update;
import static com.fennoria.soz.web.AppSession.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import org.junit.jupiter.api.Test;

/**
 * A step of an incident's processing order started through the start-step dialog: a new incident
 * (category "Уязвимость", order 1100011 of seed-incidents.sql) is registered in its group, its
 * processing order page opened, and its elimination step started there.
 */
public class OrderIncidentStepTest {

    @Test
    public void stepStartedOnTheProcessingOrderPageIsSavedAndShownInItsList() throws Exception {
        Screen screen = Screen.login();
        String id = IncidentJobsTest.addIncident(screen, "Уязвимость сервера печати", "7");
        String form = IncidentJobsTest.openIncident(screen, id);
        // registration: the incident goes into processing with its order's steps copied
        IncidentJobsTest.process(screen, form);
        // The step is found through the incident's processingorder, so it exists only after
        // process has copied the order's steps; if nothing is found, the assertion that follows
        // prints the last answer.
        String step = value("select s.objectid from uib_step s join uib_incident i on s.sorder = i.processingorder where i.objectid = ? and s.type = 1", id);
        assertNotNull(step, screen.answer);
        // The responsible is written straight into the table, so the start dialog works on a step
        // that already has one; the later check expects this same value after the start.
        update("update uib_step set responsible = '1510' where objectid = ?", step);

        screen.act(form, "ID", form, "action", "processInUib");
        // The step list's wrapper name has a numeric suffix, hence the regular expression; it is
        // read here from the screen that processInUib opened and is reused for the fetch at the
        // end.
        String stepList = screen.wrapper("incidentStartForm_" + id + "_\\d+_stepList");
        // go returns the page itself, so the dialog's wrapper and its question text can be read
        // from it.
        String page = screen.session.go("_ui_wrapper_", "mainApplicationWrapper", "controller", "uibIncident", "action", "startchild1", "id", step);
        assertTrue(page.contains("Запустить шаг 2?"), page);
        screen.act(AppSession.wrapper(page, "startStep"), "action", "yes");

        assertTrue(screen.answer.startsWith("<response><status>0</status>"), screen.answer);
        // Three facts are packed into one string: state, responsible, and whether datetimefrom is
        // set. So "2 1510 true" means state 2, an unchanged responsible and a written start time.
        assertEquals("2 1510 true", value("select state || ' ' || responsible || ' ' || (datetimefrom is not null) from uib_step where objectid = ?", step));
        String rows = screen.data(stepList, "action", "refresh", "_operationType", "fetch", "_startRow", "0", "_endRow", "100");
        assertTrue(rows.contains("<id>" + step + "</id>") && rows.contains("<Type_Step_State>2</Type_Step_State>"), rows);
    }

    @Test
    public void stepAddedIntoAPhaseOnTheOrderPageTakesItsTypeAndTheIncidentIsProcessedWithIt() throws Exception {
        OrderScreens screens = OrderScreens.admin().openOrderList();
        // The menu wrapper is read from the order list now, because screens.task is replaced once
        // the new order's page opens.
        String menu = AppSession.wrapper(screens.task, "orderList_\\d+_Menu");
        screens.session.wrapperAction(AppSession.wrapper(screens.task, "orderList"), "action", "add");
        String dialog = screens.page();
        screens.update(AppSession.wrapper(dialog, "orderNewForm"), "Type_Order_Name", "Реагирование на нарушение политики", "Type_Order_Category", "4");
        // continue closes the dialog, and open keeps the screen it answers with in screens.task;
        // the form and step list wrappers are then read from that screen.
        screens.open(screens.session.wrapperAction(AppSession.wrapper(dialog, "orderNewFormDialog"), "action", "continue"));
        String order = value("select objectid from uib_iorder where name = 'Реагирование на нарушение политики'");
        String orderForm = AppSession.wrapper(screens.task, "orderDetailForm_" + order);
        String stepList = AppSession.wrapper(screens.task, "orderDetailForm_" + order + "_\\d+_stepList");
        // addchild1 on the phase named Устранение of the new order opens a step form under that
        // phase.
        screens.listMenu(menu, "addchild1", value("select objectid from uib_step where sorder = ? and description = 'Устранение'", order));
        String stepForm = AppSession.wrapper(screens.task, "stepEditDetailForm_");
        screens.update(stepForm, "Type_Step_Snumber", "2", "Type_Step_Description", "Отозвать права нарушителя", "Type_Step_ResponsibleRole", "Администратор безопасности");
        screens.session.wrapperAction(stepForm, "action", "save");
        assertTrue(screens.fetch(stepList).contains("<Type_Step_Type>2</Type_Step_Type><Type_Step_Description>Отозвать права нарушителя<"), "the step has the type of its phase");
        // The order was created with category 4 and is now moved to state 2; the incident below is
        // added with category 4 and is expected to get exactly this order.
        screens.update(orderForm, "Type_Order_State", "2");
        screens.session.wrapperAction(orderForm, "action", "save");

        // A Screen over the admin session, so the incident is added by the same user who built the
        // order.
        Screen screen = new Screen(screens.session);
        String id = IncidentJobsTest.addIncident(screen, "Передача пароля постороннему", "4");
        String form = IncidentJobsTest.openIncident(screen, id);
        screen.act(form, "ID", form, "action", "processInUib");
        // Here processInUib is followed by an explicit yes to the processInUibConfirm dialog,
        // which the first test never sends.
        screen.act(form, "ID", form, "dialog", "processInUibConfirm", "action", "yes");

        assertEquals(order, value("select iorder from uib_incident where objectid = ?", id));
        assertTrue(screen.answer.startsWith("<response><status>0</status>"), screen.answer);
        String rows = screen.data(screen.wrapper("incidentStartForm_" + id + "_\\d+_stepList"), "action", "refresh", "_operationType", "fetch", "_startRow", "0", "_endRow", "100");
        assertTrue(rows.contains("<id>" + value("select objectid from uib_step where description = 'Отозвать права нарушителя'") + "</id>"), rows);
    }
}
