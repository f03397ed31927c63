/*
 * Tests the document catalogue screens, driven through one DocumentSteps session held in static
 * fields. @BeforeAll builds one top folder with two subfolders, and every test reuses them by
 * their ids. The tests change this shared catalogue as they run: they add a third-level folder,
 * sort the two subfolders, move a new folder and delete another. For that reason each test first
 * reopens the tree and works mostly on folders it adds itself. Outcomes are checked in the tree's
 * XML records and in uib_documentcatalogue.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.uib.ui.managers.DocumentSteps.column;
import static com.fennoria.uib.ui.managers.DocumentSteps.id;
import static com.fennoria.uib.ui.managers.DocumentSteps.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The document catalogue tree from the uib menu (DocumentCatalogueUIController with
 * DocumentCatalogueController "uibDocCatalogue"), on a catalogue of two levels made for the run.
 */
public class DocumentCatalogueUIControllerTest {

    /**
     * Shared by all tests; the folder fields hold object ids that addTopFolder and addSubfolder
     * return.
     */
    static DocumentSteps steps;
    static String top;
    static String orders;
    static String rules;

    @BeforeAll
    static void catalogueOfTwoLevels() throws Exception {
        steps = new DocumentSteps();
        steps.openTree();
        top = steps.addTopFolder("Каталог К1");
        orders = steps.addSubfolder(top, "К1 Приказы");
        rules = steps.addSubfolder(top, "К1 Положения");
    }

    @Test
    public void startsearchShowsTheFoldersAsATree() throws Exception {
        String page = steps.openTree();
        assertTrue(page.contains("Добавить папку") && page.contains("Упорядочить папки") && page.contains("Показать документы"), page);
        assertTrue(page.contains("Наименование папки"), page);
        String data = steps.treeData();
        // Tree data is XML with one record per node; a child record carries parentId right after
        // its id.
        assertTrue(data.contains("<record><id>" + top + "</id><isFolder>true</isFolder>"), data);
        assertTrue(data.contains("<record><id>" + orders + "</id><parentId>" + top + "</parentId>"), data);
        assertTrue(data.contains("<Type_DocumentCatalogue_Name>К1 Положения</Type_DocumentCatalogue_Name>"), data);
    }

    @Test
    public void addAndSaveStoreTheFolderUnderItsParent() throws Exception {
        // Grouping by parent gives one row per distinct parent, so a one-element list of top
        // proves both subfolders sit under it.
        assertEquals(List.of(top), column("select parent from uib_documentcatalogue where objectid in (?, ?) group by parent", orders, rules));
        // A top-level folder is stored with a null parent.
        assertNull(id("select parent from uib_documentcatalogue where objectid = ?", top));
        steps.openTree();
        // Runs the folder-add menu item on rules; the task explorer then lists the creation task
        // named after that parent.
        steps.treeMenuItem("folderAdd", "uibDocCatalogue", "add", rules);
        String tasks = steps.screen.session.wrapperAction(steps.screen.taskExplorer, "ui", "true", "action", "getchild1");
        assertTrue(tasks.contains("Создание папки документов в К1 Положения"), tasks);
        // Saves a folder one level below rules, and the query checks that it went there.
        String third = steps.saveFolder("К1 Положения 2024", "третий уровень");
        assertEquals(rules, id("select parent from uib_documentcatalogue where objectid = ?", third));
    }

    @Test
    public void saveWithoutANameIsRejected() throws Exception {
        steps.openTree();
        steps.screen.act(steps.tree, "action", "add");
        // Matches the form by regex because its wrapper name carries a variable suffix.
        String form = steps.screen.wrapper("uib_1documentCatalogueDetailForm\\w*");
        steps.screen.data(form, "_operationType", "update", "Type_DocumentCatalogue_Name", "", "Type_DocumentCatalogue_Description", "К1 без имени");
        // Uses wrapperAction to get the raw answer, which is status -1 when the server rejects the
        // save.
        String answer = steps.screen.session.wrapperAction(form, "action", "save");
        assertEquals("<response><status>-1</status></response>", answer.trim());
        // Expects error 10050 for the empty name, and the description query shows nothing was
        // stored.
        assertTrue(steps.screen.session.lastError().contains("<errorCode>10050</errorCode><errorMessage>Ошибка ввода [Наименование]"));
        assertNull(id("select objectid from uib_documentcatalogue where description = ?", "К1 без имени"));
        steps.screen.act(form, "action", "cancel");
    }

    @Test
    public void editSavesTheFolderAndDisplayShowsItReadOnly() throws Exception {
        steps.openTree();
        String page = steps.treeMenuItem("folderEdit", "uibDocCatalogue", "edit", orders);
        assertTrue(page.contains("Сохранить"), page);
        String form = steps.screen.wrapper("uib_1documentCatalogueDetailForm" + orders);
        // Fetches the form and reads the parent shown by name, "Каталог К1", rather than by id.
        assertTrue(steps.screen.data(form, "_operationType", "fetch").contains("<_Type_DocumentCatalogue_Parent>Каталог К1</_Type_DocumentCatalogue_Parent>"));
        steps.screen.data(form, "_operationType", "update", "Type_DocumentCatalogue_Description", "приказы по защите информации");
        steps.screen.act(form, "action", "save");
        assertEquals("приказы по защите информации", id("select description from uib_documentcatalogue where objectid = ?", orders));

        page = steps.treeMenuItem("folderDisplay", "uibDocCatalogue", "display", orders);
        // Display opens the same form with Cancel but no Save button.
        assertTrue(page.contains("title:\"Отмена\"") && !page.contains("title:\"Сохранить\""), page);
        form = steps.screen.wrapper("uib_1documentCatalogueDetailForm" + orders);
        assertTrue(steps.screen.data(form, "_operationType", "fetch").contains("приказы по защите информации"));
        steps.screen.act(form, "action", "cancel");
    }

    @Test
    public void sortStoresTheNewOrderAndTheTreeFollowsIt() throws Exception {
        steps.openTree();
        steps.screen.act(steps.tree, "action", "sort");
        String dialog = steps.screen.wrapper("documentCatalogueSortTreeDialog");
        assertTrue(steps.screen.page.contains("Упорядочить папки"));
        String sortTree = steps.screen.wrapper("documentCatalogueSortTree");
        List<String> shown = ids(steps.screen.data(sortTree, "action", "refresh"));
        // unsorted folders follow their names
        assertTrue(shown.indexOf(rules) < shown.indexOf(orders), shown.toString());
        // Builds "position:id" pairs that put orders first and rules second, and every other shown
        // folder at its list index plus 3. For example, [top, rules, orders, x] gives
        // "1:orders,2:rules,3:top,6:x", so no other folder takes 1 or 2.
        StringBuilder indexes = new StringBuilder("1:" + orders + ",2:" + rules);
        for (String other : shown) {
            if (!other.equals(rules) && !other.equals(orders)) {
                indexes.append(",").append(shown.indexOf(other) + 3).append(":").append(other);
            }
        }
        steps.screen.act(dialog, "action", "save", "indexes", indexes.toString());
        assertEquals("1", id("select positionindex from uib_documentcatalogue where objectid = ?", orders));
        assertEquals("2", id("select positionindex from uib_documentcatalogue where objectid = ?", rules));
        List<String> sorted = ids(steps.treeData());
        assertTrue(sorted.indexOf(orders) < sorted.indexOf(rules), sorted.toString());
    }

    @Test
    public void searchObjectMovesAFolderUnderAnotherOne() throws Exception {
        steps.openTree();
        // Moves a fresh folder so that orders and rules keep the parent the other tests check.
        String moved = steps.addSubfolder(top, "К1 Переносимая");
        steps.treeMenuItem("folderEdit", "uibDocCatalogue", "edit", moved);
        String form = steps.screen.wrapper("uib_1documentCatalogueDetailForm" + moved);
        // Opens the parent picker for the parent field; the expected dialog title confirms it.
        steps.screen.act(form, "action", "searchObject", "field", "_Type_DocumentCatalogue_Parent");
        assertTrue(steps.screen.page.contains("Выбрать родительскую папку"));
        String pickerTree = steps.screen.wrapper("uib_1_documentCatalogueSearchObjectTree");
        String choices = steps.screen.data(pickerTree, "action", "refresh");
        // the current parent is preselected, the folder itself cannot be chosen
        assertTrue(choices.contains("<record><id>" + top + "</id><isFolder>true</isFolder><isOpen>true</isOpen><canAcceptDrop>true</canAcceptDrop><canDrag>true</canDrag><selected>true</selected>"), choices);
        assertTrue(choices.contains("<record><id>" + moved + "</id><parentId>" + top + "</parentId><isFolder>false</isFolder><isOpen>true</isOpen><canAcceptDrop>true</canAcceptDrop><canDrag>true</canDrag><enabled>false</enabled>"), choices);
        // Picks orders in the picker; after continue the form shows the new parent's name, but
        // only save stores it.
        steps.screen.data(pickerTree, "action", "select", "selectedRecordIds", orders);
        steps.screen.act(steps.screen.wrapper("documentCatalogueSearchObjectTreeDialog"), "action", "continue");
        assertTrue(steps.screen.data(form, "_operationType", "fetch").contains("<_Type_DocumentCatalogue_Parent>К1 Приказы</_Type_DocumentCatalogue_Parent>"));
        steps.screen.act(form, "action", "save");
        assertEquals(orders, id("select parent from uib_documentcatalogue where objectid = ?", moved));
    }

    @Test
    public void deleteRemovesAnUnusedFolderAndKeepsOneInUse() throws Exception {
        steps.openTree();
        String empty = steps.addSubfolder(rules, "К1 Пустая");
        // Delete opens the detail form with a delete button, and the action removes the empty
        // folder from the table and the tree.
        steps.treeMenuItem("folderDelete", "uibDocCatalogue", "delete", empty);
        String form = steps.screen.wrapper("uib_1documentCatalogueDetailForm" + empty);
        assertTrue(steps.screen.page.contains("title:\"Удалить\""));
        steps.screen.act(form, "action", "delete");
        assertNull(id("select objectid from uib_documentcatalogue where objectid = ?", empty));
        assertFalse(ids(steps.treeData()).contains(empty));

        // a folder with subfolders is referenced by them
        steps.treeMenuItem("folderDelete", "uibDocCatalogue", "delete", top);
        form = steps.screen.wrapper("uib_1documentCatalogueDetailForm" + top);
        // Expects the delete of top to fail with status -1, since subfolders refer to it; the
        // folder stays in the table.
        assertEquals("<response><status>-1</status></response>", steps.screen.session.wrapperAction(form, "action", "delete").trim());
        assertTrue(steps.screen.session.lastError().contains("Найдены ссылки на объект"));
        assertNotNull(id("select objectid from uib_documentcatalogue where objectid = ?", top));
        steps.screen.act(form, "action", "cancel");
    }

    @Test
    public void showDocumentsAddsTheFolderDocumentsToTheTree() throws Exception {
        steps.openTree();
        steps.openFolderDocuments(orders);
        // Creates a document in orders from its document list, then closes that task and reopens
        // the tree.
        String document = steps.addDocument("К1 Приказ о допуске", "ПР-1");
        steps.closeTask();
        steps.openTree();
        // helper1 toggles documents in the tree: the first call shows them and switches the label
        // to "Скрыть документы", the second hides them again.
        String page = steps.screen.act(steps.tree, "action", "helper1");
        assertTrue(page.contains("Скрыть документы"), page);
        String data = steps.treeData();
        assertTrue(data.contains("<record><id>" + document + "</id><parentId>" + orders + "</parentId>"), data);
        assertTrue(data.contains("<Type_Document_Name>К1 Приказ о допуске</Type_Document_Name>"), data);
        page = steps.screen.act(steps.tree, "action", "helper1");
        assertTrue(page.contains("Показать документы"), page);
        assertFalse(ids(steps.treeData()).contains(document));
    }
}
