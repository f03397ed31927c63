/*
 * Runs the SOPKA jobs of the sopkaGeneral menu through one SopkaSteps admin session shared by the
 * tests. start() makes the run's subject, object and system once, keeps their object ids in static
 * fields, and registers two incidents with the stub: one of category Вредоносное ПО with high
 * influence, and one closed computer attack. Tests read results straight from the database with
 * sql() and from the stub with getObject and getObjects. sendAll() sends the run objects before a
 * test compares them with the center. Tests share state, such as the newest request or a form left
 * open, so each takes its ids from the steps it ran itself.
 */
package com.fennoria.uib.ui.managers.sopka;

import static com.fennoria.uib.ui.managers.sopka.SopkaSteps.componentId;
import static com.fennoria.uib.ui.managers.sopka.SopkaSteps.id;
import static com.fennoria.uib.ui.managers.sopka.SopkaSteps.listIndex;
import static com.fennoria.uib.ui.managers.sopka.SopkaSteps.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sopkacenter.stub.SopkaCenterStub;

/**
 * The SOPKA jobs of the uib menu (sopkaGeneral), run as the workstation runs them, on SOPKA objects
 * and incidents made for the run, against the stand-in of the SOPKA center and of the incident source.
 */
class SopkaGeneralUIControllerTest {

    /**
     * One session for the tests of the class; a test that must not meet forms opened by others
     * makes a SopkaSteps.admin() of its own.
     */
    static SopkaSteps steps;
    static SopkaCenterStub stub;
    /** The subject, object and system made for the run and sent to the SOPKA center (lazily). */
    static String subject, object, system;

    @BeforeAll
    static void start() throws Exception {
        steps = SopkaSteps.admin();
        stub = SopkaSteps.stub();
        // makeRunObjects() stores the subject, object and system, and their ids are copied from
        // SopkaSteps statics right after.
        steps.makeRunObjects();
        subject = SopkaSteps.subject;
        object = SopkaSteps.object;
        system = SopkaSteps.system;
        // eventtime is given in milliseconds since the epoch, one hour before the run for this
        // incident and two hours for the next.
        stub.addIncident(Map.of("id", "N-1", "number", "ESPP-101", "category", "Вредоносное ПО", "categoryType", "ВПО", "influence", "Высокий",
                "state", "Зарегистрирован", "responsibilityarea", "ЦБИ", "description", "Заражение узла", "eventtime", System.currentTimeMillis() - 3600000L));
        stub.addIncident(Map.of("id", "N-2", "number", "ESPP-102", "category", "Компьютерная атака", "categoryType", "атака на трафик",
                "influence", "Низкий", "state", "Закрыт", "responsibilityarea", "Северный филиал", "description", "Сканирование портов",
                "eventtime", System.currentTimeMillis() - 7200000L));
    }

    /** Subject, object and system sent to the center (each through a request on its topic). */
    static void sendAll() throws Exception {
        // Until sent, the run objects have no EXTERNALID, so tests that look them up at the center
        // call this first.
        steps.sendRunObjects();
    }

    @Test
    void startsearchListsTheSubjectsOfTheDatabase() throws Exception {
        String grid = steps.searchGrid("SOPKA_SUBJECT", "sopkaSubjects");
        String rows = steps.data(grid, "startRow", "0", "endRow", "75", "sortField", "subject_name", "sortDirection", "ascending");
        // totalRows must equal the number of subjects (class 125) in the whole database, so
        // subjects made by other tests count too; the page of 75 rows is sorted by name.
        assertTrue(rows.startsWith("{totalRows: " + sql("select count(*) from UC_OBJECT where CLASSID = '125'") + ","), rows);
        assertTrue(rows.contains("{id: \"" + subject + "\",subject_name: \"АО Альфа\",subject_inn: \"7707083893\""), rows);
    }

    @Test
    void addOnTheSearchFormsMakesSystemsAndRequestsThatTheListsShow() throws Exception {
        steps.newSystem("АСУ Энергия");
        // The system list shows the run's system next to the one just added.
        String rows = steps.data(steps.searchGrid("SOPKA_SYSTEM", "sopkaSystems"), "startRow", "0", "endRow", "75", "sortField", "system_name", "sortDirection", "ascending");
        assertTrue(rows.contains("system_name: \"АСУ Движение\"") && rows.contains("system_name: \"АСУ Энергия\""), rows);
        // newRequest(3) makes a request with topic item 3. lastRequestNumber() is read between the
        // two calls because it gives the newest request only.
        steps.newRequest(3);
        String first = lastRequestNumber();
        steps.newRequest(3);
        rows = steps.data(steps.searchGrid("SOPKA_INCIDENTREQUEST", "sopkaRequests"), "startRow", "0", "endRow", "75", "sortField", "incidentrequest_number",
                "sortDirection", "ascending");
        assertTrue(rows.contains("incidentrequest_number: \"" + first + "\"") && rows.contains("incidentrequest_number: \"" + lastRequestNumber() + "\""), rows);
    }

    @Test
    void addAndSaveStoreTheSubjectWithTheCodesOfItsDictionaryValues() throws Exception {
        String id = steps.newSubject("ООО Бета", "500100732259");
        // The subject is stored as JSON in UC_OBJECT; its dictionary fields hold codes, not
        // captions.
        String json = sql("select JSON from UC_OBJECT where OBJECTID = ?", id);
        // industry "Связь" (first by name) is sent as its code; the binding keeps the FIAS ids
        assertTrue(json.contains("\"industry\":\"communication\""), json);
        assertTrue(json.contains("\"territorialBinding\":{\"country\":\"RU\",\"federalDistrict\":\"fd-central\",\"militaryDistrict\":\"md-moscow\","
                + "\"subjectOfFederation\":\"g-msk\"}"), json);
        assertTrue(json.contains("создание записи об объекте СОПКА типа субъект, Админов Алексей Петрович"), json);
        // Saving alone does not send: the subject has no EXTERNALID until a request sends it.
        assertNull(sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", id));
    }

    @Test
    void saveRejectsAnEmptyRequiredFieldAndAWrongInn() throws Exception {
        // Number of subjects before the attempt, compared at the end to show that nothing was
        // stored.
        String count = sql("select count(*) from UC_OBJECT where CLASSID = '125'");
        String form = id(steps.add("SOPKA_SUBJECT", "sopkaSubjects"), "sopkaObjectForm");
        // save checks the fields and answers with an error per field. A 5-digit KPP fails the
        // 9-digit rule, and for the INN only the presence of an error is checked, not its text.
        String errors = steps.data(form, "action", "save", "subject_name", "", "subject_inn", "1234567890", "subject_kpp", "12345", "subject_ogrn", "");
        assertTrue(errors.startsWith("{response : {errors: "), errors);
        assertTrue(errors.contains("subject_name: \"Обязательное поле\""), errors);
        assertTrue(errors.contains("subject_ogrn: \"Обязательное поле\""), errors);
        assertTrue(errors.contains("subject_kpp: \"Некорректное значение КПП (должно быть 9 цифр)\""), errors);
        assertTrue(errors.contains("subject_inn: "), errors);
        // continue repeats the check and answers with the errors keyed by the form's component id.
        String answer = steps.act(form, "action", "continue");
        assertTrue(answer.startsWith("{errors: {") && answer.contains(form + ": {") && answer.contains("subject_name: \"Обязательное поле\""), answer);
        assertEquals(count, sql("select count(*) from UC_OBJECT where CLASSID = '125'"));
    }

    @Test
    void continueStoresElevenArrayItemsInTheOrderOfTheirForms() throws Exception {
        String form = id(steps.add("SOPKA_OBJECT", "sopkaObjects"), "sopkaObjectForm");
        // List values are indexes into the form's item lists: 0 picks the first subject and the
        // first category.
        steps.data(form, "action", "save", "object_name", "Склад Омега", "object_subject_list", "0", "object_category_list", "0");
        // Each item is added, then saved into its own subform named key__index. Items 0 to 9 take
        // list item 0 and item 10 takes list item 2, whose code is the only different one in the
        // expected array.
        for (int i = 0; i < 11; i++) {
            steps.data(form, "action", "addArrayItem", "key", "object_objectTypes");
            steps.data(form, "action", "save", "form", "object_objectTypes__" + i, "object_objectTypes_objectTypesItem_list", i == 10 ? "2" : "0");
        }
        steps.data(form, "action", "addArrayItem", "key", "object_processingDataTypes");
        steps.data(form, "action", "save", "form", "object_processingDataTypes__0", "object_processingDataTypes_processingDataTypesItem_list", "0");
        // If the subforms were ordered by name as text, __10 would fall between __1 and __2 and
        // its code would come third, which the assertion below rules out.
        steps.act(form, "action", "continue");
        // the eleventh form (index 10) is the last item, not the third
        assertEquals("[\"asu\",\"asu\",\"asu\",\"asu\",\"asu\",\"asu\",\"asu\",\"asu\",\"asu\",\"asu\",\"itcn\"]",
                sql("select JSON::json->>'objectTypes' from UC_OBJECT where CLASSID = '126' and JSON::json->>'name' = 'Склад Омега'"));
    }

    @Test
    void openShowsTheStoredSubjectAndRecordsTheOpening() throws Exception {
        // open on the search grid with the subject's id brings its form; id() finds the component
        // id of the sopkaObjectForm in the page.
        String form = id(steps.act(steps.searchGrid("SOPKA_SUBJECT", "sopkaSubjects"), "action", "open", "id", subject), "sopkaObjectForm");
        String values = steps.data(form);
        assertTrue(values.contains("subject_name: 'АО Альфа',subject_inn: '7707083893'"), values);
        // Operation 2003 records an opening; the newest such record, by OBJECTID, must name this
        // subject.
        assertEquals("Субъект АО Альфа", sql("select DESCRIPTION from SOZ_USERACTION where OPERATIONID = '2003' order by OBJECTID desc"));
    }

    @Test
    void deleteRemovesAFreeSubjectAndRefusesOneThatIsReferenced() throws Exception {
        // The new subject gets the same INN as the run's subject, and saving accepts it.
        String free = steps.newSubject("ЗАО Гамма", "7707083893");
        String grid = steps.searchGrid("SOPKA_SUBJECT", "sopkaSubjects");
        String form = id(steps.act(grid, "action", "open", "id", free), "sopkaObjectForm");
        // delete first brings back a confirmation dialog bound to the form; the record goes only
        // once deleteConfirm is answered yes.
        assertEquals(form, componentId(steps.act(form, "action", "delete")));
        steps.act(form, "dialog", "deleteConfirm", "action", "yes");
        assertNull(sql("select OBJECTID from UC_OBJECT where OBJECTID = ?", free));

        // the object made for the run refers to the subject
        form = id(steps.act(grid, "action", "open", "id", subject), "sopkaObjectForm");
        steps.act(form, "action", "delete");
        steps.act(form, "dialog", "deleteConfirm", "action", "yes");
        // The refusal comes back as error 10030, read with lastError(), and the subject stays in
        // UC_OBJECT.
        assertTrue(steps.lastError().contains("<errorCode>10030</errorCode><errorMessage>Удаление невозможно, найдены ссылки на объект"));
        assertNotNull(sql("select OBJECTID from UC_OBJECT where OBJECTID = ?", subject));
    }

    @Test
    void uibDataOpensTheObjectsOfARequestAndSendsThemToTheCenter() throws Exception {
        // After sending, the center holds the subject's fields with codes in place of captions,
        // under the id it gave.
        sendAll();
        String externalId = sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", subject);
        Map<String, Object> sent = stub.getObject("subject", externalId);
        assertEquals("АО Альфа", sent.get("name"));
        assertEquals("communication", sent.get("industry"));
        String second = steps.newSubject("ООО Сигма", "500100732259");
        // newRequest(0) makes a request with topic item 0, and send() passes the second subject
        // through it.
        steps.send(steps.newRequest(0), second);
        assertEquals("ООО Сигма", stub.getObject("subject", sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", second)).get("name"));
        // references go as the ids that the center gave
        Map<String, Object> sentSystem = stub.getObject("system", sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", system));
        assertEquals(externalId, sentSystem.get("subject"));
        assertEquals(sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", object), sentSystem.get("object"));
        // the request that sent the system is finished and reports it
        assertEquals("Данные отправлены в НКЦ КИ:\nСистема АСУ Движение", sql("select t.TEXT from UC_VALUETEXT t join UC_VALUE v on v.VALUEID = t.VALUETEXTID"
                + " where v.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_report') and t.TEXT like '%АСУ Движение'"));
    }

    @Test
    void sendingAgainUpdatesTheObjectAtTheCenterAndAnUnsentReferenceIsRefused() throws Exception {
        sendAll();
        String externalId = sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", object);
        // @etag is the version the center keeps: a second send must keep the external id and
        // change the etag.
        String etag = (String) stub.getObject("object", externalId).get("@etag");
        // The object already has an EXTERNALID, so this request, topic item 1, sends it again as
        // an update.
        steps.send(steps.newRequest(1), object);
        assertEquals(externalId, sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", object));
        assertTrue(!etag.equals(stub.getObject("object", externalId).get("@etag")), "the PUT made a new version");

        // an object of a subject that the center does not know yet
        steps.newSubject("ООО Дельта", "500100732259");
        String page = steps.add("SOPKA_OBJECT", "sopkaObjects");
        String form = id(page, "sopkaObjectForm");
        // listIndex finds the position of the new subject in the page's subject list, since that
        // index depends on the subjects already stored.
        steps.data(form, "action", "save", "object_name", "Склад Дельта", "object_subject_list", listIndex(page, "ООО Дельта"), "object_category_list", "0");
        steps.data(form, "action", "addArrayItem", "key", "object_objectTypes");
        steps.data(form, "action", "save", "form", "object_objectTypes__0", "object_objectTypes_objectTypesItem_list", "0");
        steps.data(form, "action", "addArrayItem", "key", "object_processingDataTypes");
        steps.data(form, "action", "save", "form", "object_processingDataTypes__0", "object_processingDataTypes_processingDataTypesItem_list", "0");
        steps.act(form, "action", "continue");
        String unsent = sql("select OBJECTID from UC_OBJECT where CLASSID = '126' and JSON::json->>'name' = 'Склад Дельта'");
        // The subject of this object has no EXTERNALID, so the send is refused with error 11020
        // naming SOPKA_SUBJECT, and the object gets no external id.
        steps.send(steps.newRequest(1), unsent);
        assertTrue(steps.lastError().contains("<errorCode>11020</errorCode><errorMessage>Ссылаемый объект SOPKA_SUBJECT, "), steps.lastError());
        assertNull(sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", unsent));
    }

    /** The number of the request last made. */
    static String lastRequestNumber() throws Exception {
        // Requests are class 124. to_number sorts the ids as numbers, so an id with more digits
        // comes after a shorter one, e.g. 10 after 9.
        return sql("select JSON::json->>'number' from UC_OBJECT where CLASSID = '124' order by to_number(OBJECTID) desc limit 1");
    }

    static String lastRequestId() throws Exception {
        return sql("select OBJECTID from UC_OBJECT where CLASSID = '124' order by to_number(OBJECTID) desc limit 1");
    }

    static String status(String requestId) throws Exception {
        // The status is read from the request's JSON; the tests expect Открыт, В работе or
        // Выполнен.
        return sql("select JSON::json->>'status' from UC_OBJECT where OBJECTID = ?", requestId);
    }

    @Test
    void startsearchincidentrequestListsOnlyTheIncidentRequestsInWork() throws Exception {
        // getData moves this request to В работе, while the next one stays Открыт and must not
        // show in the list of requests in work.
        steps.act(steps.newRequest(4), "action", "getData");
        String inWork = lastRequestNumber();
        steps.newRequest(4);
        String open = lastRequestNumber();
        String page = steps.menu("sopkaGeneral", "startsearchincidentrequest", "sopkaRequestsProcessing", "CLASS_NAME", "SOPKA_INCIDENTREQUEST");
        assertTrue(page.contains("title: \"Статус\""), "the criteria form");
        String rows = steps.data(id(page, "uibListGrid"), "startRow", "0", "endRow", "75", "sortField", "incidentrequest_number", "sortDirection", "ascending");
        assertTrue(rows.contains("incidentrequest_number: \"" + inWork + "\",incidentrequest_topic: \"инцидент\",incidentrequest_status: \"В работе\""), rows);
        // Besides the open request, no row with the Открыт status and no request of the субъект
        // topic may be listed.
        assertTrue(!rows.contains("\"" + open + "\"") && !rows.contains("\"Открыт\"") && !rows.contains("\"субъект\""), rows);
    }

    @Test
    void startsearchOfRequestsFindsByTheCriteriaOfItsForm() throws Exception {
        steps.newRequest(3);
        String number = lastRequestNumber();
        steps.newRequest(3);
        // The criteria form and the list grid come on one page; saving criteria and then
        // refreshing the grid runs the search.
        String page = steps.menu("sopkaGeneral", "startsearch", "sopkaRequests_criteria", "CLASS_NAME", "SOPKA_INCIDENTREQUEST");
        String criteria = id(page, "uibCriteriaForm");
        String grid = id(page, "uibListGrid");
        // The number alone finds exactly the first of the two requests.
        steps.data(criteria, "action", "save", "incidentrequest_number", number);
        String rows = steps.data(grid, "startRow", "0", "endRow", "75", "sortField", "incidentrequest_number", "sortDirection", "ascending", "refresh", "true");
        assertTrue(rows.startsWith("{totalRows: 1, data: [{id: \"") && rows.contains("incidentrequest_number: \"" + number + "\""), rows);
        // a registration period that ended yesterday finds none
        steps.data(criteria, "action", "save", "incidentrequest_number", "", "incidentrequest_registerdatetime_to",
                new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(System.currentTimeMillis() - 86400000L)));
        // The number was cleared in the same save. The requests are registered on the day of the
        // run, after the period's end, so none is found.
        rows = steps.data(grid, "startRow", "0", "endRow", "75", "sortField", "incidentrequest_number", "sortDirection", "ascending", "refresh", "true");
        assertEquals("{totalRows: 0, data: []}", rows.trim());
    }

    @Test
    void getDataSavesTheIncidentsOfTheSourceThatMatchTheRequest() throws Exception {
        // category: the first item (Вредоносное ПО) only
        String form = steps.newRequest(4, "incidentrequest_incidentparameters_category", "0");
        String request = lastRequestId();
        assertEquals("Открыт", status(request));
        // Of the two incidents, only the first has category item 0. It is saved in
        // NEURODAT_INCIDENTS under the request and as an object of class 123, and the request
        // moves to В работе.
        steps.act(form, "action", "getData");
        assertEquals("N-1", sql("select string_agg(OBJECT_ID, ',' order by POSITION) from NEURODAT_INCIDENTS where REQUEST_ID = ?", request));
        String incident = sql("select OBJREF from NEURODAT_INCIDENTS where REQUEST_ID = ?", request);
        assertEquals("ESPP-101", sql("select JSON::json->>'hrid' from UC_OBJECT where OBJECTID = ? and CLASSID = '123'", incident));
        assertEquals("В работе", status(request));

        // nothing found: the request stays open
        form = steps.newRequest(4, "incidentrequest_incidentparameters_category", "0", "incidentrequest_incidentparameters_influence", "0");
        // Adding influence item 0 leaves no match: the answer says that no data was found and
        // nothing is stored for the request.
        assertTrue(steps.act(form, "action", "getData").contains("Данные не найдены"));
        assertEquals("Открыт", status(lastRequestId()));
        assertNull(sql("select OBJECT_ID from NEURODAT_INCIDENTS where REQUEST_ID = ?", lastRequestId()));
    }

    @Test
    void getDataReadsTheIncidentsOfTheOwnDatabaseWhenTheSourceIsUib() throws Exception {
        // With incident.source set to uib, getData reads the application's own incidents. The
        // finally runs SopkaSteps.stub() again, the call start() made, even if getData throws.
        ApplicationProperties.setSystemProperty("incident.source", "uib");
        try {
            // category Уязвимость: the seed incident 9001 (not 9002, a computer attack)
            steps.act(steps.newRequest(4, "incidentrequest_incidentparameters_category", "4"), "action", "getData");
        } finally {
            SopkaSteps.stub();
        }
        String json = sql("select string_agg(JSON, ' ') from NEURODAT_INCIDENTS where REQUEST_ID = ?", lastRequestId());
        assertTrue(json.contains("\"number\":\"9001\",\"category\":\"Уязвимость\"") && json.contains("\"responsibilityarea\":\"ЦБИ\""), json);
        assertTrue(!json.contains("\"number\":\"9002\""), json);
        // Category item 4 matches category 7 of the own incidents, and the counts show that every
        // one of them lands under the request.
        assertEquals(sql("select count(*) from UIB_INCIDENT where CATEGORY = 7"), sql("select count(*) from NEURODAT_INCIDENTS where REQUEST_ID = ?", lastRequestId()));
    }

    @Test
    void getDataFromTheOwnDatabaseFindsNothingForAnAreaOfNoOrgunit() throws Exception {
        ApplicationProperties.setSystemProperty("incident.source", "uib");
        try {
            // The responsibility area is given as text; no orgunit bears that name, so nothing is
            // found and the request stays Открыт.
            String form = steps.newRequest(4, "incidentrequest_incidentparameters_responsibilityarea", "Южный филиал");
            assertTrue(steps.act(form, "action", "getData").contains("Данные не найдены"), steps.answer);
        } finally {
            SopkaSteps.stub();
        }
        assertEquals("Открыт", status(lastRequestId()));
    }

    @Test
    void incidentEditSavesTheIncidentAndSendsItToTheCenter() throws Exception {
        sendAll();
        String form = steps.newRequest(4, "incidentrequest_incidentparameters_category", "0");
        String request = lastRequestId();
        // incidents() opens the incident grid of the request; the first data call lists N-1, the
        // only match for category item 0.
        String grid = steps.incidents(form);
        String rows = steps.data(grid);
        assertTrue(rows.startsWith("{totalRows: 1, data: [{\"id\":\"N-1\",\"number\":\"ESPP-101\""), rows);
        String incident = sql("select OBJREF from NEURODAT_INCIDENTS where REQUEST_ID = ?", request);
        // the system is required: without it nothing goes to the center
        assertTrue(steps.act(grid, "action", "sendToCenter", "id", "N-1").contains("Перед отправкой в НКЦ КИ необходимо заполнить обязательные поля инцидента"));
        assertNull(sql("select REQUESTID from UC_OBJECT where OBJECTID = ?", incident));

        // setRunSystem puts the run's system on the incident; its form must be editable, and the
        // incident then also holds the run's subject.
        String page = steps.setRunSystem(grid, "N-1");
        assertTrue(page.contains("canEdit: true"), () -> steps.answer + page.substring(0, Math.min(1500, page.length())));
        assertEquals(system, sql("select JSON::json->>'system' from UC_OBJECT where OBJECTID = ?", incident));
        assertEquals(subject, sql("select JSON::json->>'subject' from UC_OBJECT where OBJECTID = ?", incident));

        // A successful send stores the id of the outgoing request in REQUESTID; the center gets
        // status open, type ddosAttacks and the system's external id.
        steps.sendIncident(grid, "N-1");
        String requestId = sql("select REQUESTID from UC_OBJECT where OBJECTID = ?", incident);
        assertNotNull(requestId);
        Map<String, Object> sent = stub.getObjects("incident").stream().filter(item -> "ESPP-101".equals(item.get("hrid"))).findFirst().get();
        assertEquals("open", sent.get("status"));
        assertEquals("ddosAttacks", sent.get("type"));
        assertEquals(sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", system), sent.get("system"));

        // a second send waits for the center's answer to the first: nothing more goes to the center
        steps.sendIncident(grid, "N-1");
        // Still one incident with that hrid at the center, and the REQUESTID is unchanged.
        assertEquals(1, stub.getObjects("incident").stream().filter(item -> "ESPP-101".equals(item.get("hrid"))).count());
        assertEquals(requestId, sql("select REQUESTID from UC_OBJECT where OBJECTID = ?", incident));
    }

    @Test
    void aSecondSendOfAnIncidentOnlySaysItWaitsForTheCenter() throws Exception {
        sendAll();
        // a session of its own: N-2 may already be open in the shared one, read-only
        SopkaSteps steps = SopkaSteps.admin();
        String grid = steps.incidents(steps.newRequest(4));
        String request = lastRequestId();
        steps.data(grid);
        steps.setRunSystem(grid, "N-2");
        assertTrue(steps.sendIncident(grid, "N-2").contains("Данные успешно отправлены в НКЦ КИ"), steps.answer);
        // The request's report after the first send; the second send must leave it as it is.
        String report = sql("select JSON::json->>'report' from UC_OBJECT where OBJECTID = ?", request);

        String again = steps.sendIncident(grid, "N-2");
        assertTrue(again.contains("Инцидент уже ранее был отправлен в НКЦ КИ и ожидает обработки"), again);
        assertTrue(!again.contains("Данные успешно отправлены в НКЦ КИ"), again);
        assertEquals(report, sql("select JSON::json->>'report' from UC_OBJECT where OBJECTID = ?", request));
    }

    @Test
    void incidentViewShowsTheIncidentOfAFinishedRequestReadOnly() throws Exception {
        // A request with topic item 4 is fetched and then finished, which gives it the Выполнен
        // status.
        String form = steps.newRequest(4);
        steps.act(form, "action", "getData");
        steps.act(form, "action", "finish");
        assertEquals("Выполнен", status(lastRequestId()));
        // uibData opens the request's data list, and edit on N-2 opens the incident form from it.
        String page = steps.act(id(steps.act(form, "action", "uibData"), "uibListGrid"), "action", "edit", "id", "N-2");
        assertTrue(page.contains("title: 'Компьютерный инцидент, предоставляемый в НКЦ КИ'") || page.contains("Компьютерный инцидент"), page);
        // canEdit false in the page marks the form as read-only.
        assertTrue(page.contains("canEdit: false"), "incidentView gives a read-only form");
        assertTrue(steps.data(id(page, "sopkaObjectForm")).contains("incident_hrid: 'ESPP-102'"));
    }

    @Test
    void jsonexportsListsTheJsonDownloadedForARequest() throws Exception {
        // newRequest(0) returns the id of the request form, which uibData is then called on.
        String request = steps.newRequest(0);
        String number = lastRequestNumber();
        String grid = id(steps.act(request, "action", "uibData"), "uibListGrid");
        // loadJson on the subject first brings a dialog; the download follows only once
        // loadJsonInfoDialog is answered yes.
        String dialog = steps.act(grid, "action", "loadJson", "id", subject);
        steps.act(componentId(dialog), "dialog", "loadJsonInfoDialog", "action", "yes", "closeRequestVt", "false");
        String page = steps.menu("sopkaGeneral", "jsonexports", "sopkaJsonExports");
        String exports = id(page, "uibListGrid");
        String rows = steps.data(exports, "startRow", "0", "endRow", "75");
        assertTrue(rows.contains("sopkaObjectClassList: \"Субъект\",objectDesignation: \"Субъект АО Альфа, запрос от НКЦ КИ: " + number + "\""), rows);
        // Operation 2005 records an export, and its description ends with the request number.
        String export = sql("select OBJECTID from SOZ_USERACTION where OPERATIONID = '2005' and DESCRIPTION like ?", "%" + number);
        steps.act(exports, "action", "loadJson", "id", export);
        // After the dialog, the downloaded file is read from /file.
        String file = steps.session.get("/file").body();
        assertTrue(file.contains("\"name\":\"АО Альфа\"") && file.contains("\"industry\":\"communication\""), file);
        // the copy kept in the static files folder (under the object key) is the run's: removed with its folders
        java.io.File kept = new java.io.File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder")
                + sql("select FILEPATH from SOZ_USERACTION where OBJECTID = cast(? as bigint)", export));
        // The export keeps a copy under the static files folder. Deleting the file and then its
        // two parent folders cleans up, and File.delete removes a folder only when it is empty, so
        // folders holding other files stay.
        assertTrue(kept.delete());
        kept.getParentFile().delete();
        kept.getParentFile().getParentFile().delete();
    }

    @Test
    void loadJsonOfAllTheIncidentsOfARequestDownloadsAJsonArray() throws Exception {
        String grid = steps.incidents(steps.newRequest(4));
        String number = lastRequestNumber();
        steps.data(grid);
        // incidentIds lists both incidents separated by a comma, and the file is a JSON array with
        // one element for each.
        String dialog = steps.act(grid, "action", "loadJson", "incidentIds", "N-1,N-2");
        steps.act(componentId(dialog), "dialog", "loadJsonInfoDialog", "action", "yes", "closeRequestVt", "false");
        String file = steps.session.get("/file").body();
        assertEquals(2, new com.fasterxml.jackson.databind.ObjectMapper().readValue(file, java.util.List.class).size(), file);
        java.io.File kept = new java.io.File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder")
                + sql("select FILEPATH from SOZ_USERACTION where OPERATIONID = '2005' and DESCRIPTION like ?", "%" + number));
        // Same cleanup as for the subject export: the kept copy first, then its two parent folders
        // if they are empty.
        assertTrue(kept.delete());
        kept.getParentFile().delete();
        kept.getParentFile().getParentFile().delete();
    }
}
