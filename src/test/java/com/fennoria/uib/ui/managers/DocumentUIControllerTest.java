/*
 * Checks the uib document screens end to end through DocumentSteps and direct database reads. A
 * run-wide setup builds a top folder with a subfolder, puts one document in each, and keeps their
 * ids in static fields that every test reads. The tests drive the list, the search form, the edit
 * form, the list's context menu and the delete dialog, then compare the screen answers with rows
 * fetched by id or column. The static steps object and its screen carry over from test to test, so
 * most tests reopen the tree or a menu before acting. Tests that need a record to destroy or break
 * create it themselves, so policy and order stay in place.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.uib.ui.managers.DocumentSteps.column;
import static com.fennoria.uib.ui.managers.DocumentSteps.id;
import static com.fennoria.uib.ui.managers.DocumentSteps.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The documents of a catalogue from the uib menu (DocumentUIController with DocumentController
 * "uibDocument"), on a catalogue of two levels and two documents made for the run.
 */
public class DocumentUIControllerTest {

    /**
     * Shared by all tests: one logged-in screen whose open tasks and wrappers persist between
     * them.
     */
    static DocumentSteps steps;
    static String top;
    static String sub;
    static String policy;
    static String order;

    /**
     * Each document is saved, then its task is closed and the tree reopened, so the next folder's
     * list is opened from a fresh tree.
     */
    @BeforeAll
    static void twoDocumentsInTwoLevels() throws Exception {
        steps = new DocumentSteps();
        steps.openTree();
        top = steps.addTopFolder("Каталог Д1");
        sub = steps.addSubfolder(top, "Д1 Приказы");
        steps.openFolderDocuments(top);
        policy = steps.addDocument("Д1 Положение о защите информации", "ПЛ-01");
        steps.closeTask();
        steps.openTree();
        steps.openFolderDocuments(sub);
        order = steps.addDocument("Д1 Приказ о допуске", "ПР-07");
        steps.closeTask();
    }

    @Test
    public void startsearchListsTheDocumentsByName() throws Exception {
        String page = steps.screen.menu("uibDocument", "startsearch", "allDocuments");
        assertTrue(page.contains("Добавить документ") && page.contains("title:\"Поиск\""), page);
        String rows = steps.screen.data(steps.list(), "action", "refresh");
        List<String> all = ids(rows);
        // Rows come sorted by name ("Д1 По…" before "Д1 Пр…"); if order were missing, indexOf
        // gives -1 and the comparison policy < -1 fails.
        assertTrue(all.indexOf(policy) >= 0 && all.indexOf(policy) < all.indexOf(order), all.toString());
        // The catalogue column shows the folder's name, not its id.
        assertTrue(rows.contains("<_Type_Document_DocumentCatalogue>Д1 Приказы</_Type_Document_DocumentCatalogue>"), rows);

        // "Документы папки" on a folder: its own documents
        steps.openTree();
        steps.openFolderDocuments(top);
        // Only policy is expected: order sits in the subfolder, which this folder list does not
        // include.
        assertEquals(List.of(policy), ids(steps.search()));
    }

    @Test
    public void listMenuBringsTheFormItsItemsSubmit() throws Exception {
        String page = steps.screen.menu("uibDocument", "startsearch", "allDocuments");
        // The hidden form's name is "form_UIMenuWrapper_" followed by the list menu's wrapper
        // name.
        String form = "form_UIMenuWrapper_" + steps.listMenu();
        // the hidden form names the menu's wrapper and has a field for the item's node
        assertTrue(page.contains("input_" + form + "__ui_wrapper_.value = '" + steps.listMenu() + "';")
                && page.contains("input_" + form + "_nodeId.name = 'nodeId';"), page);
    }

    @Test
    public void addAndSaveStoreTheDocumentInTheListFolder() throws Exception {
        // UNION ALL of two one-row selects, expected in this order: designation, then folder id.
        assertEquals(List.of("ПЛ-01", top), column("select designation from uib_document where objectid = ? union all select documentcatalogue from uib_document where objectid = ?", policy, policy));
        // The cast to text makes the boolean comparable as a string; no file was attached, so it
        // reads "false".
        assertEquals("false", id("select fileexists::text from uib_document where objectid = ?", policy));
        assertEquals(sub, id("select documentcatalogue from uib_document where objectid = ?", order));
    }

    @Test
    public void addOnTheListWithoutAFolderSavesTheDocument() throws Exception {
        // This menu entry opens the list with no folder behind it.
        steps.screen.menu("uibDocument", "startsearch", "documents");
        String id = steps.addDocument("Д1 Документ без папки", "БП-01");
        // coalesce maps a null folder to "", so a stored folder-less document gives "" while a
        // missing row gives null.
        assertEquals("", id("select coalesce(documentcatalogue, '') from uib_document where objectid = ?", id));
        steps.closeTask();
    }

    @Test
    public void saveWithoutARequiredFieldIsRejected() throws Exception {
        steps.openTree();
        steps.openFolderDocuments(sub);
        steps.screen.act(steps.list(), "action", "add");
        String form = steps.screen.wrapper("documentEditForm__null");
        steps.screen.data(form, "_operationType", "update", "Type_Document_Name", "Д1 Без обозначения", "Type_Document_Designation", "");
        // The raw answer is checked: status -1 marks the rejected save.
        assertEquals("<response><status>-1</status></response>", steps.screen.session.wrapperAction(form, "action", "save").trim());
        assertTrue(steps.screen.session.lastError().contains("<errorCode>10050</errorCode><errorMessage>Ошибка ввода [Обозначение]"));
        // The rejected save must leave no row behind.
        assertNull(id("select objectid from uib_document where name = ?", "Д1 Без обозначения"));
        // Cancels the unsaved add form.
        steps.screen.act(form, "action", "cancel");
    }

    @Test
    public void searchFiltersByNameAndFolder() throws Exception {
        steps.screen.menu("uibDocument", "startsearch", "documents");
        String form = steps.searchForm();
        // the name matches ignoring case, "*" stands for any text
        steps.screen.data(form, "_operationType", "update", "Type_Document_Name", "д1 п*");
        steps.screen.act(form, "action", "search");
        // "д1 п*" matches both names regardless of case.
        assertEquals(List.of(policy, order), ids(steps.screen.data(steps.list(), "action", "refresh")));
        steps.screen.data(form, "_operationType", "update", "Type_Document_Name", "д1 положение о защите информации");
        steps.screen.act(form, "action", "search");
        assertEquals(List.of(policy), ids(steps.screen.data(steps.list(), "action", "refresh")));

        // folders chosen in the picker take in their subfolders
        steps.screen.data(form, "_operationType", "update", "Type_Document_Name", "");
        // Opens the folder picker for the catalogue field.
        steps.screen.act(form, "action", "searchObject", "field", "_Type_Document_DocumentCatalogue");
        assertTrue(steps.screen.page.contains("Выбрать папку"));
        String picker = steps.screen.wrapper("uib_1_documentCatalogueSearchObjectTree");
        steps.screen.data(picker, "action", "select", "selectedRecordIds", top);
        steps.screen.act(steps.screen.wrapper("documentCatalogueSearchObjectTreeDialog"), "action", "continue");
        steps.screen.act(form, "action", "search");
        // Choosing only top still returns order, which lives in its subfolder.
        assertEquals(List.of(policy, order), ids(steps.screen.data(steps.list(), "action", "refresh")));
    }

    @Test
    public void editSavesTheDocument() throws Exception {
        steps.openTree();
        steps.openFolderDocuments(sub);
        steps.search();
        // The list menu's edit item for order opens its form; the check for the attached-files
        // section shows the edit form opened.
        String page = steps.screen.act(steps.listMenu(), "nodeId", "documentEdit", "controller", "uibDocument", "action", "edit", "taskId", "documentEdit", "id", order);
        assertTrue(page.contains("Прикрепленные файлы"), page);
        // For an existing record the wrapper name ends in its id instead of "null".
        String form = steps.screen.wrapper("documentEditForm__" + order);
        // fetch returns the stored values before the update below.
        assertTrue(steps.screen.data(form, "_operationType", "fetch").contains("<Type_Document_Designation>ПР-07</Type_Document_Designation>"));
        steps.screen.data(form, "_operationType", "update", "Type_Document_Name", "Д1 Приказ о допуске к документам", "Type_Document_Designation", "ПР-07/2");
        steps.screen.act(form, "action", "save");
        assertEquals(List.of("Д1 Приказ о допуске к документам", "ПР-07/2"), column("select name from uib_document where objectid = ? union all select designation from uib_document where objectid = ?", order, order));
        // the list row is updated in place
        String rows = steps.screen.data(steps.list(), "action", "refresh");
        assertTrue(rows.contains("<Type_Document_Name>Д1 Приказ о допуске к документам</Type_Document_Name>"), rows);
    }

    @Test
    public void deleteRemovesTheDocumentAfterConfirmation() throws Exception {
        steps.openTree();
        steps.openFolderDocuments(sub);
        // A separate document is made and deleted, so policy and order survive for other tests.
        String doomed = steps.addDocument("Д1 Устаревший приказ", "ПР-00");
        steps.closeTask();
        steps.openTree();
        steps.openFolderDocuments(sub);
        steps.screen.act(steps.listMenu(), "nodeId", "documentDelete", "controller", "uibDocument", "action", "delete", "taskId", "documentDelete", "id", doomed);
        // The confirmation names the document being deleted.
        assertTrue(steps.screen.page.contains("Удалить документ Д1 Устаревший приказ?"), steps.screen.page);
        steps.screen.act(steps.screen.wrapper("deleteDocumentDialog"), "action", "yes");
        assertNull(id("select objectid from uib_document where objectid = ?", doomed));
        // The record must also disappear from uc_object, not only from uib_document.
        assertNull(id("select objectid from uc_object where objectid = ?", doomed));
    }
}
