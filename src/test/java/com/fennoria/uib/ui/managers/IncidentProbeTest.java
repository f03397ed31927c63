package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;
import org.junit.jupiter.api.Test;

public class IncidentProbeTest {
    @Test
    public void probe() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String page = admin.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "uibIncident", "action", "startsearch", "taskTitle", "Инциденты", "nodeId", "inc", "taskId", "inc");
        System.out.println("PAGE>>" + page);
    }
}
