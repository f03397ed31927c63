/*
 * Exercises the response rule screens over HTTP with AppSession and checks the results in
 * uib_rule. openSearch opens the rule search task and derives the search form, list and list-menu
 * wrappers from it. It returns them in a four-element array that the tests index by position, and
 * menuItem posts a list-menu action for one record. Each test logs in as admin and searches, adds,
 * edits, views or deletes a rule, reading list rows through ajax refresh calls.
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

/** Response rule screens from the uib menu: RuleUIController, RuleController, Rule_EventManager and its list menu. */
public class RuleUIControllerTest {

    /** A read-only name field: its keys are filtered to moving keys only. */
    private static boolean readOnlyName(String page) {
        // Matches a line that defines the Type_Rule_Name field and also filters keys with
        // keyName.indexOf('Arrow_'); [^\n]* keeps both on one line, while (?s) lets the rest of
        // the page span lines.
        return page.matches("(?s).*name: \"Type_Rule_Name\"[^\n]*keyName.indexOf\\('Arrow_'\\).*");
    }

    /** {search task script, search form wrapper, list wrapper, list menu wrapper} */
    private static String[] openSearch(AppSession session) throws Exception {
        String search = session.menu("uibRule", "startsearch", "rules");
        String form = wrapper(search, "orderSearchForm");
        // The list and menu wrappers are named after the form's own part, so they are found from
        // own(form) with the suffixes _list and _Menu.
        String list = wrapper(search, own(form) + "_list");
        return new String[] {search, form, list, wrapper(search, own(form) + "_Menu")};
    }

    private static String menuItem(AppSession session, String[] search, String action, String recordId) throws Exception {
        // nodeId and taskId are rule_ followed by the action, so each action opens its own task.
        return session.act(search[3], "nodeId", "rule_" + action, "controller", "uibRule", "action", action,
                "taskId", "rule_" + action, "id", recordId);
    }

    @Test
    public void searchListsTheRulesAndMarksOutOfDateOnes() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[] search = openSearch(admin);
        String rows = admin.ajax("_ui_wrapper_", search[2], "action", "refresh");
        // The condition is true for every row because the bound value is not null, so the list
        // must show every rule.
        assertTrue(rows.contains("<totalRows>" + value("select count(*) from uib_rule where ? is not null", "all") + "</totalRows>"), rows);
        assertTrue(rows.contains("<Type_Rule_Name>Подбор паролей</Type_Rule_Name>"), rows);
        // the rule whose end date has passed is flagged, the open-ended one is not
        assertTrue(rows.matches("(?s).*<Type_Rule_Name>Массовая рассылка</Type_Rule_Name>.*?<Type_Rule_IsOutOfDate>true<.*"), rows);
        // As in the line above, the lazy .*? binds the flag to the first IsOutOfDate after the
        // name, the flag of that same row.
        assertTrue(rows.matches("(?s).*<Type_Rule_Name>Подбор паролей</Type_Rule_Name>.*?<Type_Rule_IsOutOfDate>false<.*"), rows);

        // the name criterion ignores the letter case
        admin.ajax("_ui_wrapper_", search[1], "_operationType", "update", "Type_Rule_Name", "подбор ПАРОЛЕЙ");
        // The criterion is stored with an update first, then the search action runs it, and the
        // refresh reads the single result.
        admin.act(search[1], "action", "search");
        rows = admin.ajax("_ui_wrapper_", search[2], "action", "refresh");
        assertTrue(rows.contains("<totalRows>1</totalRows>") && rows.contains("<id>1140101</id>"), rows);
    }

    @Test
    public void addSavesANewRule() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[] search = openSearch(admin);
        // act returns the task that add opened, and the detail form's wrapper is read from it.
        String form = admin.act(search[2], "action", "add");
        String formWrapper = wrapper(form, "ruleDetailForm");
        // a new rule starts active, of the first event type, from now on
        String record = admin.ajax("_ui_wrapper_", formWrapper, "_operationType", "fetch");
        assertTrue(record.contains("<Type_Rule_State>1</Type_Rule_State>") && record.contains("<Type_Rule_Eventtype>0</Type_Rule_Eventtype>"), record);

        admin.ajax("_ui_wrapper_", formWrapper, "_operationType", "update", "Type_Rule_Name", "Вредоносный код",
                "Type_Rule_Description", "Три заражения за час", "Type_Rule_Eventcount", "3", "Type_Rule_Eventdatelength", "60", "Type_Rule_Eventpriority", "3");
        admin.act(formWrapper, "action", "save");
        String id = value("select objectid from uib_rule where name = ?", "Вредоносный код");
        // Four columns joined with | are checked at once; state 1 is the default shown by the
        // fetch above, not a value that was sent.
        assertEquals("3|60|3|1", value("select eventcount || '|' || eventdatelength || '|' || eventpriority || '|' || state from uib_rule where objectid = ?", id));
        // the search form was searched again after the save
        assertTrue(admin.ajax("_ui_wrapper_", search[2], "action", "refresh").contains("<id>" + id + "</id>"));
    }

    @Test
    public void saveWithoutNameIsRejected() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[] search = openSearch(admin);
        String formWrapper = wrapper(admin.act(search[2], "action", "add"), "ruleDetailForm");
        admin.ajax("_ui_wrapper_", formWrapper, "_operationType", "update", "Type_Rule_Name", "", "Type_Rule_Description", "без имени");
        admin.act(formWrapper, "action", "save");
        // The refusal is read from lastError; the count that follows shows no row was saved.
        assertTrue(admin.lastError().contains("<errorMessage>Ошибка ввода [Name]</errorMessage>"), admin.lastError());
        assertEquals("0", value("select count(*) from uib_rule where description = ?", "без имени"));
    }

    @Test
    public void viewDisplayAreReadOnlyAndEditSaves() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[] search = openSearch(admin);
        // Editing the seeded rule must give a name field that accepts any key.
        String page = menuItem(admin, search, "edit", "1140101");
        assertFalse(readOnlyName(page), page);
        String form = wrapper(page, "ruleDetailForm_1140101");
        admin.ajax("_ui_wrapper_", form, "_operationType", "update", "Type_Rule_Eventcount", "7");
        admin.act(form, "action", "save");
        assertEquals("7", value("select eventcount from uib_rule where objectid = ?", "1140101"));

        // view and display each get a fresh login and search, so the edit task opened above plays
        // no part in their pages.
        for (String action : new String[] {"view", "display"}) {
            AppSession session = AppSession.login("admin", "admin");
            page = menuItem(session, openSearch(session), action, "1140101");
            assertTrue(readOnlyName(page), page);
        }
    }

    @Test
    public void deleteAsksAndRemovesTheRule() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[] search = openSearch(admin);
        // go returns the reloaded page, where the delete question and its deleteRule wrapper
        // appear.
        String page = admin.go("_ui_wrapper_", search[3], "nodeId", "rule_delete", "controller", "uibRule", "action", "delete",
                "taskId", "rule_delete", "id", "1140102");
        assertTrue(page.contains("Удалить правило Сканирование портов?"), page);
        admin.act(wrapper(page, "deleteRule"), "action", "yes");
        // value gives null when the query finds no row, which is what a deleted rule must give.
        assertEquals(null, value("select objectid from uib_rule where objectid = ?", "1140102"));
        assertFalse(admin.ajax("_ui_wrapper_", search[2], "action", "refresh").contains("Сканирование портов"));
    }
}
