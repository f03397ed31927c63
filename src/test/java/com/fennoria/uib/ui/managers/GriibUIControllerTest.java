/*
 * Checks the GRIIB list, add, view, edit and delete screens, each test logging in its own session.
 * The list is opened through the menu, and openList returns the page with the list wrapper name
 * found in it. menuItem builds the list's context-menu wrapper from that name and sends an item
 * for one record id, while fillNewGroup fills a new group's form and picks its members but leaves
 * the save to the caller. Outcomes are checked against uib_griib and users rows read with value,
 * and the tests expect groups 1140111 to 1140113 to exist beforehand.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.soz.web.AppSession.own;
import static com.fennoria.soz.web.AppSession.value;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.wrapper;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import org.junit.jupiter.api.Test;

/** GRIIB screens from the uib menu: GriibUIController, GriibController and their forms. */
public class GriibUIControllerTest {

    /** The list task of the menu item and its list wrapper name. */
    private static String[] openList(AppSession session) throws Exception {
        // Element 0 is the page HTML, element 1 the list wrapper name found in it.
        String list = session.menu("uibGriib", "startsearch", "griib");
        return new String[] {list, wrapper(list, "griibList")};
    }

    /**
     * The menu wrapper is the list's own name plus "_Menu"; nodeId and taskId are both "griib_"
     * plus the action.
     */
    private static String menuItem(AppSession session, String[] list, String action, String recordId) throws Exception {
        return session.act(wrapper(list[0], own(list[1]) + "_Menu"), "nodeId", "griib_" + action, "controller", "uibGriib",
                "action", action, "taskId", "griib_" + action, "id", recordId);
    }

    /** Opens the add form and fills it: name, manager (item index), deputies (item indexes), members. */
    private static String[] fillNewGroup(AppSession admin, String name, String manager, String deputies) throws Exception {
        // Always starts from a fresh list task, so repeated calls in one test each get a new add
        // form.
        String[] list = openList(admin);
        String form = admin.act(list[1], "action", "add");
        assertTrue(form.contains("Создание ГРИИБ"), form);
        String formWrapper = wrapper(form, "griibDetailForm");
        admin.ajax("_ui_wrapper_", formWrapper, "_operationType", "update", "Type_Griib_Name", name,
                "Type_Griib_UsersList", manager, "Type_Griib_DeputyUsersList", deputies, "Type_Griib_GriibTarget", "Дежурство");
        // Members are chosen in the form's user list sub-wrapper by record ids.
        admin.ajax("_ui_wrapper_", wrapper(form, own(formWrapper) + "_userList"), "action", "select", "selectedRecordIds", "1140001,1140002,1510");
        // Returns the list wrapper and the form wrapper; nothing is saved yet.
        return new String[] {list[1], formWrapper};
    }

    @Test
    public void listShowsTheGroupsStoredInTheDatabase() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[] list = openList(admin);
        assertTrue(list[0].contains("Добавить ГРИИБ"), list[0]);
        String rows = admin.ajax("_ui_wrapper_", list[1], "action", "refresh");
        // The manager designation shown in the grid must equal the stored column for group
        // 1140111.
        assertTrue(rows.contains("<Type_Griib_Name>ГРИИБ Центр</Type_Griib_Name><Type_Griib_MainUserDesignation>"
                + value("select mainuserdesignation from uib_griib where objectid = ?", "1140111") + "<"), rows);
        // "? is not null" with "all" is always true, so this counts every row; the grid's total
        // must match it.
        assertTrue(rows.contains("<totalRows>" + value("select count(*) from uib_griib where ? is not null", "all") + "</totalRows>"), rows);
    }

    @Test
    public void addSavesTheGroupWithItsManagerDeputiesAndMembers() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        // Manager is item 0 and deputy item 1, so they are different users.
        String[] wrappers = fillNewGroup(admin, "ГРИИБ ночной смены", "0", "1");
        admin.act(wrappers[1], "action", "save");

        String id = value("select objectid from uib_griib where name = ?", "ГРИИБ ночной смены");
        String mainUserId = value("select mainuserid from uib_griib where objectid = ?", id);
        // The expected designation joins last name, first name and father's name with single
        // spaces.
        String manager = value("select lastname || ' ' || firstname || ' ' || fathername from users where id = cast(? as integer)", mainUserId);
        assertEquals(manager, value("select mainuserdesignation from uib_griib where objectid = ?", id));
        assertEquals("Дежурство", value("select griibtarget from uib_griib where objectid = ?", id));
        // the manager is neither a deputy nor a member, the deputy no member
        String deputies = value("select deputyuserstext from uib_griib where objectid = ?", id);
        String members = value("select userstext from uib_griib where objectid = ?", id);
        // Fails if there are no deputies or if the manager or deputy also appears in a later list.
        assertFalse(deputies.isEmpty() || deputies.contains(manager) || members.contains(manager) || members.contains(deputies), deputies + "/" + members);
        // the list refreshed by the save shows the new group
        assertTrue(admin.ajax("_ui_wrapper_", wrappers[0], "action", "refresh").contains("ГРИИБ ночной смены"));
    }

    @Test
    public void saveWithoutNameOrWithTakenNameIsRejected() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        // Row count before the three rejected saves, compared at the end to show none was stored.
        String count = value("select count(*) from uib_griib where ? is not null", "all");

        String[] wrappers = fillNewGroup(admin, "", "0", "1");
        admin.act(wrappers[1], "action", "save");
        // An empty name is rejected as an input error on Name.
        assertTrue(admin.lastError().contains("<errorMessage>Ошибка ввода [Name]</errorMessage>"), admin.lastError());

        // names are unique whatever the letter case
        wrappers = fillNewGroup(admin, "гРИИБ центр", "0", "1");
        admin.act(wrappers[1], "action", "save");
        assertTrue(admin.lastError().contains("ГРИИБ с заданным именем уже существует"), admin.lastError());

        // a group needs a deputy
        wrappers = fillNewGroup(admin, "ГРИИБ без заместителя", "0", "");
        admin.act(wrappers[1], "action", "save");
        assertTrue(admin.lastError().contains("Ошибка ввода"), admin.lastError());

        assertEquals(count, value("select count(*) from uib_griib where ? is not null", "all"));
    }

    @Test
    public void viewAndDisplayAreReadOnly() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[] list = openList(admin);
        // Both actions must open the same read-only form without a save button.
        for (String action : new String[] {"view", "display"}) {
            String page = menuItem(admin, list, action, "1140111");
            assertTrue(page.contains("Информация о ГРИИБ") && !page.contains("Сохранить"), page);
            // The form wrapper carries the record id, here 1140111.
            String record = admin.ajax("_ui_wrapper_", wrapper(page, "griibDetailForm_1140111"), "_operationType", "fetch");
            assertTrue(record.contains("<Type_Griib_DeputyUsersText>" + value("select deputyuserstext from uib_griib where objectid = ?", "1140111")), record);
        }
        // a group of a manager and a deputy only (no members) opens too
        assertTrue(menuItem(admin, list, "view", "1140113").contains("Информация о ГРИИБ"));
    }

    @Test
    public void editSavesChanges() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String page = menuItem(admin, openList(admin), "edit", "1140111");
        assertTrue(page.contains("Изменение ГРИИБ") && page.contains("Сохранить"), page);
        String form = wrapper(page, "griibDetailForm_1140111");
        // The manager and deputy item indexes are sent again along with the changed target.
        admin.ajax("_ui_wrapper_", form, "_operationType", "update", "Type_Griib_GriibTarget", "Круглосуточное реагирование",
                "Type_Griib_UsersList", "0", "Type_Griib_DeputyUsersList", "1");
        admin.act(form, "action", "save");
        assertEquals("Круглосуточное реагирование", value("select griibtarget from uib_griib where objectid = ?", "1140111"));
    }

    @Test
    public void renameThatOnlyChangesTheLetterCaseIsSaved() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[] wrappers = fillNewGroup(admin, "ГРИИБ выходного дня", "0", "1");
        admin.act(wrappers[1], "action", "save");
        String id = value("select objectid from uib_griib where name = ?", "ГРИИБ выходного дня");
        String form = wrapper(menuItem(admin, openList(admin), "edit", id), "griibDetailForm_" + id);
        admin.ajax("_ui_wrapper_", form, "_operationType", "update", "Type_Griib_Name", "ГРИИБ Выходного Дня",
                "Type_Griib_UsersList", "0", "Type_Griib_DeputyUsersList", "1");
        admin.act(form, "action", "save");
        // The name check must not reject a name matching the group's own row; lastError is the
        // failure message.
        assertEquals("ГРИИБ Выходного Дня", value("select name from uib_griib where objectid = ?", id), admin.lastError());
    }

    @Test
    public void editOfAnotherRoadsGroupOpensReadOnly() throws Exception {
        // A non-admin session, used to see road-based visibility and access.
        AppSession user = AppSession.login("user1", "user1");
        String[] list = openList(user);
        // user1 works in road 2: the road 1 groups are not listed, and edit falls back to display
        assertFalse(user.ajax("_ui_wrapper_", list[1], "action", "refresh").contains("ГРИИБ Центр"));
        // Edit is requested for a road 1 group that this user's list does not show.
        String page = menuItem(user, list, "edit", "1140111");
        assertTrue(page.contains("Информация о ГРИИБ") && !page.contains("Сохранить"), page);
    }

    @Test
    public void deleteAsksAndRemovesTheGroup() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[] list = openList(admin);
        // Sends the delete menu item for group 1140112; the answer is the confirmation page.
        String page = admin.go("_ui_wrapper_", wrapper(list[0], own(list[1]) + "_Menu"), "nodeId", "griib_delete", "controller", "uibGriib",
                "action", "delete", "taskId", "griib_delete", "id", "1140112");
        // The question embeds the group's name, "ГРИИБ Резерв".
        assertTrue(page.contains("Удалить ГРИИБ ГРИИБ Резерв?"), page);
        // Answers "yes" in the delete confirmation dialog.
        admin.act(wrapper(page, "deleteOrder"), "action", "yes");
        assertEquals(null, value("select objectid from uib_griib where objectid = ?", "1140112"));
        // The refreshed list no longer shows the deleted group.
        assertFalse(admin.ajax("_ui_wrapper_", list[1], "action", "refresh").contains("ГРИИБ Резерв"));
    }
}
