package com.fennoria.soz.ui.managers;

import static com.fennoria.soz.web.AppSession.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The value type editor (ValueTypeUIController, ValueTypeController, the catalogue's ValueTypeManager) started from the uib menu. */
public class ValueTypeUIControllerTest {

    /** A menu item of the workstation (the editor opens as a dialog of the page). */
    private static String open(AppSession session, String action, String... params) throws Exception {
        return session.go(AppSession.menuItem("ValueType", action, "valueType", params));
    }

    /** The full wrapper name of the dialog part named, e.g. uib_1ValueTypeEditFormSection_4280_<n>. */
    private static String wrapper(String page, String prefix) {
        return AppSession.wrapper(page, Pattern.quote(prefix) + "_[^_]+");
    }

    /**
     * The menu's "add": the select dialog, then its continue with the chosen kind, posted to /go as
     * the dialog's form posts it; returns the workstation page with the add dialog.
     */
    private static String add(AppSession session, String metaTypeId) throws Exception {
        String page = open(session, "add");
        assertTrue(page.contains("Выбрать тип поля"), page);
        return session.go("_ui_wrapper_", AppSession.wrapper(page, "ValueType_select"), "action", "continue", "record", metaTypeId);
    }

    private static void save(AppSession session, String page) throws Exception {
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
        String page = add(admin, "20");
        assertTrue(page.contains("Создание нового типа [Текстовое поле]"), page);
        admin.ajax("_ui_wrapper_", wrapper(page, "uib_1ValueTypeEditFormSection"), "_operationType", "update", "Name", "Type_H14_Comment",
                "Description", "Комментарий оператора", "Mandatory", "true", "IsMultiple", "true", "HierarchyLevelList", "2");
        save(admin, page);
        String id = value("select valuetypeid from uc_valuetype where name = ?", "Type_H14_Comment");
        assertEquals("20|Комментарий оператора|true|2|true", value("select v.metatypeid || '|' || v.description || '|' || v.ismandatory || '|' || v.hierarchylevel "
                + "|| '|' || t.ismultiple from uc_valuetype v, uc_valuetypetext t where t.valuetypetextid = v.valuetypeid and v.valuetypeid = ?", id));

        page = add(admin, "60");
        assertTrue(page.contains("Создание нового типа [Список]") && page.contains("Элементы списка"), page);
        admin.ajax("_ui_wrapper_", wrapper(page, "uib_1ValueTypeEditFormSection"), "_operationType", "update", "Name", "Type_H14_Channel",
                "Description", "Канал оповещения", "MultipleSelection", "true");
        String composer = wrapper(page, "listFieldComposer");
        admin.ajax("_ui_wrapper_", composer, "action", "add", "id", "-1", "name", "Почта");
        admin.ajax("_ui_wrapper_", composer, "action", "add", "id", "-2", "name", "Телефон");
        save(admin, page);
        id = value("select valuetypeid from uc_valuetype where name = ?", "Type_H14_Channel");
        assertEquals("Почта,Телефон", value("select string_agg(name, ',' order by listitemindex) from uc_listitem where valuetypelistid = ?", id));
        // multiple selection allows every item to be chosen
        assertEquals("2", value("select maxselectedamount from uc_valuetypelist where valuetypelistid = ?", id));
    }

    @Test
    public void editSavesChangesAndDisplayIsReadOnly() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String page = open(admin, "edit", "id", "4280");
        assertTrue(page.contains("Изменение значения типа [Текстовое поле]"), page);
        admin.ajax("_ui_wrapper_", wrapper(page, "uib_1ValueTypeEditFormSection"), "_operationType", "update", "Description", "Примечание оператора");
        save(admin, page);
        assertEquals("Примечание оператора", value("select description from uc_valuetype where valuetypeid = ?", "4280"));

        page = open(admin, "display", "id", "4280");
        assertTrue(page.contains("Просмотр типа [Текстовое поле]"), page);
        String record = admin.ajax("_ui_wrapper_", wrapper(page, "uib_1ValueTypeEditFormSection"), "_operationType", "fetch");
        assertTrue(record.contains("<Description>Примечание оператора</Description>"), record);
    }

    @Test
    public void removingAListItemFileDeletesTheStoredFile() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String page = open(admin, "edit", "id", "4281");
        admin.ajax("_ui_wrapper_", wrapper(page, "listFieldComposer"), "action", "deletechild2", "id", "36002");
        save(admin, page);
        assertEquals(null, value("select uc_valuefileid from uc_valuefile where uc_valuefileid = ?", "1140301"));
        assertEquals(null, value("select valuefileid from uc_listitem where listitemid = ?", "36002"));
        assertEquals("Требует реагирования", value("select note from uc_listitem where listitemid = ?", "36002"));
    }
}
