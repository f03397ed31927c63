/*
 * Exercises the incident screens the way the browser drives them, through Screen and the static
 * AppSession helpers. Each test logs in and walks the menu, list grid, forms and dialogs. It posts
 * the component IDs that find scrapes from each returned page. It then checks the result in the
 * next response or in the database through value. The private helpers build on one another:
 * openList yields the grid ID, rows loads its first page, openIncident and addIncident reuse both,
 * and process drives the start dialog of an open form. Some tests insert or update rows with
 * update, so expected counts are queried rather than fixed.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.soz.web.AppSession.find;
import static com.fennoria.soz.web.AppSession.update;
import static com.fennoria.soz.web.AppSession.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * The incident jobs of the uib menu (controller uibIncident), run as the workstation's browser runs
 * them: the menu item, then the list, form and dialog actions of the screens it opens. Seeded
 * incidents (seed-incidents.sql): 9001 (registered, with a response order) and 9002 (awaiting
 * closure confirmation).
 */
public class IncidentJobsTest {

    /**
     * Object ids of the two seeded incidents; in the list rows they appear as id, while
     * Type_Incident_Inumber shows 9001 and 9002.
     */
    private static final String INCIDENT_9001 = "1100001";
    private static final String INCIDENT_9002 = "1100002";

    /** The incident list of a fresh menu call; returns the list grid's ID. */
    private static String openList(Screen screen) throws Exception {
        // The criteria form's template ID in the page shows that the search screen came back; the
        // page itself is the failure message, so a failed run shows what was returned.
        String page = screen.menu("uibIncident", "startsearch", "inc");
        assertTrue(page.contains("uibIncidentCriteriaForm_template_"), page);
        // The captured group is the whole grid ID with its generated numeric suffix, which every
        // later post on the grid must name exactly.
        return find(page, "ID: \"(uibIncidentListGrid_template_\\d+)\"");
    }

    /**
     * Fetches rows 0 to 75 of the grid, newest eventtime first; the answer is the raw grid text
     * that begins with totalRows, which the tests match as a string.
     */
    private static String rows(Screen screen, String grid) throws Exception {
        return screen.session.simpleAjax(grid, "startRow", "0", "endRow", "75", "sortField", "Type_Incident_Eventtime", "sortDirection", "descending");
    }

    /** Opens an incident from the list (double click on its row); returns the incident form's ID. */
    static String openIncident(Screen screen, String id) throws Exception {
        String grid = openList(screen);
        // The rows are loaded before the edit action, in the order the browser uses before a row
        // can be double-clicked; the edit then names the incident by its object id, with recordNum
        // 0 for any id.
        rows(screen, grid);
        String page = screen.act(grid, "ID", grid, "action", "edit", "id", id, "recordNum", "0");
        String form = find(page, "ID: \"(uibIncidentForm_template_\\d+)\"");
        // A null form means the edit did not open the incident form; the last server answer plus
        // the page make up the failure message.
        assertNotNull(form, screen.answer + page);
        return form;
    }

    /** A new incident through the form "Новый инцидент": values saved, then "continue"; returns its id. */
    private static String addIncident(Screen screen, String shortDescription) throws Exception {
        // Category 7 is used by every test that does not pass a category of its own.
        return addIncident(screen, shortDescription, "7");
    }

    /** A new incident of the category through the form "Новый инцидент"; returns its id. */
    static String addIncident(Screen screen, String shortDescription, String category) throws Exception {
        String grid = openList(screen);
        // add on the grid opens the new-incident form, whose ID is scraped from the returned page.
        String form = find(screen.act(grid, "ID", grid, "action", "add"), "ID: \"(uibNewIncidentForm_template_\\d+)\"");
        // save only posts the field values to the form; orgunit 1, influence 2 and type 1 are the
        // same for every incident added here, and no row is written until continue.
        screen.session.simpleAjax(form, "action", "save", "Type_Incident_ShortDescription", shortDescription, "Type_Incident_Orgunit", "1",
                "Type_Incident_Category", category, "Type_Incident_Influence", "2", "Type_Incident_Type", "1");
        screen.act(form, "ID", form, "action", "continue");
        // The new row is found by its short description, so each caller passes a description no
        // other incident has.
        String id = value("select objectid from uib_incident where shortdescription = ?", shortDescription);
        assertNotNull(id, screen.answer);
        return id;
    }

    /** "Отработка инцидента" on the incident's form, with the first responsible of the start form. */
    static void process(Screen screen, String form) throws Exception {
        // processInUib opens the confirmation dialog; answering yes in processInUibConfirm returns
        // the registration start form.
        screen.act(form, "ID", form, "action", "processInUib");
        String page = screen.act(form, "ID", form, "dialog", "processInUibConfirm", "action", "yes");
        // The start form's wrapper ID is taken from the formSubmit call of its continue button in
        // the page.
        String startForm = find(page, "formSubmit\\('incidentStartForm_\\d+_\\d+', '_ui_wrapper_', '([^']+)', 'action', 'continue'");
        // The first entry (index 0) of the responsible list is picked through an update operation,
        // as the form's select does, before continue submits the form.
        screen.session.ajax("_ui_wrapper_", startForm, "_operationType", "update", "Type_Order_ResponsibleList", "0");
        screen.act(startForm, "action", "continue");
        // the form's periodic check takes the incident as processing made it
        screen.session.wrapperAction(form, "ID", form, "action", "check");
    }

    @Test
    public void incidentListShowsTheIncidentsOfTheLastMonth() throws Exception {
        Screen screen = Screen.login();
        String grid = openList(screen);
        String data = rows(screen, grid);
        // The count mirrors the list's default window: types 0, 1 and 2 with eventtime from
        // midnight one month ago up to the end of today; run on the 15th, it spans the 15th of the
        // previous month to midnight of the 16th.
        String expected = value("select count(*) from uib_incident where type in (0, 1, 2) and eventtime >= date_trunc('day', now() - interval '1 month')"
                + " and eventtime < date_trunc('day', now()) + interval '1 day'");
        // totalRows is the full match count, not the size of the 75-row page.
        assertTrue(data.startsWith("{totalRows: " + expected + ","), data);
        // Both seeded incidents must lie inside that window for these lookups to pass.
        assertTrue(data.contains("id: \"" + INCIDENT_9001 + "\",Type_Incident_Inumber: \"9001\""), data);
        assertTrue(data.contains("id: \"" + INCIDENT_9002 + "\",Type_Incident_Inumber: \"9002\""), data);
    }

    @Test
    public void searchByCriteriaNarrowsTheList() throws Exception {
        Screen screen = Screen.login();
        String grid = openList(screen);
        String criteria = find(screen.page, "ID: \"(uibIncidentCriteriaForm_template_\\d+)\"");
        // save stores the criteria on the criteria form, and the next grid fetch reads them; with
        // inumber 9002 only one row is left.
        screen.session.simpleAjax(criteria, "action", "save", "Type_Incident_Inumber", "9002");
        String data = screen.session.simpleAjax(grid, "startRow", "0", "endRow", "75", "sortField", "Type_Incident_Eventtime", "sortDirection", "descending",
                "refresh", "true");
        assertTrue(data.startsWith("{totalRows: 1,") && data.contains("id: \"" + INCIDENT_9002 + "\""), data);
    }

    @Test
    public void searchByIncidentActionFindsTheOverdueClosureConfirmationOfTheActionPlanner() throws Exception {
        // Gives 9002 a planned closure confirmation that started two days ago and was due a day
        // ago, with no enddate set, so the action search counts it as overdue.
        update("insert into uib_actionplanner (objectid, actiontype, startdate, plannedenddate) values ('" + INCIDENT_9002
                + "', 'confirm_closure', now() - interval '2 day', now() - interval '1 day')");
        Screen screen = Screen.login();
        String grid = openList(screen);
        String criteria = find(screen.page, "ID: \"(uibIncidentCriteriaForm_template_\\d+)\"");
        // 7: "closure confirmation overdue" (UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_*)
        screen.session.simpleAjax(criteria, "action", "save", "Type_Incident_IncidentActions", "7");
        String data = screen.session.simpleAjax(grid, "startRow", "0", "endRow", "75", "sortField", "Type_Incident_Eventtime", "sortDirection", "descending");
        assertTrue(data.startsWith("{totalRows: 1,") && data.contains("id: \"" + INCIDENT_9002 + "\""), data);
    }

    @Test
    public void listCheckCountsAgainAndAsksForRefreshWhenTheAmountChanged() throws Exception {
        Screen screen = Screen.login();
        String grid = openList(screen);
        rows(screen, grid);
        // Right after the rows are loaded, the check finds the same amount and asks for no
        // refresh.
        assertEquals("{refresh: false, forceRefresh: false}", screen.session.simpleAjax(grid, "action", "check").trim());
        // Inserts a type-0 incident dated now straight into uc_object and uib_incident, without
        // the screens, so the amount the check counts differs from the one the rows reported.
        update("insert into uc_object (objectid, classid, createdate, updatedate, changecounter) values ('1100091', '112', now(), now(), 0);"
                + "insert into uib_incident (objectid, inumber, shortdescription, orgunit, type, state, category, influence, eventtime)"
                + " values ('1100091', '9091', 'Проверка списка', 1, 0, 0, 5, 0, now())");
        assertEquals("{refresh: true, forceRefresh: true}", screen.session.simpleAjax(grid, "action", "check").trim());
    }

    @Test
    public void newIncidentWithoutOrgunitIsRejectedAndWithItIsSavedWithItsOrder() throws Exception {
        Screen screen = Screen.login();
        String grid = openList(screen);
        String form = find(screen.act(grid, "ID", grid, "action", "add"), "ID: \"(uibNewIncidentForm_template_\\d+)\"");
        assertNotNull(form, screen.answer);
        // The first save leaves orgunit empty, so continue answers with a field error keyed by
        // Type_Incident_Orgunit and no row is created.
        screen.session.simpleAjax(form, "action", "save", "Type_Incident_ShortDescription", "Фишинговая рассылка", "Type_Incident_Category", "7");
        assertEquals("{Type_Incident_Orgunit: \"Обязательное поле\"}", screen.session.simpleAjax(form, "action", "continue").trim());
        assertNull(value("select objectid from uib_incident where shortdescription = 'Фишинговая рассылка'"));

        // The second save adds only the orgunit; the short description and category posted before
        // stay on the form.
        screen.session.simpleAjax(form, "action", "save", "Type_Incident_Orgunit", "1");
        screen.act(form, "ID", form, "action", "continue");
        String id = value("select objectid from uib_incident where shortdescription = 'Фишинговая рассылка'");
        assertNotNull(id, screen.answer);
        // With category 7 the new incident is bound to order 1100011, and its number is the
        // current last_value of the number sequence.
        assertEquals("1100011", value("select iorder from uib_incident where objectid = ?", id));
        assertEquals(value("select last_value from uib_incident_inumber_seq"), value("select inumber from uib_incident where objectid = ?", id));
        assertNotNull(value("select uibregistertime from uib_incident where objectid = ?", id));
        // No influence was posted here, yet originalinfluence holds the text 'высокий', not a
        // code.
        assertEquals("высокий", value("select originalinfluence from uib_incident where objectid = ?", id));
    }

    @Test
    public void attachedFileIsStoredWithTheIncidentAndDownloadedThroughFile() throws Exception {
        Screen screen = Screen.login();
        String grid = openList(screen);
        String form = find(screen.act(grid, "ID", grid, "action", "add"), "ID: \"(uibNewIncidentForm_template_\\d+)\"");
        byte[] content = "журнал межсетевого экрана".getBytes(StandardCharsets.UTF_8);
        // The file is uploaded before the form is saved, as a multipart post to /simpleAjax naming
        // the form and its Type_File field.
        upload(screen, form, "Type_File", "fw.log", content);
        screen.session.simpleAjax(form, "action", "save", "Type_Incident_ShortDescription", "Инцидент с вложением", "Type_Incident_Orgunit", "2");
        screen.act(form, "ID", form, "action", "continue");
        String id = value("select objectid from uib_incident where shortdescription = 'Инцидент с вложением'");
        assertNotNull(id, screen.answer);
        // objectkey is read before the try, so the finally block can still find the upload folder
        // when an assertion fails.
        String objectKey = value("select objectkey from uc_object where objectid = ?", id);
        try {
            assertNotNull(value("select filesdescriptor from uib_incident where objectid = ?", id));
            String incidentForm = openIncident(screen, id);
            assertTrue(screen.session.simpleAjax(incidentForm, "form", "attachmentsForm").contains("fw.log"));
            // downloadFile prepares the file on the server side of this session; the following GET
            // of /file returns its bytes, so the two requests must run in this order.
            screen.act(incidentForm, "ID", incidentForm, "action", "downloadFile", "fileValueTypeName", "Type_File");
            HttpResponse<byte[]> file = screen.session.getBytes("/file");
            assertEquals(new String(content, StandardCharsets.UTF_8), new String(file.body(), StandardCharsets.UTF_8));
        } finally {
            // The upload is stored under src/main/webapp in a folder named by the part of
            // objectkey before its first slash; an objectkey of a/b gives src/main/webapp/a.
            Path folder = Path.of("src/main/webapp", objectKey.substring(0, objectKey.indexOf('/')));
            if (Files.exists(folder)) {
                try (Stream<Path> paths = Files.walk(folder)) {
                    // Files.walk lists each folder before its contents; reversing the order
                    // deletes files before their folders, since a folder must be empty to be
                    // deleted.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
    }

    @Test
    public void incidentFormShowsTheIncidentAndSavesAnEdit() throws Exception {
        Screen screen = Screen.login();
        String id = addIncident(screen, "Заражение рабочей станции");
        String form = openIncident(screen, id);
        // The Save button is visible ("inherit") on the editable form; the read-only preview test
        // expects "hidden" instead.
        assertTrue(screen.page.contains("\"Сохранить\", width: 150, visibility: \"inherit\""), screen.page);
        // topForm is fetched as a part of the form, and its text holds the short description that
        // addIncident saved.
        assertTrue(screen.session.simpleAjax(form, "form", "topForm").contains("Type_Incident_ShortDescription: 'Заражение рабочей станции'"));
        // The description is saved into the form's detailForm part; continue then writes it to
        // uib_incident.
        screen.session.simpleAjax(form, "form", "detailForm", "action", "save", "Type_Incident_Description", "Троян на узле ws-17");
        screen.act(form, "ID", form, "action", "continue");
        assertEquals("Троян на узле ws-17", value("select description from uib_incident where objectid = ?", id));
    }

    @Test
    public void incidentFormShowsTheCalculatedConfirmationAndViolationTexts() throws Exception {
        Screen screen = Screen.login();
        // 9002 has been processed (it awaits the closure confirmation); a new incident has not
        for (String id : new String[] {INCIDENT_9002, addIncident(screen, "Инцидент без отработки")}) {
            String form = openIncident(screen, id);
            // The same heading and the same default texts are expected in both states.
            assertTrue(screen.page.contains("Согласование отключения источника инцидента ИБ"), screen.page);
            String details = screen.session.simpleAjax(form, "form", "detailForm");
            assertTrue(details.contains("Type_Incident_ConfirmDisconnectActions: 'Запрос на согласование отключения источника инцидента ИБ не поступал'")
                    && details.contains("Type_Incident_ConfirmConnectActions: 'Запрос на согласование подключения источника инцидента ИБ не поступал'")
                    && details.contains("Type_Incident_ProcessingViolationReason: 'Нарушение порядка реагирования на инцидент ИБ не выявлено'"), details);
        }
    }

    @Test
    public void nodesTabListsTheNodesOfTheIncident() throws Exception {
        Screen screen = Screen.login();
        String form = openIncident(screen, INCIDENT_9002);
        String nodes = screen.session.simpleAjax(form, "list", "incidentNodeList", "startRow", "0", "endRow", "75",
                "sortField", "Type_NodeObject_IpAddress", "sortDirection", "ascending");
        assertTrue(nodes.startsWith("{totalRows: 1, data: [{id: \"10.14.0.3_0\", Type_NodeObject_IpAddress: \"10.14.0.3\", "
                + "Type_NodeObject_PcName: \"mail-02\""), nodes);
    }

    @Test
    public void falsePositiveDialogLeavesTheClosureCommentTitleOfTheProtocolsTab() throws Exception {
        Screen screen = Screen.login();
        String form = openIncident(screen, addIncident(screen, "Инцидент ложного срабатывания"));
        // The protocols list is captured before the dialog opens, so the equality check below
        // shows that opening fakeIncident leaves the list unchanged.
        String protocols = screen.session.simpleAjax(form, "list", "incidentProtocolsList");
        screen.act(form, "ID", form, "action", "fakeIncident");
        assertTrue(screen.page.contains("Причина определения ложного срабатывания"), screen.page);
        assertEquals(protocols, screen.session.simpleAjax(form, "list", "incidentProtocolsList"));
    }

    @Test
    public void rejectionWithoutAResultKeepsItsDialogWithTheError() throws Exception {
        Screen screen = Screen.login();
        String form = openIncident(screen, addIncident(screen, "Инцидент без результатов расследования"));
        // The incident is taken under control first; the reject dialog is reached only after that
        // in this test.
        screen.act(form, "ID", form, "action", "takeResponsibility");
        screen.act(form, "ID", form, "dialog", "takeResponsibility", "action", "yes");
        assertTrue(screen.act(form, "ID", form, "action", "uibReject").contains("Возврат инцидента в работу"), screen.page);
        // continue without a closure comment is refused, and the error text comes back in the
        // answer.
        screen.act(form, "ID", form, "dialog", "uibIncidentConfirm", "action", "continue");
        assertTrue(screen.answer.contains("Необходимо указать результаты расследования по инциденту"), screen.answer);
        // the dialog stays open: the result typed in now is taken by it as the browser posts it before "continue"
        String saved = screen.session.simpleAjax(form, "dialog", "uibIncidentConfirm", "action", "save", "Type_Incident_ClosureComment", "Узел не заражен");
        assertTrue(saved.contains("Узел не заражен"), saved);
    }

    @Test
    public void tasksTabIsEmptyBeforeProcessingAndListsTheOrderStepsAfter() throws Exception {
        Screen screen = Screen.login();
        String id = addIncident(screen, "Инцидент с заданиями");
        String form = openIncident(screen, id);
        // Before processing, the phase list is an empty JSON array.
        assertEquals("[]", screen.session.simpleAjax(form, "list", "incidentPhaseList").trim());
        process(screen, form);
        String steps = screen.session.simpleAjax(form, "list", "incidentPhaseList");
        // After processing, one step text must be listed and another must not.
        assertTrue(steps.contains("Обновить программное обеспечение узла") && !steps.contains("Проверить сведения об уязвимости"), steps);
    }

    @Test
    public void openInWindowOfThePreviewOpensTheIncidentAsATask() throws Exception {
        Screen screen = Screen.login();
        String grid = openList(screen);
        rows(screen, grid);
        // With previewMode true the edit returns the read-only view form, not the incident form,
        // through wrapperAction.
        String preview = screen.session.wrapperAction(grid, "ID", grid, "action", "edit", "id", INCIDENT_9002, "recordNum", "1", "previewMode", "true");
        // The preview's open-in-window control posts edit to the uibIncident controller with the
        // id, the inumber as taskTitle and 'incident_' plus the id as nodeId; the test sends that
        // same request itself below.
        assertTrue(preview.contains("IscHelper.formSubmit('mainApplicationWrapper', 'controller', 'uibIncident', 'action', 'edit', 'id', top.getValue('id'), "
                + "'taskTitle', top.getValue('Type_Incident_Inumber'), 'nodeId', 'incident_' + top.getValue('id'))"), preview);
        String view = find(preview, "ID: \"(uibIncidentViewForm_template_\\d+)\"");
        assertTrue(screen.session.simpleAjax(view, "form", "topForm").startsWith("{id: '" + INCIDENT_9002 + "',Type_Incident_Inumber: '9002'"));
        String main = screen.session.go("_ui_wrapper_", "mainApplicationWrapper", "controller", "uibIncident", "action", "edit", "id", INCIDENT_9002,
                "taskTitle", "9002", "nodeId", "incident_" + INCIDENT_9002);
        // That request answers with a task explorer wrapper; its open action loads the full
        // incident form inside it.
        String page = screen.session.act(find(main, "_ui_wrapper_:\"(mainApplicationWrapper_\\d+___uib_1TaskExplorer_\\d+)\""), "action", "open");
        String form = find(page, "ID: \"(uibIncidentForm_template_\\d+)\"");
        assertNotNull(form, page);
        assertTrue(screen.session.simpleAjax(form, "form", "topForm").contains("Type_Incident_Inumber: '9002'"));
    }

    @Test
    public void previewOfAnIncidentInProcessingIsReadOnly() throws Exception {
        Screen screen = Screen.login();
        String grid = openList(screen);
        rows(screen, grid);
        String preview = screen.session.wrapperAction(grid, "ID", grid, "action", "edit", "id", INCIDENT_9002,
                "recordNum", "1", "previewMode", "true");
        // For 9002 the preview runs in previewMode and hides the Save button.
        assertTrue(preview.contains("previewMode: true") && preview.contains("\"Сохранить\", width: 150, visibility: \"hidden\""), preview);
        String form = find(preview, "ID: \"(uibIncidentViewForm_template_\\d+)\"");
        assertTrue(screen.session.simpleAjax(form, "form", "topForm").contains("Type_Incident_Inumber: '9002'"));
    }

    @Test
    public void deleteAsksAndRemovesTheIncident() throws Exception {
        Screen screen = Screen.login();
        String id = addIncident(screen, "Удаляемый инцидент");
        // The list is opened before the controller call, in the same order the screens use.
        openList(screen);
        String page = screen.session.go("_ui_wrapper_", "mainApplicationWrapper", "controller", "uibIncident", "action", "delete", "id", id);
        // The delete answers with a confirmation dialog wrapper, whose ID is scraped so that yes
        // can be sent to it.
        String dialog = find(page, "_ui_wrapper_:\"(mainApplicationWrapper_\\d+___deleteIncident_\\d+)\"");
        assertNotNull(dialog, page);
        screen.act(dialog, "action", "yes");
        // Status 0 in the XML response marks success; the incident must then be gone from
        // uib_incident, uc_object and uib_actionplanner.
        assertTrue(screen.answer.startsWith("<response><status>0</status>"), screen.answer);
        assertNull(value("select objectid from uib_incident where objectid = ?", id), screen.answer);
        assertNull(value("select objectid from uc_object where objectid = ?", id));
        assertNull(value("select objectid from uib_actionplanner where objectid = ?", id));
    }

    @Test
    public void finishClosesTheIncident() throws Exception {
        Screen screen = Screen.login();
        openList(screen);
        // the list's button "Закрыть инцидент" posts the selected row to the controller
        assertTrue(screen.page.contains("'controller', 'uibIncident', 'action', 'finish', 'id', record.id"), screen.page);
        // The test sends the same controller call that the button makes, with 9002 as the selected
        // row.
        String page = screen.session.go("_ui_wrapper_", "mainApplicationWrapper", "controller", "uibIncident", "action", "finish", "id", INCIDENT_9002);
        assertTrue(page.contains("Закрыть инцидент 9002?"), page);
        String dialog = find(page, "_ui_wrapper_:\"(mainApplicationWrapper_\\d+___startStep_\\d+)\"");
        screen.act(dialog, "action", "yes");
        // After yes, finish leaves state 7 and a filled closuretime.
        assertEquals("7", value("select state from uib_incident where objectid = ?", INCIDENT_9002), screen.answer);
        assertNotNull(value("select closuretime from uib_incident where objectid = ?", INCIDENT_9002));
    }

    @Test
    public void wordReportOfAClosedIncidentDownloadsFromItsFormsControl() throws Exception {
        Screen screen = Screen.login();
        String id = addIncident(screen, "Заражение узла бухгалтерии");
        // The incident is processed and then finished before it is reopened, so that the control
        // is looked for on a closed incident's form.
        process(screen, openIncident(screen, id));
        openList(screen);
        String page = screen.session.go("_ui_wrapper_", "mainApplicationWrapper", "controller", "uibIncident", "action", "finish", "id", id);
        screen.act(find(page, "_ui_wrapper_:\"(mainApplicationWrapper_\\d+___startStep_\\d+)\""), "action", "yes");
        openIncident(screen, id);
        // the closed incident's form shows "Отчет (Word)", which opens the Word file made by the office (LibreOffice on openoffice.port)
        String control = find(screen.page, "\"Отчет \\(Word\\)\", width: 120, visibility: \"inherit\"[^,]*,\\s*"
                + "click: function \\(\\) \\{ window.open\\('(go\\?[^']+)'\\)");
        assertNotNull(control, screen.page);
        HttpResponse<byte[]> doc = screen.session.getBytes("/" + control);
        assertTrue(doc.headers().firstValue("Content-Type").orElse("").startsWith("application/msword"), doc.headers().toString());
        String text;
        // The .doc body is read as a POI filesystem, and its WordDocument stream is taken whole
        // and decoded as UTF-16LE; the test only checks that the expected strings occur in that
        // text.
        try (POIFSFileSystem word = new POIFSFileSystem(new ByteArrayInputStream(doc.body()));
                DocumentInputStream stream = word.createDocumentInputStream("WordDocument")) {
            text = new String(IOUtils.toByteArray(stream), StandardCharsets.UTF_16LE);
        }
        // The strings checked are the incident's number, its short description and a heading of
        // the report.
        for (String field : new String[] {value("select inumber from uib_incident where objectid = ?", id), "Заражение узла бухгалтерии",
                "Устранение инцидента ИБ"}) {
            assertTrue(text.contains(field), field);
        }
    }

    @Test
    public void startOpensTheRegistrationOfTheIncidentInItsGroup() throws Exception {
        Screen screen = Screen.login();
        String form = openIncident(screen, INCIDENT_9001);
        // 9001 is registered, so processInUib asks whether to process it in its working group.
        assertTrue(screen.act(form, "ID", form, "action", "processInUib").contains("Отработать инцидент в рабочей группе Рабочая группа ЦБИ?"), screen.page);
        String page = screen.act(form, "ID", form, "dialog", "processInUibConfirm", "action", "yes");
        // The answer names processIncidentInUib_ followed by the incident's id.
        assertTrue(screen.answer.contains("processIncidentInUib_" + INCIDENT_9001), screen.answer);
        // The start dialog offers a single responsible at index 0, which the post below picks.
        assertTrue(page.contains("title: \"Регистрация инцидента\"") && page.contains("valueMap: {\"0\":\"Админов Алексей Петрович\"}"), page);
        String startForm = find(page, "formSubmit\\('incidentStartForm_\\d+_\\d+', '_ui_wrapper_', '([^']+)', 'action', 'continue'");
        screen.session.ajax("_ui_wrapper_", startForm, "_operationType", "update", "Type_Order_ResponsibleList", "0");
        screen.act(startForm, "action", "continue");
        // Afterwards the state is 1, the processing order under main order 1100011 has responsible
        // 1510, and it holds three steps.
        assertEquals("1", value("select state from uib_incident where objectid = ?", INCIDENT_9001), screen.answer);
        String processingOrder = value("select processingorder from uib_incident where objectid = ?", INCIDENT_9001);
        assertEquals("1510", value("select responsible from uib_iorder where objectid = ? and mainorderid = '1100011'", processingOrder));
        assertEquals("3", value("select count(*) from uib_step where sorder = ?", processingOrder));
    }

    @Test
    public void takeResponsibilityPutsTheUserInControlAndClosesThePlannedAction() throws Exception {
        Screen screen = Screen.login();
        String id = addIncident(screen, "Инцидент на контроль");
        // Adding an incident plans a takeResponsibility action with a start date and no end date;
        // taking control must close it.
        assertNotNull(value("select startdate from uib_actionplanner where objectid = ? and actiontype = 'takeResponsibility' and enddate is null", id));
        String form = openIncident(screen, id);
        assertTrue(screen.act(form, "ID", form, "action", "takeResponsibility").contains("Взять под контроль"), screen.page);
        screen.act(form, "ID", form, "dialog", "takeResponsibility", "action", "yes");
        // operatorid becomes 1510, and the responsibleUserForm part shows that operator by name.
        assertEquals("1510", value("select operatorid from uib_incident where objectid = ?", id), screen.answer);
        assertTrue(screen.session.simpleAjax(form, "form", "responsibleUserForm").contains("Type_Incident_Operator: 'Админов Алексей Петрович'"));
        assertNotNull(value("select enddate from uib_actionplanner where objectid = ? and actiontype = 'takeResponsibility'", id));
        // a second take is refused with a message, and the incident keeps its operator
        screen.act(form, "ID", form, "dialog", "takeResponsibility", "action", "yes");
        assertTrue(screen.page.contains("уже взят на контроль"), screen.answer + screen.page);
    }

    @Test
    public void sendToEsppQueuesTheIncidentOnce() throws Exception {
        Screen screen = Screen.login();
        String id = addIncident(screen, "Инцидент для ЕСПП");
        String form = openIncident(screen, id);
        assertTrue(screen.act(form, "ID", form, "action", "sendToEspp").contains("в ЕСПП?"), screen.page);
        screen.act(form, "ID", form, "dialog", "sendToEsppConfirm", "action", "yes");
        // sendtoespp reads back as 't', PostgreSQL's text form of boolean true, and the incident
        // log records the hand-over.
        assertEquals("t", value("select sendtoespp from uib_incident where objectid = ?", id), screen.answer);
        assertTrue(value("select uiblog from uib_incident where objectid = ?", id).contains("передан на регистрацию в АСУ ЕСПП"));
        // A second yes on the same dialog is refused with a message.
        screen.act(form, "ID", form, "dialog", "sendToEsppConfirm", "action", "yes");
        assertTrue(screen.page.contains("уже передан в АСУ ЕСПП"), screen.answer + screen.page);
    }

    @Test
    public void incidentReportIsPrintedThroughPrint() throws Exception {
        Screen screen = Screen.login();
        String form = openIncident(screen, INCIDENT_9001);
        // The print endpoint is called with a plain GET that names the form both as wrapper and as
        // ID; the returned page prints itself on load.
        String report = screen.session.get("/print?_ui_wrapper_=" + form + "&ID=" + form + "&action=print").body();
        assertTrue(report.contains("<body onLoad=\"window.print();\">"), report);
        // The printed report holds 9001's number in a table cell and the text portal-01.
        assertTrue(report.contains(">9001</td>") && report.contains("portal-01"), report);
    }

    @Test
    public void ibStateReportOpensWithItsStatistics() throws Exception {
        Screen screen = Screen.login();
        String page = screen.menu("uibIncident", "report", "ibstate_report");
        String form = find(page, "ID: \"(uibIncidentReportForm_template_\\d+)\"");
        assertNotNull(form, screen.answer + page);
        // the criteria start today; the first container is the general statistics of that period
        assertTrue(screen.session.simpleAjax(form).startsWith("{id: '_empty_',Type_Incident_Eventtimefrom: new Date("));
        // Container 1 returns the general statistics rows, and the manually created count is among
        // them.
        String stats = screen.session.simpleAjax(form, "container", "1");
        assertTrue(stats.contains("{id: 'manualCreated',Type_Incident_StatsParameter: 'зарегистрировано вручную',Type_Incident_StatsValue: '"), stats);
    }

    @Test
    public void taskAmountXmlCountsTheRegistrationTasksOfTheGroupsMainUser() throws Exception {
        Screen screen = Screen.login();
        // The amount is taken before any change, so the checks compare differences and do not
        // depend on what other incidents already exist.
        int before = taskAmount(screen);
        // admin is the main user of "Рабочая группа ЦБИ": a registered incident that got an order is a task of his
        addIncident(screen, "Новая задача регистрации");
        // Adding one incident through the form raises the amount by exactly one.
        assertEquals(before + 1, taskAmount(screen));
        // without an order of its category an incident is nobody's task
        update("insert into uc_object (objectid, classid, createdate, updatedate, changecounter) values ('1100092', '112', now(), now(), 0);"
                + "insert into uib_incident (objectid, inumber, shortdescription, orgunit, type, state, category, influence, eventtime)"
                + " values ('1100092', '9092', 'Без регламента', 1, 1, 0, 5, 0, now())");
        // The directly inserted incident leaves the amount unchanged.
        assertEquals(before + 1, taskAmount(screen));
    }

    private static int taskAmount(Screen screen) throws Exception {
        // getTaskAmountXML is called as a controller action outside any wrapper.
        String answer = screen.session.ajax("_operationType", "controllerAction", "controller", "uibIncident", "action", "getTaskAmountXML");
        // The anchored regex accepts only a status 0 response that holds nothing but the amount,
        // so any other answer fails the assertNotNull below.
        String amount = find(answer, "^<response><status>0</status><taskAmount>(\\d+)</taskAmount></response>");
        assertNotNull(amount, answer);
        return Integer.parseInt(amount);
    }

    @Test
    public void incidentRulesAreListedAndSearchedByCategory() throws Exception {
        Screen screen = Screen.login();
        String page = screen.menu("uibIncidentRule", "startsearch", "incidentRules");
        String grid = find(page, "ID: \"(uibIncidentRuleListGrid_template_\\d+)\"");
        String criteria = find(page, "ID: \"(uibIncidentRuleCriteriaForm_template_\\d+)\"");
        assertNotNull(grid, screen.answer + page);
        String all = screen.session.simpleAjax(grid, "startRow", "0", "endRow", "75", "sortField", "Type_IncidentRule_RuleNumber", "sortDirection", "ascending");
        // No criteria are set yet, so the grid total must equal the table's full row count.
        assertTrue(all.startsWith("{totalRows: " + value("select count(*) from uib_incidentrule") + ","), all);
        // the rule numbers sort as numbers; the areas are the orgunits of the rule's incidents
        update("insert into uib_incidentrule (rnumber, name, category) values ('10', 'Десятое правило', 'Уязвимость') on conflict do nothing;"
                + "update uib_incident set rulenumber = '10' where objectid = '" + INCIDENT_9001 + "'");
        // Sorted descending, rule 10 must come before 2 and 2 before 1; a text sort would place
        // '2' before '10'.
        all = screen.session.simpleAjax(grid, "startRow", "0", "endRow", "75", "sortField", "Type_IncidentRule_RuleNumber", "sortDirection", "descending");
        assertTrue(all.indexOf("id: \"10\"") < all.indexOf("id: \"2\"") && all.indexOf("id: \"2\"") < all.indexOf("id: \"1\""), all);
        // 9001 now carries rule 10, so its orgunit appears in that rule's responsibility areas.
        assertTrue(all.contains("Type_IncidentRule_ResponsibilityAreas: \"ЦБИ\""), all);

        // Saving category list 6 on the criteria form narrows the grid to one rule.
        screen.session.simpleAjax(criteria, "action", "save", "Type_IncidentRule_CategoryList", "6");
        String attacks = screen.session.simpleAjax(grid, "startRow", "0", "endRow", "75", "sortField", "Type_IncidentRule_RuleNumber", "sortDirection", "descending");
        assertTrue(attacks.startsWith("{totalRows: 1,") && attacks.contains("Сканирование портов"), attacks);
    }

    /**
     * Posts the bytes as a multipart body to /simpleAjax under the given file name, naming the
     * form as both wrapper and ID and naming the field that receives the file.
     */
    private static void upload(Screen screen, String form, String fileValueTypeName, String fileName, byte[] content) throws Exception {
        screen.session.postMultipart("/simpleAjax", fileName, content, "_ui_wrapper_", form, "ID", form, "action", "uploadFile",
                "fileValueTypeName", fileValueTypeName);
    }
}
