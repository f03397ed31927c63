package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.web.AppSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sopkacenter.stub.SopkaCenterStub;

/**
 * Test support for the SOPKA screens: the steps the workstation script runs (a menu or wrapper action
 * posted to /ajax, then the task or dialog it opens fetched by name; data calls to /simpleAjax), and
 * the SOPKA center stand-in started on loopback with the application's settings pointed at it.
 */
public final class SopkaSteps {

    private static SopkaCenterStub stub;

    final AppSession session;
    /** The answer of the last action (before the opened task or dialog is fetched). */
    String answer;

    SopkaSteps(AppSession session) {
        this.session = session;
    }

    public static SopkaSteps admin() throws Exception {
        return new SopkaSteps(AppSession.login("admin", "admin"));
    }

    /** The stand-in of the SOPKA center and of the incident source; the settings read at run time point at it. */
    public static synchronized SopkaCenterStub stub() throws Exception {
        if (stub == null) {
            AppSession.baseUrl();
            stub = new SopkaCenterStub(0, ApplicationProperties.getSystemProperty("sopka.center.username"),
                    ApplicationProperties.getSystemProperty("sopka.center.password")).start();
        }
        ApplicationProperties.setSystemProperty("sopka.center.api.url", "http://localhost:" + stub.getPort() + "/api");
        ApplicationProperties.setSystemProperty("incident.source", "localhost:" + stub.getPort());
        return stub;
    }

    /** A uib menu item; returns the new task's script. */
    public String menu(String controller, String action, String nodeId, String... params) throws Exception {
        return act("mainApplicationWrapper", AppSession.with(params, "controller", controller, "action", action, "nodeId", nodeId, "taskId", nodeId));
    }

    /** A wrapper action (button, dialog answer); returns the task or dialog it opens, else the answer. */
    public String act(String wrapper, String... params) throws Exception {
        answer = session.wrapperAction(wrapper, AppSession.with(params, "ID", wrapper));
        return session.shown(answer);
    }

    /** A data call of a screen object (fetch, save of a form), as its DataSource posts it. */
    public String data(String id, String... params) throws Exception {
        return session.simpleAjax(id, params);
    }

    public String lastError() throws Exception {
        return session.lastError();
    }

    /** ID of the first screen object in the script whose ID starts with the prefix (a template name). */
    public static String id(String script, String prefix) {
        return AppSession.objectId(script, prefix);
    }

    /** The object a dialog answers to. */
    static String componentId(String dialog) {
        Matcher matcher = Pattern.compile("componentID: \"([^\"]*)\"").matcher(dialog);
        if (!matcher.find()) {
            throw new AssertionError("no dialog in " + dialog);
        }
        return matcher.group(1);
    }

    /** The first column of the first row of a query, or null. */
    public static String sql(String query, Object... params) throws Exception {
        return AppSession.value(query, params);
    }

    private int tasks;

    /** The subject, object and system made for the run (by the first test that needs them). */
    static String subject, object, system;

    /** The subject, object and system of the run, made once. */
    public void makeRunObjects() throws Exception {
        if (subject == null) {
            subject = newSubject("АО Альфа", "7707083893");
            object = newObject("Узел связи Альфа");
            system = newSystem("АСУ Движение");
        }
    }

    /** The subject, object and system of the run sent to the center (each through a request on its topic), once. */
    public void sendRunObjects() throws Exception {
        makeRunObjects();
        if (sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", system) == null) {
            send(newRequest(0), subject);
            send(newRequest(1), object);
            send(newRequest(2), system);
        }
    }

    /** The list grid of a search screen opened from the menu (as a new task each time). */
    public String searchGrid(String className, String nodeId) throws Exception {
        return id(menu("sopkaGeneral", "startsearch", nodeId + "_" + ++tasks, "CLASS_NAME", className, "taskTitle", nodeId), "uibListGrid");
    }

    /**
     * The add form of a search screen opened from the menu: its add button posts to the screen's
     * own object (the grid, or the search form around it); returns the form's script.
     */
    public String add(String className, String nodeId) throws Exception {
        String screen = menu("sopkaGeneral", "startsearch", nodeId + "_" + ++tasks, "CLASS_NAME", className, "taskTitle", nodeId);
        return act(AppSession.find(screen, "ID:\\s*\"([^\"]*)\""), "action", "add");
    }

    /** A new subject made on its form, with its territorial binding chosen from the FIAS lists; returns its id. */
    public String newSubject(String name, String inn) throws Exception {
        String form = id(add("SOPKA_SUBJECT", "sopkaSubjects"), "sopkaObjectForm");
        data(form, "action", "save", "subject_name", name, "subject_inn", inn, "subject_kpp", "770701001", "subject_ogrn", "1027700132195",
                "subject_industry_list", "0");
        data(form, "action", "save", "form", "subject_territorialBinding", "subject_territorialBinding_federalDistrict_list", "1",
                "subject_territorialBinding_militaryDistrict_list", "1");
        act(form, "action", "refreshParentGeo_subject_territorialBinding_federalDistrict_list");
        data(form, "action", "save", "form", "subject_territorialBinding", "subject_territorialBinding_subjectOfFederation_list", "0");
        act(form, "action", "continue");
        return sql("select o.OBJECTID from UC_OBJECT o where o.CLASSID = '125' and o.JSON::json->>'name' = ?", name);
    }

    /** A new object of the first subject, of one object type and one data type; returns its id. */
    public String newObject(String name) throws Exception {
        String form = id(add("SOPKA_OBJECT", "sopkaObjects"), "sopkaObjectForm");
        data(form, "action", "save", "object_name", name, "object_subject_list", "0", "object_category_list", "0");
        data(form, "action", "addArrayItem", "key", "object_objectTypes");
        data(form, "action", "save", "form", "object_objectTypes__0", "object_objectTypes_objectTypesItem_list", "1");
        data(form, "action", "addArrayItem", "key", "object_processingDataTypes");
        data(form, "action", "save", "form", "object_processingDataTypes__0", "object_processingDataTypes_processingDataTypesItem_list", "0");
        act(form, "action", "continue");
        return sql("select OBJECTID from UC_OBJECT where CLASSID = '126' and JSON::json->>'name' = ?", name);
    }

    /** A new system of the first subject and object; returns its id. */
    public String newSystem(String name) throws Exception {
        String form = id(add("SOPKA_SYSTEM", "sopkaSystems"), "sopkaObjectForm");
        data(form, "action", "save", "system_name", name, "system_subject_list", "0", "system_object_list", "0");
        act(form, "action", "continue");
        return sql("select OBJECTID from UC_OBJECT where CLASSID = '127' and JSON::json->>'name' = ?", name);
    }

    /**
     * A new request from the SOPKA center on the topic of the given index (0 subject, 1 object, 2
     * system, 3 responsible users, 4 incidents), created and registered; returns its form.
     */
    public String newRequest(int topic, String... incidentParameters) throws Exception {
        String form = id(add("SOPKA_INCIDENTREQUEST", "sopkaRequests"), "sopkaObjectForm");
        data(form, "action", "save", "incidentrequest_topic_list", String.valueOf(topic), "incidentrequest_deadlinedatetime", "2030-12-31T12:00:00",
                "incidentrequest_responsible_list", "0");
        if (incidentParameters.length > 0) {
            data(form, AppSession.with(incidentParameters, "action", "save", "form", "incidentrequest_incidentparameters"));
        }
        act(form, "action", "continue");
        act(form, "action", "register");
        return form;
    }

    /** The list of incidents that an incidents request opens; the incidents of the source are loaded into it first. */
    public String incidents(String requestForm) throws Exception {
        act(requestForm, "action", "getData");
        return id(act(requestForm, "action", "uibData"), "uibListGrid");
    }

    /** Sets the run's system on an incident of a request's list and saves it; returns the incident's screen. */
    public String setRunSystem(String incidentsGrid, String incidentId) throws Exception {
        String page = act(incidentsGrid, "action", "edit", "id", incidentId);
        String form = id(page, "sopkaObjectForm");
        data(form, "action", "save", "incident_system_list", listIndex(page, "АСУ Движение"), "incident_type_list", "0", "incident_tlp_list", "0");
        act(form, "action", "incidentFieldChanged_incident_system_list");
        act(form, "action", "continue");
        return page;
    }

    /** Sends an incident of a request's list to the SOPKA center; returns what the confirmation brings back. */
    public String sendIncident(String incidentsGrid, String incidentId) throws Exception {
        String dialog = act(incidentsGrid, "action", "sendToCenter", "id", incidentId);
        return act(componentId(dialog), "dialog", "sendToCenterInfoDialog", "action", "yes", "closeRequestVt", "false");
    }

    /** Index of the item with the given name in a drop-down list of the screen. */
    static String listIndex(String page, String name) {
        Matcher matcher = Pattern.compile("\\W(\\d+)\\s*:\\s*[\"']" + name + "[\"']").matcher(page);
        if (!matcher.find()) {
            throw new AssertionError("no " + name + " in " + page);
        }
        return matcher.group(1);
    }

    /** Sends an object to the SOPKA center from the list that a registered request opens. */
    public String send(String requestForm, String objectId) throws Exception {
        String grid = id(act(requestForm, "action", "uibData"), "uibListGrid");
        String dialog = act(grid, "action", "sendToCenter", "id", objectId);
        return act(componentId(dialog), "dialog", "sendToCenterInfoDialog", "action", "yes", "closeRequestVt", "true");
    }
}
