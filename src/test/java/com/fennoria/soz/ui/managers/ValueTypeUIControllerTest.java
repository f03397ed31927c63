/*
 * Exercises the value type editor through the workstation's /go entry. Helpers open a menu item of
 * the ValueType controller and find the dialog parts by wrapper name. Tests then fill the edit
 * form with update calls, add list items through the list composer and save through the dialog's
 * section stack. Adding takes two steps, a select dialog for the kind and then the add dialog.
 * Files are uploaded as temp files first and then linked to a list item in the edit dialog; the
 * add and edit tests check the saved uc_ rows with value.
 */
package com.fennoria.soz.ui.managers;

import static com.fennoria.soz.web.AppSession.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The value type editor (ValueTypeUIController, ValueTypeController, the catalogue's ValueTypeManager) started from the uib menu. */
public class ValueTypeUIControllerTest {

    /** A menu item of the workstation (the editor opens as a dialog of the page). */
    private static String open(AppSession session, String action, String... params) throws Exception {
        // menuItem builds the request of the menu entry with its extra name-value params; go posts
        // it and returns the page.
        return session.go(AppSession.menuItem("ValueType", action, "valueType", params));
    }

    /** The full wrapper name of the dialog part named, e.g. uib_1ValueTypeEditFormSection_4280_<n>. */
    private static String wrapper(String page, String prefix) {
        // The prefix is quoted so its characters match literally, followed by an underscore and a
        // run of non-underscore characters.
        return AppSession.wrapper(page, Pattern.quote(prefix) + "_[^_]+");
    }

    /**
     * The menu's "add": the select dialog, then its continue with the chosen kind, posted to /go as
     * the dialog's form posts it; returns the workstation page with the add dialog.
     */
    private static String add(AppSession session, String metaTypeId) throws Exception {
        // The select dialog must be on the page first; its continue, with the chosen meta type id
        // as record, turns the page into the add dialog of that kind.
        String page = open(session, "add");
        assertTrue(page.contains("Выбрать тип поля"), page);
        return session.go("_ui_wrapper_", AppSession.wrapper(page, "ValueType_select"), "action", "continue", "record", metaTypeId);
    }

    private static void save(AppSession session, String page) throws Exception {
        // The same save serves both the add and the edit dialogs.
        session.wrapperAction(wrapper(page, "uib_1ValueTypeEditSectionStackDialog"), "action", "save");
    }

    @Test
    public void selectOffersTheFieldKinds() throws Exception {
        String page = open(AppSession.login("admin", "admin"), "select");
        assertTrue(page.contains("Выбрать тип поля"), page);
        for (String kind : new String[] {"Текстовое поле", "Список", "Целочисленное значение", "Дробное число", "Да/Нет", "Дата", "Дата/время", "Файл"}) {
            assertTrue(page.contains("designation: \"" + kind + "\""), kind);
        }
    }

    @Test
    public void addSavesNewTextAndListTypes() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        // Meta type 20 gives the text kind and 60 below the list kind, as the dialog titles
        // checked next confirm.
        String page = add(admin, "20");
        assertTrue(page.contains("Создание нового типа [Текстовое поле]"), page);
        // update only fills the form section; nothing reaches the database until save.
        admin.ajax("_ui_wrapper_", wrapper(page, "uib_1ValueTypeEditFormSection"), "_operationType", "update", "Name", "Type_New_Comment",
                "Description", "Комментарий оператора", "Mandatory", "true", "IsMultiple", "true", "HierarchyLevelList", "2");
        save(admin, page);
        String id = value("select valuetypeid from uc_valuetype where name = ?", "Type_New_Comment");
        // The type's own fields are in uc_valuetype, while ismultiple is in uc_valuetypetext,
        // joined on the same id.
        assertEquals("20|Комментарий оператора|true|2|true", value("select v.metatypeid || '|' || v.description || '|' || v.ismandatory || '|' || v.hierarchylevel "
                + "|| '|' || t.ismultiple from uc_valuetype v, uc_valuetypetext t where t.valuetypetextid = v.valuetypeid and v.valuetypeid = ?", id));

        page = add(admin, "60");
        assertTrue(page.contains("Создание нового типа [Список]") && page.contains("Элементы списка"), page);
        admin.ajax("_ui_wrapper_", wrapper(page, "uib_1ValueTypeEditFormSection"), "_operationType", "update", "Name", "Type_New_Channel",
                "Description", "Канал оповещения", "MultipleSelection", "true");
        String composer = wrapper(page, "listFieldComposer");
        // New items get temporary negative ids, a different one for each item.
        admin.ajax("_ui_wrapper_", composer, "action", "add", "id", "-1", "name", "Почта");
        admin.ajax("_ui_wrapper_", composer, "action", "add", "id", "-2", "name", "Телефон");
        save(admin, page);
        id = value("select valuetypeid from uc_valuetype where name = ?", "Type_New_Channel");
        // Items come back in listitemindex order, which here is the order they were added.
        assertEquals("Почта,Телефон", value("select string_agg(name, ',' order by listitemindex) from uc_listitem where valuetypelistid = ?", id));
        // multiple selection allows every item to be chosen
        assertEquals("2", value("select maxselectedamount from uc_valuetypelist where valuetypelistid = ?", id));
    }

    @Test
    public void editSavesChangesAndDisplayIsReadOnly() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        // Type 4280 is a text type already in the database.
        String page = open(admin, "edit", "id", "4280");
        assertTrue(page.contains("Изменение значения типа [Текстовое поле]"), page);
        admin.ajax("_ui_wrapper_", wrapper(page, "uib_1ValueTypeEditFormSection"), "_operationType", "update", "Description", "Примечание оператора");
        save(admin, page);
        assertEquals("Примечание оператора", value("select description from uc_valuetype where valuetypeid = ?", "4280"));

        page = open(admin, "display", "id", "4280");
        assertTrue(page.contains("Просмотр типа [Текстовое поле]"), page);
        // The display dialog's form answers a fetch in XML, so the saved description is checked as
        // an element.
        String record = admin.ajax("_ui_wrapper_", wrapper(page, "uib_1ValueTypeEditFormSection"), "_operationType", "fetch");
        assertTrue(record.contains("<Description>Примечание оператора</Description>"), record);
    }

    /** A file uploaded as a temp file, then put on the list item of the edit dialog as the composer's edit does. */
    private static void attach(AppSession session, String page, String item, String fileName, byte[] content) throws Exception {
        // The file goes to /file as a multipart temp file; its id is read back as the newest
        // tempfile row with that name.
        session.postMultipart("/file", fileName, content, "fileLocation", "tempfile");
        String tempFile = value("select max(tempfileid) from tempfile where name = ?", fileName);
        // The composer's edit links the temp file to the item through valueFileId.
        session.ajax("_ui_wrapper_", wrapper(page, "listFieldComposer"), "action", "edit", "id", item, "valueFileId", tempFile);
    }

    /** The id of the list item shown under the name in the composer's script. */
    private static String item(String page, String name) {
        // The id may be quoted or not; the name goes into the regex unquoted, so the names passed
        // must hold no regex characters.
        return AppSession.find(page, "id:\\s*\"?(\\d+)\"?,\\s*name:\\s*\"" + name + "\"");
    }

    @Test
    public void filesAttachedToListItemsAreSavedWithTheType() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String page = add(admin, "60");
        admin.ajax("_ui_wrapper_", wrapper(page, "uib_1ValueTypeEditFormSection"), "_operationType", "update", "Name", "Type_New_Severity", "Description", "Значимость");
        String[] names = {"Низкая", "Существенная", "Критическая"};
        for (int i = 0; i < names.length; i++) {
            // -1 - i gives the ids -1, -2 and -3 in turn.
            admin.ajax("_ui_wrapper_", wrapper(page, "listFieldComposer"), "action", "add", "id", String.valueOf(-1 - i), "name", names[i]);
        }
        save(admin, page);
        String id = value("select valuetypeid from uc_valuetype where name = ?", "Type_New_Severity");

        byte[] low = "Низкая: без реагирования\n".getBytes(StandardCharsets.UTF_8);
        byte[] critical = "Критическая: немедленно\n".getBytes(StandardCharsets.UTF_8);
        // The type is reopened so that its items carry stored ids that item can find.
        page = open(admin, "edit", "id", id);
        attach(admin, page, item(page, "Низкая"), "nizkaya.txt", low);
        attach(admin, page, item(page, "Критическая"), "kriticheskaya.txt", critical);
        // A note is also put on the first item, so the test can check that it outlives the file's
        // removal.
        admin.ajax("_ui_wrapper_", wrapper(page, "listFieldComposer"), "action", "edit", "id", item(page, "Низкая"), "description", "Без реагирования");
        save(admin, page);

        page = open(admin, "edit", "id", id);
        assertTrue(page.contains("nizkaya.txt") && page.contains("kriticheskaya.txt"), page);
        String lowFile = value("select valuefileid from uc_listitem where listitemid = ?", item(page, "Низкая"));
        // The stored file is served back byte for byte from /file by its value file id.
        assertArrayEquals(low, admin.getBytes("/file?ucValueId=" + lowFile).body());
        assertTrue(page.contains("file?ucValueId=" + lowFile), page);

        // deletechild2 removes the item's file but not the item itself.
        admin.ajax("_ui_wrapper_", wrapper(page, "listFieldComposer"), "action", "deletechild2", "id", item(page, "Низкая"));
        save(admin, page);
        // value gives null when no row matches, so the file row itself is gone.
        assertEquals(null, value("select uc_valuefileid from uc_valuefile where uc_valuefileid = ?", lowFile));
        // the item keeps its note
        assertEquals("|Без реагирования", value("select coalesce(valuefileid, '') || '|' || note from uc_listitem where listitemid = ?", item(page, "Низкая")));
        page = open(admin, "edit", "id", id);
        assertTrue(!page.contains("nizkaya.txt") && page.contains("kriticheskaya.txt"), page);
    }
}
