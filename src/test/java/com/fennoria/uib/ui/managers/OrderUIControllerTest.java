/*
 * Covers the order jobs of the uib menu and checks each outcome in the tables uib_iorder,
 * uib_step, uc_object and uib_defaultresponsibility. Most tests start as admin from the order list
 * and post an item of its context menu through the listMenu helper. Form and list wrappers are
 * read from the task text that the last opened screen left in OrderScreens.task. Dialogs for new,
 * copy and delete are read from the page reloaded with page() and answered with yes or continue.
 * The remaining tests cover auto-registration settings, the step form and what an operator without
 * admin rights may do.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.soz.web.AppSession.find;
import static com.fennoria.soz.web.AppSession.objectId;
import static com.fennoria.soz.web.AppSession.update;
import static com.fennoria.soz.web.AppSession.value;
import static com.fennoria.soz.web.AppSession.wrapper;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import org.junit.jupiter.api.Test;

/**
 * The order jobs of the uib menu ("Регламенты"), driven over HTTP as the browser drives them, on the
 * orders of seed-orders.sql and orders made here.
 */
public class OrderUIControllerTest {

    /**
     * Each seeded order is named after the role it plays in these tests; tests that change or
     * delete one rely on that row still being in its seeded state.
     */
    private static final String MALWARE_ORDER = "1110001";
    private static final String ACCESS_ORDER = "1110002";
    private static final String OLD_ORDER = "1110003";
    private static final String DRAFT_ORDER = "1110004";
    private static final String LEAK_ORDER = "1110005";

    /** Opens an order list and posts an item of its context menu for a record. */
    private static OrderScreens listMenu(OrderScreens screens, String action, String id) throws Exception {
        // The menu wrapper is searched for in screens.task on every call, so this helper works
        // only while the current task is the order list.
        return screens.listMenu(wrapper(screens.task, "orderList_\\d+_Menu"), action, id);
    }

    @Test
    public void menuOpensTheListOfOrdersFromTheDatabase() throws Exception {
        OrderScreens screens = OrderScreens.admin().openOrderList();
        String rows = screens.fetch(wrapper(screens.task, "orderList"));

        // Only orders without a mainorderid are listed, so totalRows is compared with the count of
        // those rows, not of the whole table.
        assertEquals(value("select count(*) from uib_iorder where mainorderid is null"), find(rows, "<totalRows>(\\d+)<"));
        assertTrue(rows.contains("<id>1110001</id>"), rows);
        assertTrue(rows.contains("<Type_Order_IncidentRulesText>1 - Обнаружение вредоносного ПО</Type_Order_IncidentRulesText>"), rows);
        // The add button's text in the task script is how the test sees that the admin may add
        // orders.
        assertTrue(screens.task.contains("Добавить регламент"), "an administrator may add orders");
    }

    @Test
    public void refreshSearchesTheOrdersAgainButNotTheCopiesMadeForIncidents() throws Exception {
        OrderScreens screens = OrderScreens.admin().openOrderList();
        String list = wrapper(screens.task, "orderList");
        // Rows are written directly behind the open list: a uc_object row for each id, then an
        // order, then a second order whose mainorderid points at the first.
        update("insert into uc_object (objectid, classid, createdate, updatedate, changecounter) values ('1110901', '114', now(), now(), 0), ('1110902', '114', now(), now(), 0)");
        update("insert into uib_iorder (objectid, name, state, category) values ('1110901', 'Регламент из другого сеанса', 1, 3)");
        update("insert into uib_iorder (objectid, name, state, category, mainorderid) values ('1110902', 'Отработка инцидента', 0, 3, '1110901')");

        // The refresh action makes the server search again; the fetch must then show the new order
        // but not the row with a mainorderid.
        screens.session.wrapperAction(list, "action", "refresh");
        String rows = screens.fetch(list);

        assertTrue(rows.contains("Регламент из другого сеанса"), rows);
        assertFalse(rows.contains("Отработка инцидента"), rows);
    }

    @Test
    public void searchObjectOpensTheOrderListForChoosing() throws Exception {
        OrderScreens screens = OrderScreens.admin();
        // searchObject opens the list under its own node and task id, orderChoice, rather than
        // under the orders task.
        screens.open(screens.session.wrapperAction("mainApplicationWrapper", "controller", "uibOrder", "action", "searchObject", "nodeId", "orderChoice", "taskId", "orderChoice"));

        String rows = screens.fetch(wrapper(screens.task, "orderList"));
        assertTrue(rows.contains("Реагирование на несанкционированный доступ"), rows);
    }

    @Test
    public void addOrderSavesItWithItsSixPhasesAndOpensIt() throws Exception {
        OrderScreens screens = OrderScreens.admin().openOrderList();
        screens.session.wrapperAction(wrapper(screens.task, "orderList"), "action", "add");
        // The new-order dialog is not in the answer to add; it appears only in the page reloaded
        // from /go, which is where its wrappers are read.
        String page = screens.page();
        assertTrue(page.contains("Новый регламент"), "the dialog asks for the new order");
        screens.update(wrapper(page, "orderNewForm"), "Type_Order_Name", "Реагирование на отказ в обслуживании", "Type_Order_Category", "2");

        screens.open(screens.session.wrapperAction(wrapper(page, "orderNewFormDialog"), "action", "continue"));

        String id = value("select objectid from uib_iorder where name = 'Реагирование на отказ в обслуживании'");
        assertNotNull(id);
        assertEquals("1", value("select state from uib_iorder where objectid = ?", id));
        assertEquals("2", value("select category from uib_iorder where objectid = ?", id));
        // string_agg in snumber order over the phase rows proves both that exactly these six
        // phases exist and that they are numbered in this sequence.
        assertEquals("Регистрация, Сдерживание, Устранение, Восстановление, Анализ, Закрытие",
                value("select string_agg(description, ', ' order by snumber) from uib_step where sorder = ? and isphase", id));
        assertNotNull(wrapper(screens.task, "orderDetailForm_" + id), "the new order opens for editing");
    }

    @Test
    public void addOrderWithoutNameIsRejected() throws Exception {
        OrderScreens screens = OrderScreens.admin().openOrderList();
        // All orders are counted first, so the final assertion can show that the rejected dialog
        // inserted nothing.
        String count = value("select count(*) from uib_iorder");
        screens.session.wrapperAction(wrapper(screens.task, "orderList"), "action", "add");
        String page = screens.page();
        screens.update(wrapper(page, "orderNewForm"), "Type_Order_Name", "", "Type_Order_Category", "4");

        String answer = screens.session.wrapperAction(wrapper(page, "orderNewFormDialog"), "action", "continue");

        // Status -1 marks the refused save; the reason is read from lastError, not from the
        // answer.
        assertTrue(answer.contains("<status>-1</status>"), answer);
        assertTrue(screens.session.lastError().contains("Ошибка ввода [Наименование]"));
        assertEquals(count, value("select count(*) from uib_iorder"));
    }

    @Test
    public void viewShowsTheOrderReadOnlyWithItsTimingsAndSteps() throws Exception {
        OrderScreens screens = listMenu(OrderScreens.admin().openOrderList(), "view", MALWARE_ORDER);

        String form = wrapper(screens.task, "orderDetailForm_1110001");
        assertTrue(screens.fetch(form).contains("<Type_Order_Name>Реагирование на вредоносное ПО</Type_Order_Name>"));
        // The form script lacks the text 'action', 'save' when the order is only viewed; the
        // operator test below uses the same check.
        assertFalse(screens.task.contains("'action', 'save'"), "no save button when viewing");
        String timings = screens.fetch(wrapper(screens.task, "orderDetailForm_1110001_\\d+_timing"));
        // (?s) lets .* cross line breaks, so the pattern needs a TimingLow of 24 and, somewhere
        // after it, one of 72.
        assertTrue(timings.matches("(?s).*<Type_Order_TimingLow>24</Type_Order_TimingLow>.*<Type_Order_TimingLow>72</Type_Order_TimingLow>.*"), timings);
        String steps = screens.fetch(wrapper(screens.task, "orderDetailForm_1110001_\\d+_stepList"));
        // totalRows, taken out with find, must equal the number of uib_step rows of the order,
        // phases included.
        assertEquals(value("select count(*) from uib_step where sorder = ?", MALWARE_ORDER), find(steps, "<totalRows>(\\d+)<"));
        assertTrue(steps.contains("Удалить вредоносное ПО"), steps);
    }

    @Test
    public void editAndSaveStoresTheOrderAndGoesBackToTheList() throws Exception {
        OrderScreens screens = listMenu(OrderScreens.admin().openOrderList(), "edit", ACCESS_ORDER);
        String form = wrapper(screens.task, "orderDetailForm_1110002");
        assertTrue(screens.task.contains("'action', 'save'"), "an administrator edits the order");
        screens.update(form, "Type_Order_Name", "Реагирование на несанкционированный доступ к серверам", "Type_Order_State", "2");

        // The save answer goes to open, so the list it returns becomes the current task for the
        // last check.
        screens.open(screens.session.wrapperAction(form, "action", "save"));

        assertEquals("Реагирование на несанкционированный доступ к серверам", value("select name from uib_iorder where objectid = ?", ACCESS_ORDER));
        assertEquals("2", value("select state from uib_iorder where objectid = ?", ACCESS_ORDER));
        assertTrue(screens.fetch(wrapper(screens.task, "orderList")).contains("Реагирование на несанкционированный доступ к серверам"));
    }

    @Test
    public void secondReadyDefaultOrderOfACategoryIsRejected() throws Exception {
        // order 1110003 moves to the category of the ready default order 1100011 (seed-incidents.sql)
        String category = value("select category from uib_iorder where state = 2 and mainorderid is null and incidentrules is null");
        // Without a ready default order the conflict cannot be set up, so the test stops here.
        assertNotNull(category);
        OrderScreens screens = listMenu(OrderScreens.admin().openOrderList(), "edit", OLD_ORDER);
        String form = wrapper(screens.task, "orderDetailForm_1110003");
        screens.update(form, "Type_Order_Category", category);
        // The category change is saved on its own first, and the form is opened again, so that the
        // state change is the only change in the refused save.
        screens.open(screens.session.wrapperAction(form, "action", "save"));
        screens = listMenu(screens, "edit", OLD_ORDER);
        form = wrapper(screens.task, "orderDetailForm_1110003");
        screens.update(form, "Type_Order_State", "2");

        String answer = screens.session.wrapperAction(form, "action", "save");

        assertTrue(answer.contains("<status>-1</status>"), answer);
        assertTrue(screens.session.lastError().contains("регламент по умолчанию уже задан"));
        // The refused save leaves the order at state 1.
        assertEquals("1", value("select state from uib_iorder where objectid = ?", OLD_ORDER));
    }

    @Test
    public void copyMakesANewOrderWithCopiesOfItsPhasesAndSteps() throws Exception {
        OrderScreens screens = listMenu(OrderScreens.admin().openOrderList(), "copy", MALWARE_ORDER);
        String dialog = wrapper(screens.page(), "copyOrder");

        screens.open(screens.session.wrapperAction(dialog, "action", "yes"));

        // A copy keeps its source's name with [Копия] appended, and it is found by that name.
        String id = value("select objectid from uib_iorder where name = 'Реагирование на вредоносное ПО [Копия]'");
        assertNotNull(id);
        assertEquals("1", value("select state from uib_iorder where objectid = ?", id));
        assertEquals(value("select count(*) from uib_step where sorder = ?", MALWARE_ORDER), value("select count(*) from uib_step where sorder = ?", id));
        // Counts steps of the copy whose parent is not a step of the copy; zero means no parent
        // link still points into the source order.
        assertEquals("0", value("select count(*) from uib_step s where s.sorder = ? and s.parent is not null"
                + " and not exists (select 1 from uib_step p where p.objectid = s.parent and p.sorder = s.sorder)", id), "steps belong to the copied phases");
        assertNotNull(wrapper(screens.task, "orderDetailForm_" + id), "the copy opens for editing");
    }

    @Test
    public void deleteRemovesTheOrderWithItsSteps() throws Exception {
        OrderScreens screens = listMenu(OrderScreens.admin().openOrderList(), "delete", DRAFT_ORDER);
        String dialog = wrapper(screens.page(), "deleteOrder");

        screens.open(screens.session.wrapperAction(dialog, "action", "yes"));

        assertEquals("0", value("select count(*) from uib_iorder where objectid = ?", DRAFT_ORDER));
        assertEquals("0", value("select count(*) from uib_step where sorder = ?", DRAFT_ORDER));
        // The object rows of the order and of the two other ids listed must be gone as well.
        assertEquals("0", value("select count(*) from uc_object where objectid in ('1110004', '1110051', '1110052')"));
        assertFalse(screens.fetch(wrapper(screens.task, "orderList")).contains("Черновик регламента"));
    }

    @Test
    public void stepDeletedOnTheOrderPageLeavesItsRefreshedListAndTheOrderIsThenDeletedFromTheList() throws Exception {
        OrderScreens screens = OrderScreens.admin().openOrderList();
        String menu = wrapper(screens.task, "orderList_\\d+_Menu");
        // The leak order is copied first, so the deletes below act on the copy and leave the
        // seeded order for other tests.
        screens.listMenu(menu, "copy", LEAK_ORDER);
        screens.open(screens.session.wrapperAction(wrapper(screens.page(), "copyOrder"), "action", "yes"));
        String copy = value("select objectid from uib_iorder where name = 'Реагирование на утечку информации [Копия]'");
        String step = value("select objectid from uib_step where sorder = ? and description = 'Заблокировать учётную запись'", copy);
        // After the copy dialog the copy's page is the current task, so its step list wrapper is
        // read from screens.task now.
        String stepList = wrapper(screens.task, "orderDetailForm_" + copy + "_\\d+_stepList");
        // The same delete item takes a step id here; the dialog then names the step by its number
        // and description.
        screens.listMenu(menu, "delete", step);
        assertTrue(screens.page().contains("Удалить шаг регламента 1 - Заблокировать учётную запись?"));

        // This answer is not passed to open, so screens.task still holds the copy's page and its
        // step list can be fetched.
        String answer = screens.session.wrapperAction(wrapper(screens.page(), "deleteOrder"), "action", "yes");

        assertTrue(answer.contains("<status>0</status>"), answer);
        assertEquals("0", value("select count(*) from uib_step where objectid = ?", step));
        assertFalse(screens.fetch(stepList).contains("<id>" + step + "</id>"), "the step list is read again");
        // openOrderList makes the list the current task again, and the menu wrapper kept from the
        // start is reused for the order delete.
        screens.openOrderList().listMenu(menu, "delete", copy);
        screens.open(screens.session.wrapperAction(wrapper(screens.page(), "deleteOrder"), "action", "yes"));
        assertEquals("0", value("select count(*) from uib_iorder where objectid = ?", copy));
        assertFalse(screens.fetch(wrapper(screens.task, "orderList")).contains("<id>" + copy + "</id>"));
    }

    /** Opens the auto-registration form of an order from its edit form; returns the form's object id. */
    private static String openAutoRegistration(OrderScreens screens, String orderId) throws Exception {
        listMenu(screens.openOrderList(), "edit", orderId);
        // autoRegister on the edit form opens the settings form, and objectId reads the form's id
        // from the wrapper name after the given prefix.
        screens.open(screens.session.wrapperAction(wrapper(screens.task, "orderDetailForm_" + orderId), "action", "autoRegister"));
        return objectId(screens.task, "uibOrderAutoRegisterSettingsForm_template_");
    }

    private static String saveAllInfluences(OrderScreens screens, String formId, int fromDays, int toDays) throws Exception {
        // Dates are sent as dd.MM.yyyy strings counted from now, so 1 and 7 give the period from
        // tomorrow to a week ahead.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd.MM.yyyy");
        // Milliseconds per day as a long, so fromDays * day is computed in long and a large number
        // of days cannot overflow int.
        long day = 24L * 60 * 60 * 1000;
        // The save goes to the allInfluences form of the settings, with ResponsibleList 0 and
        // AutoRegistrationState 1.
        return screens.session.simpleAjax(formId, "form", "allInfluences", "action", "save", "Type_Order_ResponsibleList", "0",
                "Type_Order_IncidentDateFrom", format.format(new java.util.Date(System.currentTimeMillis() + fromDays * day)),
                "Type_Order_IncidentDateTo", format.format(new java.util.Date(System.currentTimeMillis() + toDays * day)),
                "Type_Order_AutoRegistrationState", "1");
    }

    @Test
    public void autoRegisterSavesTheResponsibilityOfTheUsersGroup() throws Exception {
        OrderScreens screens = OrderScreens.admin();
        String formId = openAutoRegistration(screens, ACCESS_ORDER);
        assertTrue(screens.task.contains("Все уровни влияния") && screens.task.contains("Критический"), "a tab per influence level");

        String answer = saveAllInfluences(screens, formId, 1, 7);

        assertTrue(answer.contains("Type_Order_ResponsibleDesignation"), answer);
        // The group is the one whose mainuserid is the user, taking the lowest objectid if there
        // are several.
        String griib = value("select objectid from uib_griib where mainuserid = '1510' order by objectid");
        // The saved row has stepid equal to the order id and influence -1, the values the
        // allInfluences form writes.
        assertEquals("1510", value("select userid from uib_defaultresponsibility where orderid = ? and stepid = ? and influence = -1 and state = 1 and active = 1 and griibid = ?",
                ACCESS_ORDER, ACCESS_ORDER, griib));
        assertEquals("ЦБИ: Для всех уровней влияния", value("select autoregister from uib_iorder where objectid = ?", ACCESS_ORDER));
        // Without this delete the responsibility rows would stay behind for later tests on the
        // same order.
        update("delete from uib_defaultresponsibility where orderid = ?", ACCESS_ORDER);
    }

    @Test
    public void autoRegisterTitleKeepsTheQuotesOfTheOrderName() throws Exception {
        OrderScreens screens = OrderScreens.admin().openOrderList();
        screens.session.wrapperAction(wrapper(screens.task, "orderList"), "action", "add");
        String page = screens.page();
        screens.update(wrapper(page, "orderNewForm"), "Type_Order_Name", "Атака 'нулевого дня' на \"ЦОД\"", "Type_Order_Category", "2");
        screens.open(screens.session.wrapperAction(wrapper(page, "orderNewFormDialog"), "action", "continue"));
        // In SQL the single quotes of the name are doubled, while the double quotes stay as they
        // are.
        String id = value("select objectid from uib_iorder where name = 'Атака ''нулевого дня'' на \"ЦОД\"'");

        openAutoRegistration(screens, id);

        // The title in single quotes escapes only the single quotes, while the task title in
        // double quotes escapes both kinds.
        assertTrue(screens.task.contains("title: 'Автоматическое назначение Атака \\'нулевого дня\\' на \"ЦОД\"'"), screens.task);
        assertTrue(screens.task.contains("_taskTitle_: \"Автоматическое назначение Атака \\'нулевого дня\\' на \\\"ЦОД\\\"\""), screens.task);
    }

    @Test
    public void autoRegisterRejectsAPeriodOfMoreThanAMonth() throws Exception {
        OrderScreens screens = OrderScreens.admin();
        String formId = openAutoRegistration(screens, OLD_ORDER);

        // From tomorrow to 40 days ahead is longer than a month, so the save must be refused and
        // no responsibility rows written.
        String answer = saveAllInfluences(screens, formId, 1, 40);

        assertTrue(answer.contains("Период назначения не должен быть больше одного месяца"), answer);
        assertEquals("0", value("select count(*) from uib_defaultresponsibility where orderid = ?", OLD_ORDER));
    }

    @Test
    public void stepFormOffersTheRolesOfTheOrderAndTheChecksOfThePhase() throws Exception {
        // editchild1 with a step id opens that step's form straight from the order list menu.
        OrderScreens screens = listMenu(OrderScreens.admin().openOrderList(), "editchild1", "1110022");

        String record = screens.fetch(wrapper(screens.task, "stepEditDetailForm_"));
        assertTrue(record.contains("<Type_Step_Description>Удалить вредоносное ПО</Type_Step_Description>"), record);
        assertTrue(record.contains("<_Type_Step_Parent>Устранение</_Type_Step_Parent>"), record);
        assertTrue(screens.task.contains("(3.)"), "the number caption names the phase");
        assertTrue(screens.task.contains("Администратор сети") && screens.task.contains("Администратор АРМ"), "roles of the order");
        assertTrue(screens.task.contains("Проверить отсутствие заражения"), "checks of the phase");
    }

    @Test
    public void operatorSeesTheOrdersButCannotAddOrChangeThem() throws Exception {
        // user1 is not an administrator, so the same list comes without the add button.
        OrderScreens screens = new OrderScreens(AppSession.login("user1", "user1")).openOrderList();
        assertFalse(screens.task.contains("Добавить регламент"), "only administrators add orders");

        // The edit item is still posted, but the form it opens must have no save action.
        listMenu(screens, "edit", MALWARE_ORDER);

        assertTrue(screens.fetch(wrapper(screens.task, "orderDetailForm_1110001")).contains("Реагирование на вредоносное ПО"));
        assertFalse(screens.task.contains("'action', 'save'"), "the form is read-only for an operator");
    }
}
