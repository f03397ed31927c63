package com.fennoria.uib.ui.managers;

import org.junit.jupiter.api.Test;

public class IncidentProbeTest {
    @Test
    public void probe() throws Exception {
        Screen s = Screen.login();
        String page = s.menu("uibIncident", "startsearch", "inc");
        String grid = Screen.find(page, "ID: \"(uibIncidentListGrid_template_\\d+)\"");
        String crit = Screen.find(page, "ID: \"(uibIncidentCriteriaForm_template_\\d+)\"");
        System.out.println("GRID>>" + grid + " " + crit);
        System.out.println("DATA>>" + s.session.post("/simpleAjax", "_ui_wrapper_", grid, "ID", grid, "startRow", "0", "endRow", "50", "sortField", "Type_Incident_Eventtime", "sortDirection", "descending").body());
        System.out.println("CHECK>>" + s.session.post("/simpleAjax", "_ui_wrapper_", grid, "ID", grid, "action", "check").body());
        System.out.println("EDIT>>" + s.act(grid, "ID", grid, "action", "edit", "id", "1100001", "recordNum", "0"));
        System.out.println("ANS>>" + s.answer);
        System.out.println("ERR>>" + s.lastError());
        System.out.println("ADD>>" + s.act(grid, "ID", grid, "action", "add"));
        System.out.println("ANS>>" + s.answer);
        System.out.println("ERR>>" + s.lastError());
    }
}
