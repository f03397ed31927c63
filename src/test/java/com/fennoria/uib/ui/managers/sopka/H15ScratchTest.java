package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.soz.web.AppSession;
import org.junit.jupiter.api.Test;
import java.nio.file.*;
import java.sql.*;
import java.util.regex.*;

class H15ScratchTest {
    static String id(String page, String prefix) {
        Matcher m = Pattern.compile("ID: \"(" + prefix + "[^\"]*)\"").matcher(page);
        return m.find() ? m.group(1) : null;
    }
    static void p(String label, String text) throws Exception {
        Files.writeString(Path.of("/tmp/h15/" + label + ".txt"), text);
        System.out.println("=== " + label + " " + (text.length() > 1500 ? text.substring(0, 1500) : text));
    }
    static void q(String sql) throws Exception {
        try (Connection c = AppSession.db(); ResultSet r = c.createStatement().executeQuery(sql)) {
            StringBuilder b = new StringBuilder();
            while (r.next()) { for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) b.append(r.getString(i)).append(" | "); b.append("\n"); }
            System.out.println("=== SQL " + sql + "\n" + b);
        }
    }
    static String request(SopkaSteps s, String topic) throws Exception {
        String page = s.menu("sopkaGeneral", "startsearch", "sopkaRequests", "CLASS_NAME", "SOPKA_INCIDENTREQUEST", "taskTitle", "Запросы");
        String rgrid = id(page, "uibListGrid");
        page = s.act(rgrid, "action", "add");
        String rform = id(page, "sopkaObjectForm");
        p("RSAVE" + topic, s.data(rform, "action", "save", "incidentrequest_topic_list", topic, "incidentrequest_deadlinedatetime", "2030-12-31T12:00:00", "incidentrequest_responsible_list", "0"));
        p("RCONT" + topic, s.act(rform, "action", "continue"));
        p("RREG" + topic, s.act(rform, "action", "register"));
        return rform;
    }
    @Test
    void probe() throws Exception {
        SopkaSteps s = SopkaSteps.admin();
        String page = s.menu("sopkaGeneral", "startsearch", "sopkaSubjects", "CLASS_NAME", "SOPKA_SUBJECT", "taskTitle", "Корпоративный центр СОПКА");
        String grid = id(page, "uibListGrid");
        page = s.act(grid, "action", "add");
        p("ADD", page);
        String form = id(page, "sopkaObjectForm");
        p("SAVE", s.data(form, "action", "save", "subject_name", "АО Альфа", "subject_inn", "7707083893", "subject_kpp", "770701001", "subject_ogrn", "1027700132195", "subject_industry_list", "0"));
        p("SAVE2", s.data(form, "action", "save", "form", "subject_territorialBinding", "subject_territorialBinding_federalDistrict_list", "0", "subject_territorialBinding_militaryDistrict_list", "0"));
        p("GEO", s.act(form, "action", "refreshParentGeo_subject_territorialBinding_federalDistrict_list"));
        p("SAVE3", s.data(form, "action", "save", "form", "subject_territorialBinding", "subject_territorialBinding_subjectOfFederation_list", "0"));
        p("CONT", s.act(form, "action", "continue"));
        p("ERR", s.lastError());
        q("select objectid, classid, uuid, json from uc_object where classid = '125'");
        p("FETCH", s.data(grid, "startRow", "0", "endRow", "75", "sortField", "", "sortDirection", "ascending", "refresh", "true"));
        page = s.menu("sopkaGeneral", "startsearch", "sopkaRequests", "CLASS_NAME", "SOPKA_INCIDENTREQUEST", "taskTitle", "Запросы");
        p("REQS", page);
        String rgrid = id(page, "uibListGrid");
        p("RFETCH", s.data(rgrid, "startRow", "0", "endRow", "75", "sortField", "", "sortDirection", "ascending"));
        page = s.act(rgrid, "action", "add");
        p("RADD", page);
        String rform = id(page, "sopkaObjectForm");
        p("RGET", s.data(rform));
        p("RSAVE", s.data(rform, "action", "save", "incidentrequest_topic_list", "0", "incidentrequest_deadlinedatetime", "2030-12-31T12:00:00", "incidentrequest_responsible_list", "0"));
        p("RCONT", s.act(rform, "action", "continue"));
        q("select objectid, json from uc_object where classid = '124'");
        p("RREG", s.act(rform, "action", "register"));
        q("select objectid, json from uc_object where classid = '124'");
        sopkacenter.stub.SopkaCenterStub stub = new sopkacenter.stub.SopkaCenterStub(0, "sopka", "sopka").start();
        com.fennoria.lib.ucatalog.common.ApplicationProperties.setSystemProperty("sopka.center.api.url", "http://localhost:" + stub.getPort() + "/api");
        page = s.act(rform, "action", "uibData");
        p("RUIB", page);
        String sgrid = id(page, "uibListGrid");
        p("SFETCH", s.data(sgrid, "startRow", "0", "endRow", "75", "sortField", "", "sortDirection", "ascending"));
        page = s.act(sgrid, "action", "sendToCenter", "id", "1140114");
        p("SEND", s.answer + page);
        String comp = Pattern.compile("componentID: \"([^\"]*)\"").matcher(page).results().map(m -> m.group(1)).findFirst().orElse(null);
        p("SENDYES", s.act(comp, "dialog", "sendToCenterInfoDialog", "action", "yes", "closeRequestVt", "false"));
        q("select objectid, externalid, requestid from uc_object where classid = '125'");
        System.out.println("=== STUB " + stub.getObjects("subject"));
        page = s.menu("sopkaGeneral", "startsearch", "sopkaObjects", "CLASS_NAME", "SOPKA_OBJECT", "taskTitle", "Объекты");
        String ogrid = id(page, "uibListGrid");
        page = s.act(ogrid, "action", "add");
        p("OADD", page);
        String oform = id(page, "sopkaObjectForm");
        p("OSAVE", s.data(oform, "action", "save", "object_name", "Узел связи", "object_subject_list", "0", "object_category_list", "0"));
        p("OARR", s.data(oform, "action", "addArrayItem", "key", "object_objectTypes"));
        p("OARRSAVE", s.data(oform, "action", "save", "form", "object_objectTypes__0", "object_objectTypes_objectTypesItem_list", "1"));
        p("OCONT1", s.act(oform, "action", "continue"));
        p("OARR2", s.data(oform, "action", "addArrayItem", "key", "object_processingDataTypes"));
        p("OARRSAVE2", s.data(oform, "action", "save", "form", "object_processingDataTypes__0", "object_processingDataTypes_processingDataTypesItem_list", "0"));
        p("OCONT", s.act(oform, "action", "continue"));
        q("select objectid, json from uc_object where classid = '126'");
        page = s.menu("sopkaGeneral", "startsearch", "sopkaSystems", "CLASS_NAME", "SOPKA_SYSTEM", "taskTitle", "Системы");
        p("SYS", page);
        String ygrid = id(page, "uibListGrid");
        page = s.act(ygrid, "action", "add");
        p("YADD", page);
        String yform = id(page, "sopkaObjectForm");
        p("YSAVE", s.data(yform, "action", "save", "system_name", "АСУ Движение", "system_subject_list", "0", "system_object_list", "0"));
        p("YCONT", s.act(yform, "action", "continue"));
        q("select objectid, json from uc_object where classid = '127'");
        for (String[] cls : new String[][] {{"1", "1140116"}, {"2", "1140117"}}) {
            String f = request(s, cls[0]);
            page = s.act(f, "action", "uibData");
            String g = id(page, "uibListGrid");
            page = s.act(g, "action", "sendToCenter", "id", cls[1]);
            String c = Pattern.compile("componentID: \"([^\"]*)\"").matcher(page).results().map(m -> m.group(1)).findFirst().orElse(null);
            p("SENDYES" + cls[0], s.act(c, "dialog", "sendToCenterInfoDialog", "action", "yes", "closeRequestVt", "true"));
        }
        q("select objectid, classid, externalid, requestid from uc_object where classid in ('125','126','127')");
        stub.addIncident(new java.util.HashMap<>(java.util.Map.of("id", "N-1", "number", "ESPP-101", "category", "Вредоносное ПО", "categoryType", "ВПО", "influence", "Высокий", "state", "Зарегистрирован", "responsibilityarea", "ЦБИ", "description", "Заражение узла", "eventtime", System.currentTimeMillis() - 3600000L)));
        stub.addIncident(new java.util.HashMap<>(java.util.Map.of("id", "N-2", "number", "ESPP-102", "category", "Компьютерная атака", "categoryType", "атака на трафик", "influence", "Низкий", "state", "Закрыт", "responsibilityarea", "Северный филиал", "description", "Сканирование", "eventtime", System.currentTimeMillis() - 7200000L)));
        com.fennoria.lib.ucatalog.common.ApplicationProperties.setSystemProperty("incident.source", "localhost:" + stub.getPort());
        String irf = request(s, "4");
        p("IGET", s.act(irf, "action", "getData"));
        q("select * from neurodat_incidents");
        page = s.act(irf, "action", "uibData");
        p("ILIST", page);
        String ig = id(page, "uibListGrid");
        p("IFETCH", s.data(ig));
        page = s.act(ig, "action", "edit", "id", "N-1");
        p("IEDIT", page);
        String iform = id(page, "sopkaObjectForm");
        p("IGETF", s.data(iform));
        p("ISAVE", s.data(iform, "action", "save", "incident_system_list", "0", "incident_type_list", "0", "incident_tlp_list", "0"));
        p("ICHG", s.act(iform, "action", "incidentFieldChanged_incident_system_list"));
        p("ICONT", s.act(iform, "action", "continue"));
        q("select objectid, json, requestid from uc_object where classid = '123'");
        page = s.act(ig, "action", "sendToCenter", "id", "N-1");
        p("ISEND", page);
        String ic = Pattern.compile("componentID: \"([^\"]*)\"").matcher(page).results().map(m -> m.group(1)).findFirst().orElse(null);
        p("ISENDYES", s.act(ic, "dialog", "sendToCenterInfoDialog", "action", "yes", "closeRequestVt", "false"));
        q("select objectid, externalid, requestid from uc_object where classid = '123'");
        System.out.println("=== STUBI " + stub.getObjects("incident"));
        page = s.menu("sopkaGeneral", "startsearchincidentrequest", "sopkaRequestsProcessing", "CLASS_NAME", "SOPKA_INCIDENTREQUEST", "taskTitle", "В работе");
        p("PROC", page);
        String pg = id(page, "uibListGrid");
        p("PFETCH", s.data(pg, "startRow", "0", "endRow", "75", "sortField", "incidentrequest_number", "sortDirection", "ascending"));
        page = s.act(sgrid, "action", "loadJson", "id", "1140114");
        String lc = Pattern.compile("componentID: \"([^\"]*)\"").matcher(page).results().map(m -> m.group(1)).findFirst().orElse(null);
        p("LJ", s.act(lc, "dialog", "loadJsonInfoDialog", "action", "yes", "closeRequestVt", "false"));
        page = s.menu("sopkaGeneral", "jsonexports", "sopkaJsonExports", "taskTitle", "Выгрузки");
        p("JE", page);
        String jg = id(page, "uibListGrid");
        p("JFETCH", s.data(jg, "startRow", "0", "endRow", "75"));
        page = s.act(grid, "action", "open", "id", "1140114");
        p("OPEN", page);
        String of = id(page, "sopkaObjectForm");
        p("OPENGET", s.data(of));
        page = s.act(of, "action", "delete");
        p("DEL", page);
        p("DELYES", s.act(of, "dialog", "deleteConfirm", "action", "yes"));
        p("DELERR", s.lastError());
        p("FIN", s.act(irf, "action", "finish"));
        page = s.act(irf, "action", "uibData");
        p("FLIST", page);
        page = s.menu("sopkaType", "typeEdit", "sopkaTypes", "CLASS_NAME", "SOPKA_INCIDENT", "taskTitle", "Поля");
        p("TYPE", page);
        String tf = id(page, "sopkaObjectType");
        p("TGET", s.data(tf));
        p("TGET1", s.data(tf, "recordId", "4491"));
        p("TSAVE", s.data(tf, "action", "save", "recordId", "4491", "Type_Caption", "Номер в НКЦ КИ", "Type_Type", "2"));
        q("select * from uc_valuetypecaption where valuetypeid = '4491'");
        p("TERR", s.lastError());


        p("ERR2", s.lastError());
    }
}
