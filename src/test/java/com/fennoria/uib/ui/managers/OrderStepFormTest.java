package com.fennoria.uib.ui.managers;

import static com.fennoria.uib.ui.managers.OrderScreens.query;
import static com.fennoria.uib.ui.managers.OrderScreens.wrapper;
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
        menu = wrapper(screens.openOrderList().task, "orderList_\\d+_Menu_\\d+");
        open(screens, "edit", ORDER);
        return wrapper(screens.task, "orderDetailForm_" + ORDER + "_\\d+_stepList_\\d+");
    }

    /** Posts an order action for a record as a menu item does; the task it opens becomes current. */
    private void open(OrderScreens screens, String action, String id) throws Exception {
        screens.open(screens.action(menu, action, "controller", "uibOrder", "nodeId", "order" + action, "taskId", "order" + action, "id", id));
    }

    @Test
    public void stepAddedIntoAPhaseBelongsToTheOrderOfThePhase() throws Exception {
        OrderScreens screens = OrderScreens.admin();
        openOrderPage(screens);
        open(screens, "addchild1", "1110072");
        String form = wrapper(screens.task, "stepEditDetailForm__\\d+");
        assertTrue(screens.fetch(form).contains("<_Type_Step_Sorder_Id>1110005</_Type_Step_Sorder_Id>"), "the form shows the order");
        screens.update(form, "Type_Step_Snumber", "2", "Type_Step_Description", "Сменить пароли пользователей", "Type_Step_ResponsibleRoleList", "0");

        String answer = screens.action(form, "save");

        assertTrue(answer.contains("<status>0</status>"), answer);
        assertEquals("1110005 1110072 Администратор безопасности", query("select sorder || ' ' || parent || ' ' || responsiblerole from uib_step where description = 'Сменить пароли пользователей'"));
    }

    @Test
    public void savedStepShowsInTheStepListOfTheOrderPage() throws Exception {
        OrderScreens screens = OrderScreens.admin();
        String stepList = openOrderPage(screens);
        open(screens, "editchild1", "1110073");
        String form = wrapper(screens.task, "stepEditDetailForm__\\d+");
        screens.update(form, "Type_Step_Actions", "Отключить учётную запись и сбросить её сеансы");

        String answer = screens.action(form, "save");

        assertTrue(answer.contains("CHANGECURRENTTASKID:'orderedit_" + ORDER + "'"), "back on the order page: " + answer);
        assertEquals("Отключить учётную запись и сбросить её сеансы", query("select actions from uib_step where objectid = '1110073'"));
        assertTrue(screens.fetch(stepList).contains("<Type_Step_Actions>Отключить учётную запись и сбросить её сеансы</Type_Step_Actions>"));
    }
}
