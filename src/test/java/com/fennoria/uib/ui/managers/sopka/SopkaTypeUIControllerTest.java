/*
 * Drives the sopkaType field editor through SopkaSteps, as admin and as user1. The first test
 * checks that the incident class's fields are listed, with a composition's fields placed under its
 * id as parentId. The second saves one field's definition: an empty caption, or type 61 without a
 * dictionary, comes back as errors per field, and a valid save is checked in UC_VALUETYPE and
 * UC_VALUETYPECAPTION. Each test logs in anew and opens its own editor task.
 */
package com.fennoria.uib.ui.managers.sopka;

import static com.fennoria.uib.ui.managers.sopka.SopkaSteps.id;
import static com.fennoria.uib.ui.managers.sopka.SopkaSteps.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import org.junit.jupiter.api.Test;

/**
 * The SOPKA field editor of the uib menu (sopkaType): the fields of a SOPKA class and the save of
 * one field's definition.
 */
class SopkaTypeUIControllerTest {

    /**
     * Unlike searchGrid, the nodeId is fixed rather than numbered per call. The returned script
     * holds the sopkaObjectType object whose data calls list and save the fields.
     */
    static String typeEdit(SopkaSteps steps) throws Exception {
        return steps.menu("sopkaType", "typeEdit", "sopkaTypes", "CLASS_NAME", "SOPKA_INCIDENT", "taskTitle", "Поля инцидента СОПКА");
    }

    @Test
    void typeEditListsTheFieldsOfTheClass() throws Exception {
        SopkaSteps steps = SopkaSteps.admin();
        String page = typeEdit(steps);
        assertTrue(page.contains("title: \"Сохранить\""), "administrators may save");
        // A data call with no parameters answers with the field rows, one object literal per
        // field.
        String rows = steps.data(id(page, "sopkaObjectType"));
        String hrid = sql("select VALUETYPEID from UC_VALUETYPE where NAME = 'incident_hrid'");
        String impacts = sql("select VALUETYPEID from UC_VALUETYPE where NAME = 'incident_impacts'");
        assertTrue(rows.contains("{id: '" + hrid + "',Type_Caption: 'Номер инцидента',Type_Type:'20',"), rows);
        // a composition is a folder of its fields
        assertTrue(rows.contains("{id: '" + impacts + "',Type_Caption: 'Воздействие',Type_Type:'10',"), rows);
        assertTrue(rows.contains("parentId: '" + impacts + "'"), rows);

        // The same editor opened by user1 must have no save button and must mark its grid
        // read-only.
        page = typeEdit(new SopkaSteps(AppSession.login("user1", "user1")));
        assertTrue(!page.contains("title: \"Сохранить\"") && page.contains("canEdit: false"), "others only look");
    }

    @Test
    void saveChangesTheFieldAndRejectsAnEmptyCaption() throws Exception {
        SopkaSteps steps = SopkaSteps.admin();
        String form = id(typeEdit(steps), "sopkaObjectType");
        String description = sql("select VALUETYPEID from UC_VALUETYPE where NAME = 'incident_description'");
        // Type 21 is sent for the description field; the empty caption alone makes the save fail.
        String errors = steps.data(form, "action", "save", "recordId", description, "Type_Caption", "", "Type_Type", "21");
        assertTrue(errors.contains("Type_Caption: \"Обязательное поле\""), errors);
        // a date field made multi-line text, and a text field made a dictionary value, reach the same checks
        String creationDate = sql("select VALUETYPEID from UC_VALUETYPE where NAME = 'incident_creationDate'");
        errors = steps.data(form, "action", "save", "recordId", creationDate, "Type_Caption", "", "Type_Type", "21");
        assertTrue(errors.contains("Type_Caption: \"Обязательное поле\""), errors);
        errors = steps.data(form, "action", "save", "recordId", description, "Type_Caption", "Описание", "Type_Type", "61");
        assertTrue(errors.contains("Type_Dictionary: \"Обязательное поле\""), errors);
        // The rejected change to type 21 must not reach the table, so creationDate's metatype is
        // still 40.
        assertEquals("40", sql("select METATYPEID::text from UC_VALUETYPE where VALUETYPEID = ?", creationDate));

        // With a caption and type 21 the save succeeds, and the answer echoes the saved row.
        String answer = steps.data(form, "action", "save", "recordId", description, "Type_Caption", "Описание инцидента", "Type_Type", "21",
                "Type_Mandatory", "true");
        assertTrue(answer.contains("Type_Caption: 'Описание инцидента'"), answer);
        assertEquals("Описание инцидента", sql("select CAPTION from UC_VALUETYPECAPTION where VALUETYPEID = ?", description));
        assertEquals("true", sql("select ISMANDATORY::text from UC_VALUETYPE where VALUETYPEID = ?", description));
    }
}
