/*
 * Drives the user administration screens through AppSession the way the workstation does. Each
 * test logs in, opens a menu item and takes the generated component ids out of the returned page
 * with objectId or wrapper. It then posts saves and actions to those ids and checks both the
 * server's answers and the rows left in the database through value. The calls follow the screens'
 * own order: fields are saved into a form with simpleAjax before continue submits them, and a list
 * is searched before a row is opened from it. All tests share the seeded database.
 */
package com.fennoria.soz.ui.managers;

import static com.fennoria.soz.web.AppSession.objectId;
import static com.fennoria.soz.web.AppSession.value;
import static com.fennoria.soz.web.AppSession.wrapper;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.soz.server.utils.scheduler.UserActionsSaverScheduledTask;
import com.fennoria.soz.web.AppSession;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * The user administration jobs of the uib menu (users, orgunits, responsibility areas, passwords,
 * password levels, user actions), driven as the workstation drives them, checked against the
 * database. Seed: src/main/resources/sql/seed-users.sql (orgunit 1080201 and its users).
 */
public class UserJobsTest {

    /**
     * Each call opens a new session as the admin account; the tests that need another user log in
     * themselves.
     */
    private static AppSession admin() throws Exception {
        return AppSession.login("admin", "admin");
    }

    @Test
    public void usersAreSearchedByOrgunitAndByName() throws Exception {
        AppSession s = admin();
        // startsearch opens the orgunit tree, whose component id is the one found with an empty
        // prefix.
        String tree = s.menu("User", "startsearch", "users");
        String treeId = objectId(tree, "");
        // The tree answers with script-like object text, so the whole answer is matched as a
        // dotall regex; the root branch's user count may be any number, while the seeded sector's
        // count is pinned at 2.
        assertTrue(s.simpleAjax(treeId).matches("(?s).*\\{id: '1',Type_Orgunit_Name: 'Зона ответственности - ЦБИ'.*\\{id: '1001',Type_Orgunit_Name: 'Центральная дирекция',Type_Orgunit_UserAmount:\\d+,Type_Orgunit_ParentOrgunitId: '1',.*"));
        assertTrue(s.simpleAjax(treeId).matches("(?s).*\\{id: '1080202',Type_Orgunit_Name: 'Сектор мониторинга[^']*',Type_Orgunit_UserAmount:2,Type_Orgunit_ParentOrgunitId: '1080201'.*"));

        // searchchild1 on orgunit 1080201 opens its user search, a criteria form and a list grid
        // told apart by their template prefixes.
        String search = s.act(treeId, "action", "searchchild1", "id", "1080201");
        String criteria = objectId(search, "uibUserCriteriaForm_template_");
        String list = objectId(search, "uibUserListGrid_template_");
        // The grid is read like a paged data source: rows 0 to 75, sorted by full name ascending.
        String found = s.simpleAjax(list, "sortField", "Type_User_Fio", "sortDirection", "ascending", "startRow", "0", "endRow", "75");
        assertTrue(found.contains("Правкина Елена Сергеевна") && found.contains("Сменов Семён Петрович"), found);
        assertFalse(found.contains("Давнов"), found); // works in the child orgunit

        // Saving the criteria form narrows the list; a lowercase fragment is sent, so the test
        // expects a case-insensitive substring match on the full name.
        s.simpleAjax(criteria, "action", "save", "Type_User_Fio", "сергеевна");
        found = s.simpleAjax(list, "sortField", "Type_User_Fio", "sortDirection", "ascending", "startRow", "0", "endRow", "75");
        // startsWith pins the total of 1 as well as the single row's id and name.
        assertTrue(found.startsWith("{totalRows: 1, data: [{id: '1080006',Type_User_Fio: 'Правкина Елена Сергеевна'"), found);
    }

    @Test
    public void usersAreSearchedByTheFullNameAsTheListShowsIt() throws Exception {
        AppSession s = admin();
        // Same search screen as in the test above, reached in one chained line.
        String search = s.act(objectId(s.menu("User", "startsearch", "users"), ""), "action", "searchchild1", "id", "1080201");
        String criteria = objectId(search, "uibUserCriteriaForm_template_");
        String list = objectId(search, "uibUserListGrid_template_");
        // last name, first name, father's name
        s.simpleAjax(criteria, "action", "save", "Type_User_Fio", "Правкина Елена");
        String found = s.simpleAjax(list, "sortField", "Type_User_Fio", "sortDirection", "ascending", "startRow", "0", "endRow", "75");
        assertTrue(found.startsWith("{totalRows: 1, data: [{id: '1080006',Type_User_Fio: 'Правкина Елена Сергеевна'"), found);
    }

    @Test
    public void newUserNeedsItsRequiredFieldsAndAPasswordThenIsSaved() throws Exception {
        AppSession s = admin();
        String tree = objectId(s.menu("User", "startsearch", "users"), "");
        String form = objectId(s.act(tree, "action", "addchild1", "id", "1080201"), "");
        // Only the last name and login are saved first, so continue must refuse the record: no
        // password has been generated and no category is set.
        s.simpleAjax(form, "action", "save", "Type_User_LastName", "Новиков", "Type_User_Login", "newuser");
        // act returns the server's answer, here the field errors keyed by field name.
        String errors = s.act(form, "action", "continue");
        assertTrue(errors.contains("Type_User_Login: \"Для регистрации пользователя необходимо выполнить генерацию пароля\""), errors);
        assertTrue(errors.contains("Type_User_Category_list: \"Обязательное поле\""), errors);

        s.act(form, "action", "generatePassword");
        // A bare simpleAjax on the form returns its record, which now holds the generated password
        // in single quotes; the value still carries the record's escapes, which the next step
        // strips, e.g. the text a\'b becomes a'b.
        Matcher generated = Pattern.compile("Type_User_Password: '([^']+)'").matcher(s.simpleAjax(form));
        assertTrue(generated.find());
        // the form's record escapes backslashes and quotes of the text (IscUIHelper.value2JSON)
        String password = generated.group(1).replaceAll("\\\\(.)", "$1");
        // Category 0 and the remaining fields complete the record, so the second continue saves
        // it.
        s.simpleAjax(form, "action", "save", "Type_User_FirstName", "Николай", "Type_User_FatherName", "Ильич", "Type_User_UserPosition", "Инженер",
                "Type_User_Email", "newuser@sec.local", "Type_User_Category_list", "0");
        s.act(form, "action", "continue");

        // The new user is stored under the orgunit it was added from, and the concatenation shows
        // changepassword as true.
        assertEquals("1080201 Новиков Инженер true", value("select orgunitid || ' ' || lastname || ' ' || position || ' ' || changepassword from users where login = 'newuser'"));
        // The database keeps a SHA-256 form of the password, so it is checked with matchesSHA256
        // rather than compared as text.
        assertTrue(CryptoModule.getInstance().matchesSHA256(password, value("select password from users where login = 'newuser'")));
    }

    @Test
    public void newUserWithoutLoginIsRefused() throws Exception {
        AppSession s = admin();
        String tree = objectId(s.menu("User", "startsearch", "users"), "");
        String form = objectId(s.act(tree, "action", "addchild1", "id", "1080201"), "");
        // The password is generated first, so the missing login is the error left to check.
        s.act(form, "action", "generatePassword");
        s.simpleAjax(form, "action", "save", "Type_User_LastName", "Безлогинов", "Type_User_Email", "nologinuser@sec.local", "Type_User_Category_list", "0");
        String errors = s.act(form, "action", "continue");
        assertTrue(errors.contains("Type_User_Login: \"Обязательное поле\""), errors);
        // A count of 0 shows the refused record was never written.
        assertEquals("0", value("select count(*) from users where lastname = 'Безлогинов'"));
    }

    @Test
    public void userIsEditedFromTheList() throws Exception {
        AppSession s = admin();
        String tree = objectId(s.menu("User", "startsearch", "users"), "");
        String list = objectId(s.act(tree, "action", "searchchild1", "id", "1080201"), "uibUserListGrid_template_");
        // The grid is fetched once before the edit, which names the row both by its id and by its
        // recordNum in that fetch.
        s.simpleAjax(list, "sortField", "Type_User_Fio", "sortDirection", "ascending");
        String form = objectId(s.act(list, "action", "edit", "id", "1080006", "recordNum", "0"), "");
        String shown = s.simpleAjax(form);
        assertTrue(shown.contains("Type_User_Login: 'edituser'"));
        assertTrue(shown.contains("Type_User_Phone: '+7 000 000-00-06'"));

        // An invalid email makes continue answer with a field error for that field.
        s.simpleAjax(form, "action", "save", "Type_User_Email", "wrong address", "Type_User_Category_list", "0");
        assertTrue(s.act(form, "action", "continue").contains("Type_User_Email: \"Некорректное значение поля\""));
        // a cleared field is cleared in the database too
        s.simpleAjax(form, "action", "save", "Type_User_Email", "pravkina@sec.local", "Type_User_UserPosition", "Старший оператор", "Type_User_Phone", "");
        s.act(form, "action", "continue");

        assertEquals("Старший оператор pravkina@sec.local edituser", value("select position || ' ' || email || ' ' || login from users where id = 1080006"));
        // PostgreSQL prints a bare boolean column as t, unlike the || concatenations above, which
        // give true.
        assertEquals("t", value("select phone is null from users where id = 1080006"));
    }

    @Test
    public void orgunitsAreAddedAndEditedInTheTree() throws Exception {
        AppSession s = admin();
        String tree = objectId(s.menu("User", "startsearch", "users"), "");
        // addchild2 on a tree node opens a form for a child orgunit, where addchild1 opened a user
        // form.
        String form = objectId(s.act(tree, "action", "addchild2", "id", "1080201"), "");
        // save validates at once and answers with the errors object when the name is empty.
        assertTrue(s.simpleAjax(form, "action", "save", "Type_Orgunit_Name", "").contains("{errors: {Type_Orgunit_Name: \"Обязательное поле\"}}"));
        s.simpleAjax(form, "action", "save", "Type_Orgunit_Name", "Группа аудита", "Type_Orgunit_ExtendedName", "Группа аудита безопасности");
        s.act(form, "action", "continue");
        // The new orgunit takes its parent from the node it was added under; roadid 2 is the value
        // the test expects, not one it posts.
        assertEquals("1080201 2 Группа аудита безопасности", value("select parentorgunitid || ' ' || roadid || ' ' || extendedname from orgunit where name = 'Группа аудита'"));

        form = objectId(s.act(tree, "action", "editOrgunit", "id", "1080202"), "");
        // The parent field of an opened orgunit shows the parent's name rather than its id.
        assertTrue(s.simpleAjax(form).contains("Type_Orgunit_ParentOrgunitId: 'Отдел защиты информации'"));
        s.simpleAjax(form, "action", "save", "Type_Orgunit_Name", "Сектор мониторинга СОБ");
        s.act(form, "action", "continue");
        assertEquals("Сектор мониторинга СОБ", value("select name from orgunit where id = 1080202"));
    }

    @Test
    public void anOrgunitNameOfTwoLinesIsShownInItsForm() throws Exception {
        AppSession s = admin();
        String tree = objectId(s.menu("User", "startsearch", "users"), "");
        String form = objectId(s.act(tree, "action", "addchild2", "id", "1080201"), "");
        // The extended name is posted with a CR LF pair inside it.
        s.simpleAjax(form, "action", "save", "Type_Orgunit_Name", "Группа связи", "Type_Orgunit_ExtendedName", "Группа связи\r\nи оповещения");
        s.act(form, "action", "continue");
        // The new orgunit's id is given on save, so it is read back from the database by name.
        form = objectId(s.act(tree, "action", "editOrgunit", "id", value("select id from orgunit where name = 'Группа связи'")), "");
        // the line break reaches the form's script escaped, inside its quoted value
        String data = s.simpleAjax(form);
        // In the Java literal, \\r\\n stands for backslash-r backslash-n text, so the answer must
        // hold the escapes and not a raw line break inside the quoted value.
        assertTrue(data.contains("Type_Orgunit_ExtendedName: 'Группа связи\\r\\nи оповещения'"), data);
    }

    @Test
    public void responsibilityAreaIsAddedToTheAreaListsAndDeleted() throws Exception {
        AppSession s = admin();
        String tree = objectId(s.menu("User", "startsearch", "users"), "");
        // addResponsibilityArea takes no node id, unlike the addchild actions.
        String form = objectId(s.act(tree, "action", "addResponsibilityArea"), "");
        // The first save reuses a short name already seeded, so the duplicate check fails.
        assertTrue(s.simpleAjax(form, "action", "save", "ShortName", "ЦБИ", "Name", "Южный филиал", "Code", "03-ЮФ")
                .contains("ShortName: \"Зона ответственности с указанным наименованием уже существует\""));
        // The code 03-ЮФ-1 has 7 characters, over the limit of 5; 03-ЮФ, saved next, has exactly
        // 5.
        assertTrue(s.simpleAjax(form, "action", "save", "ShortName", "ЮФ", "Code", "03-ЮФ-1").contains("Code: \"Значение поля не может содержать более 5-ти символов\""));
        s.simpleAjax(form, "action", "save", "ShortName", "ЮФ", "Name", "Южный филиал", "Code", "03-ЮФ");
        s.act(form, "action", "continue");

        // An area becomes list items of three value types. Under the two orgunit types the code is
        // the item's name and the short name its note; under the road type the short name is the
        // item's name. Deleted items are left out, so the count falls back to 0 after the delete.
        String items = "select count(*) from uc_listitem li join uc_valuetype vt on vt.valuetypeid = li.valuetypelistid where not li.isdeleted and"
                + " (vt.name in ('Type_Incident_Orgunit', 'Type_IncidentPhase_Orgunit') and li.name = '03-ЮФ' and li.note = 'ЮФ' or vt.name = 'Type_TargetObject_RoadId' and li.name = 'ЮФ')";
        assertEquals("3", value(items));
        // The tree shows the new area under its short name, after the same label as the seeded
        // area.
        assertTrue(s.simpleAjax(tree).contains("Type_Orgunit_Name: 'Зона ответственности - ЮФ'"));

        // the new area is opened from the tree and deleted, which keeps the areas of the other tests as seeded
        String index = value("select li.listitemindex from uc_listitem li join uc_valuetype vt on vt.valuetypeid = li.valuetypelistid"
                + " where vt.name = 'Type_Incident_Orgunit' and li.name = '03-ЮФ'");
        // The tree opens an area by the listitemindex of its Type_Incident_Orgunit item, not by an
        // orgunit id.
        form = objectId(s.act(tree, "action", "editOrgunit", "id", index), "");
        assertTrue(s.simpleAjax(form).contains("Code: '03-ЮФ'"));
        // delete answers with a confirmation dialog; the delete happens only when that dialog's id
        // is posted back with yes.
        String dialog = s.act(form, "action", "delete");
        s.act(form, "dialog", objectId(dialog, ""), "action", "yes");
        assertEquals("0", value(items));
    }

    @Test
    public void passwordIsChangedUnderTheRulesOfItsLevelAndHistory() throws Exception {
        // level "средний": 8 characters, small and capital letters, digits, the last 3 passwords
        AppSession s = AppSession.login("changeuser", "Change1Pass");
        String form = objectId(s.menu("User", "changepassword", "changepassword"), "");
        // Old1Pass has 8 characters, with small and capital letters and a digit, so its rejection
        // comes from the history check.
        s.simpleAjax(form, "action", "save", "Type_User_OldPassword", "Change1Pass", "Type_User_Password", "Old1Pass", "Type_User_Password2", "Old1Pass");
        String check = s.act(form, "action", "continue");
        // continue answers with the outcome of each rule as well as the field errors.
        assertTrue(check.contains("Type_PasswordLevel_CheckPasswordHistory: false"), check);
        assertTrue(check.contains("Type_User_Password: \"Новый пароль не удовлетворяет требованиям к паролю\""), check);

        // Three faults at once: a wrong current password, a new password holding the user's last
        // name, and a confirmation that differs from it.
        s.simpleAjax(form, "action", "save", "Type_User_OldPassword", "wrong", "Type_User_Password", "Сменов12X", "Type_User_Password2", "Сменов12Y");
        // check validates without submitting and reports all three faults.
        check = s.simpleAjax(form, "action", "check");
        assertTrue(check.contains("Type_User_OldPassword: \"Неправильно указан текущий пароль\""), check);
        assertTrue(check.contains("Type_PasswordLevel_PasswordCompare: false"), check); // holds the last name
        assertTrue(check.contains("Type_User_Password2: \"Подтверждение пароля указано неверно\""), check);

        s.simpleAjax(form, "action", "save", "Type_User_OldPassword", "Change1Pass", "Type_User_Password", "New1Pass", "Type_User_Password2", "New1Pass");
        assertTrue(s.act(form, "action", "continue").contains("Пароль успешно изменен"));
        // After the change, the users row holds the new password and the newest history row, the
        // highest ordernumber, holds the one it replaced.
        assertTrue(CryptoModule.getInstance().matchesSHA256("New1Pass", value("select password from users where id = 1080005")));
        assertTrue(CryptoModule.getInstance().matchesSHA256("Change1Pass",
                value("select password from uib_passwordhistory where userid = 1080005 order by ordernumber desc limit 1")));
    }

    @Test
    public void passwordLevelsAreListedAddedAndOpened() throws Exception {
        AppSession s = admin();
        // The password levels open as a grid, whose id is found with an empty prefix.
        String grid = objectId(s.menu("uibPasswordLevel", "startsearch", "passwordLevels"), "");
        String levels = s.simpleAjax(grid, "sortField", "Type_PasswordLevel_Name", "sortDirection", "ascending");
        // The grid answers with double-quoted values, unlike the single-quoted records of the
        // forms.
        assertTrue(levels.contains("{id: \"3\",Type_PasswordLevel_Name: \"высокий\""), levels);

        String form = objectId(s.act(grid, "action", "add"), "");
        // Saving an empty form answers with the name error alone.
        assertEquals("{response : {errors: {Type_PasswordLevel_Name: \"Обязательное поле\"}}}", s.simpleAjax(form, "action", "save").trim());
        s.simpleAjax(form, "action", "save", "Type_PasswordLevel_Name", "особый", "Type_PasswordLevel_PasswordLength", "6",
                "Type_PasswordLevel_DigitsRequired", "true", "Type_PasswordLevel_AuthenticationAttemptsAmount", "4");
        assertTrue(s.act(form, "action", "continue").contains("Данные успешно сохранены"));
        // The stored length and attempt count are 10 and 7, not the posted 6 and 4, so the server
        // does not keep these two values as posted.
        assertEquals("10 true 7", value("select passwordlength || ' ' || digitsrequired || ' ' || authenticationattemptsamount from uib_passwordlevel where name = 'особый'"));

        // a built-in level opens read-only
        String opened = s.act(grid, "action", "open", "id", "2");
        // Level 2 opens with canEdit false and without a save button.
        assertTrue(opened.contains("canEdit: false") && !opened.contains("title: \"Сохранить\""), opened);
        assertTrue(s.simpleAjax(objectId(opened, "")).contains("Type_PasswordLevel_Name: 'средний'"));
    }

    @Test
    public void userActionsSavedFromTheLogAreFoundByTheAuditSearch() throws Exception {
        // A login with a wrong password is expected to leave an entry for edituser in the
        // user-operation log; the session itself is not used.
        AppSession.login("edituser", "wrong");
        // the roll of the user-operation log, as the saver finds it: useroperations.log.<date-hour-minute>
        File log = new File(((FileAppender) Logger.getLogger("useroperations").getAppender("useroperations")).getFile());
        File rolled = new File(log.getParentFile(), log.getName() + "." + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()));
        // The log is copied rather than moved, so the live file stays in place for its appender.
        Files.copy(log.toPath(), rolled.toPath());
        // runTimerTask runs the saver once; it is expected to store the rolled file's entries in
        // soz_useraction and remove the file, which the next line checks.
        AppSession.runTimerTask(UserActionsSaverScheduledTask.class);
        assertFalse(rolled.exists());
        // The failed login is expected to be stored with operation 0 and state false.
        assertEquals("0 false", value("select operationid || ' ' || state from soz_useraction where userdesignation = 'edituser' limit 1"));

        AppSession s = admin();
        String page = s.menu("UserAction", "startsearch", "userActions");
        // This screen is reached by a wrapper name pattern and driven through data, which answers
        // in XML rather than the script text of the screens above.
        String form = wrapper(page, ".*userActionSearchForm.*");
        // The update stores the criteria; the trailing * in the designation is expected to match
        // edituser.
        s.data(form, "_operationType", "update", "Type_UserAction_UserDesignation", "edit*");
        // A fetch from the list source with action search runs the search on the stored criteria.
        String found = s.data(form, "_operationType", "fetch", "_source_", "list", "action", "search");
        assertTrue(found.matches("(?s).*<totalRows>[1-9]\\d*</totalRows>.*edituser.*"), found);
    }

    @Test
    public void auditSearchRunsWithoutAnEndDate() throws Exception {
        AppSession s = admin();
        String form = wrapper(s.menu("UserAction", "startsearch", "userActions"), ".*userActionSearchForm.*");
        // The end date is posted as the text null, and the search must still answer with status 0.
        s.data(form, "_operationType", "update", "Type_UserAction_Date_to", "null");
        String found = s.data(form, "_operationType", "fetch", "_source_", "list", "action", "search");
        assertTrue(found.matches("(?s).*<status>0</status>.*<totalRows>\\d+</totalRows>.*"), found);
    }
}
