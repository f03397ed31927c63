/*
 * Edits step records of one seeded order through its order page as admin and checks the saved rows
 * in uib_step. Each test opens the order list and keeps its context-menu wrapper in the menu
 * field, because later listMenu calls post on that same menu. It then opens the order for editing.
 * Steps are opened with addchild1 or editchild1, filled through data-source updates and saved with
 * the form's save action.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.soz.web.AppSession.value;
import static com.fennoria.soz.web.AppSession.wrapper;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The step form of an order page (order 1110005 of seed-orders.sql): a step added into a phase and a
 * step changed there are saved and shown in the page's step list.
 */
public class OrderStepFormTest {

    private static final String ORDER = "1110005";

    /** The context menu of the order list, whose items open the order and step forms. */
    private String menu;

    /** Opens the order page for editing and returns the name of its step list. */
    private String openOrderPage(OrderScreens screens) throws Exception {
        // The menu wrapper is stored in the field because the tests still need it after
        // screens.task has moved on to the order page.
        menu = wrapper(screens.openOrderList().task, "orderList_\\d+_Menu");
        screens.listMenu(menu, "edit", ORDER);
        return wrapper(screens.task, "orderDetailForm_" + ORDER + "_\\d+_stepList");
    }

    @Test
    public void stepAddedIntoAPhaseBelongsToTheOrderOfThePhase() throws Exception {
        OrderScreens screens = OrderScreens.admin();
        openOrderPage(screens);
        // addchild1 with a phase id opens a blank step form under that phase; the fetch below
        // expects the form to already show the phase's order.
        screens.listMenu(menu, "addchild1", "1110072");
        String form = wrapper(screens.task, "stepEditDetailForm_");
        assertTrue(screens.fetch(form).contains("<_Type_Step_Sorder_Id>1110005</_Type_Step_Sorder_Id>"), "the form shows the order");
        // The role is sent as list value 0; the query below expects it to be stored as
        // Администратор безопасности.
        screens.update(form, "Type_Step_Snumber", "2", "Type_Step_Description", "Сменить пароли пользователей", "Type_Step_ResponsibleRoleList", "0");

        String answer = screens.session.wrapperAction(form, "action", "save");

        assertTrue(answer.contains("<status>0</status>"), answer);
        // sorder, parent and responsiblerole are joined into one string, so a wrong order, phase
        // or role all fail the same assertion.
        assertEquals("1110005 1110072 Администратор безопасности", value("select sorder || ' ' || parent || ' ' || responsiblerole from uib_step where description = 'Сменить пароли пользователей'"));
    }

    @Test
    public void phaseAddedFromTheOrderPageIsSavedIntoItsOrder() throws Exception {
        OrderScreens screens = OrderScreens.admin();
        openOrderPage(screens);
        // The menu item is posted by hand with an empty id and an orderId, which listMenu cannot
        // send; the saved record is then expected to be a phase of the order.
        screens.open(screens.session.wrapperAction(menu, "action", "addchild1", "controller", "uibOrder", "nodeId", "orderaddchild1", "taskId", "orderaddchild1",
                "id", "", "orderId", ORDER));
        String form = wrapper(screens.task, "stepEditDetailForm_");
        assertTrue(screens.fetch(form).contains("<_Type_Step_Sorder_Id>1110005</_Type_Step_Sorder_Id>"), "the form shows the order");
        screens.update(form, "Type_Step_Snumber", "3", "Type_Step_Description", "Восстановление доступа");
        // Every step outside this order is listed with its snumber in objectid order, before and
        // after the save, so a renumbering that reaches other orders is caught.
        String otherNumbers = "select string_agg(objectid || ':' || snumber, ',' order by objectid) from uib_step where sorder <> ?";
        String others = value(otherNumbers, ORDER);

        String answer = screens.session.wrapperAction(form, "action", "save");

        assertTrue(answer.contains("<status>0</status>"), answer);
        assertEquals("1110005 true", value("select sorder || ' ' || isphase from uib_step where description = 'Восстановление доступа'"));
        assertEquals(others, value(otherNumbers, ORDER), "the steps of other orders keep their numbers");
    }

    @Test
    public void savedStepShowsInTheStepListOfTheOrderPage() throws Exception {
        OrderScreens screens = OrderScreens.admin();
        String stepList = openOrderPage(screens);
        screens.listMenu(menu, "editchild1", "1110073");
        String form = wrapper(screens.task, "stepEditDetailForm_");
        screens.update(form, "Type_Step_Actions", "Отключить учётную запись и сбросить её сеансы");

        String answer = screens.session.wrapperAction(form, "action", "save");

        // The save must switch the current task back to the order's edit page, whose task id is
        // orderedit_ followed by the order id.
        assertTrue(answer.contains("CHANGECURRENTTASKID:'orderedit_" + ORDER + "'"), "back on the order page: " + answer);
        assertEquals("Отключить учётную запись и сбросить её сеансы", value("select actions from uib_step where objectid = '1110073'"));
        // The step list wrapper was taken when the order page opened and is fetched again after
        // the save.
        assertTrue(screens.fetch(stepList).contains("<Type_Step_Actions>Отключить учётную запись и сбросить её сеансы</Type_Step_Actions>"));
    }
}
