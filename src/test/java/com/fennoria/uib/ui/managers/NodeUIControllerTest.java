/*
 * Opens the node screens from the uib menu with an admin AppSession and checks their grids against
 * seeded rows and database counts. objectId picks a component ID out of each returned page, and
 * simpleAjax on that ID fetches the grid rows.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.soz.web.AppSession.objectId;
import static com.fennoria.soz.web.AppSession.value;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import org.junit.jupiter.api.Test;

/** Node screens from the uib menu: NodeUIController, NodeController and the node form (NodeForm_EventManager). */
public class NodeUIControllerTest {

    @Test
    public void menuOpensTheNodesOfAllIncidentsSortedByIncidentAmount() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String grid = objectId(admin.menu("uibNode", "startsearch", "nodes"), "");
        String rows = admin.simpleAjax(grid, "startRow", "0", "endRow", "75",
                "sortField", "Type_NodeObject_IncidentsAmount", "sortDirection", "descending");
        // The expected total counts distinct non-null node addresses of incidents whose orgunit is
        // not -1 and whose type is not 2.
        String nodes = value("select count(distinct n.ipaddress) from uib_incidentnode n, uib_incident i "
                + "where n.incidentid = i.objectid and n.ipaddress is not null and i.orgunit <> -1 and i.type <> 2");
        assertTrue(rows.startsWith("{totalRows: " + nodes + ", data: ["), rows);
        assertTrue(rows.contains("Type_NodeObject_IpAddress: \"10.14.0.3\", Type_NodeObject_PcName: \"mail-02\", "
                + "Type_NodeObject_OsVersion: \"Windows Server 2019\""), rows);

        // another sort counts again and starts from the first row
        rows = admin.simpleAjax(grid, "startRow", "40", "endRow", "75", "sortField", "Type_NodeObject_PcName", "sortDirection", "ascending");
        // Although startRow is 40, the answer starts with mail-02, first by name, with an id
        // ending in _0.
        assertTrue(rows.matches("(?s)\\{totalRows: \\d+, data: \\[\\{id: \"[^\"]*_0\", Type_NodeObject_IpAddress: \"10.14.0.3\", Type_NodeObject_PcName: \"mail-02\".*"), rows);
    }

    @Test
    public void openingANodeShowsItsIncidents() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String grid = objectId(admin.menu("uibNode", "startsearch", "nodes"), "");
        String incidents = admin.act(grid, "ID", grid, "action", "open", "Type_Incident_IpAddress", "10.14.0.1");
        assertTrue(incidents.contains("uibIncidentSearchForm"), incidents);
        String list = objectId(incidents, "uibIncidentListGrid_template_");
        String rows = admin.simpleAjax(list, "startRow", "0", "endRow", "75", "sortField", "Type_Incident_Eventtime", "sortDirection", "descending");
        assertTrue(rows.startsWith("{totalRows: 1, data: [{id: \"1100001\",Type_Incident_Inumber: \"9001\""), rows);
    }

    @Test
    public void nodesOfAnIbStateReportFigureSearchByARuleNumber() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String form = objectId(admin.menu("uibIncident", "report", "ibstate_report"), "uibIncidentReportForm_template_");
        // ignorePeriod true drops the report's date period; with rule number 9 the node grid must
        // be empty.
        String nodes = admin.act(form, "ID", form, "action", "startsearch", "object", "node", "ignorePeriod", "true",
                "Type_Incident_RuleNumber", "9");
        String grid = objectId(nodes, "");
        String rows = admin.simpleAjax(grid, "startRow", "0", "endRow", "75",
                "sortField", "Type_NodeObject_IncidentsAmount", "sortDirection", "descending");
        assertTrue(rows.startsWith("{totalRows: 0, data: ["), rows);
    }
}
