package com.fennoria.uib.ui.managers;

import static com.fennoria.uib.ui.managers.AdminScreenSteps.menu;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.objectId;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.shown;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.simpleAjax;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Node screens from the uib menu: NodeUIController, NodeController and the node form (NodeForm_EventManager). */
public class NodeUIControllerTest {

    @Test
    public void menuOpensTheNodesOfAllIncidentsSortedByIncidentAmount() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String grid = objectId(menu(admin, "uibNode", "startsearch", "nodes"));
        String rows = simpleAjax(admin, grid, "startRow", "0", "endRow", "75",
                "sortField", "Type_NodeObject_IncidentsAmount", "sortDirection", "descending");
        try (Connection connection = AppSession.db();
                ResultSet resultSet = connection.createStatement().executeQuery("select count(distinct n.ipaddress) from uib_incidentnode n, uib_incident i "
                        + "where n.incidentid = i.objectid and n.ipaddress is not null and i.orgunit <> -1 and i.type <> 2")) {
            resultSet.next();
            assertTrue(rows.startsWith("{totalRows: " + resultSet.getInt(1) + ", data: ["), rows);
        }
        assertTrue(rows.contains("Type_NodeObject_IpAddress: \"10.14.0.3\", Type_NodeObject_PcName: \"mail-02\", "
                + "Type_NodeObject_OsVersion: \"Windows Server 2019\""), rows);

        // another sort counts again and starts from the first row
        rows = simpleAjax(admin, grid, "startRow", "40", "endRow", "75", "sortField", "Type_NodeObject_PcName", "sortDirection", "ascending");
        assertTrue(rows.matches("(?s)\\{totalRows: \\d+, data: \\[\\{id: \"[^\"]*_0\", Type_NodeObject_IpAddress: \"10.14.0.2\", Type_NodeObject_PcName: \"db-01\".*"), rows);
    }

    @Test
    public void openingANodeShowsItsIncidents() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String grid = objectId(menu(admin, "uibNode", "startsearch", "nodes"));
        String incidents = shown(admin, admin.ajax("_ui_wrapper_", grid, "ID", grid, "asynchronous", "true", "wrapperAction", "true",
                "action", "open", "Type_Incident_IpAddress", "10.14.0.1"));
        assertTrue(incidents.contains("uibIncidentSearchForm"), incidents);
    }
}
